package kd.epm.eb.common.orm;

/**
 * The kind of a business rule row shown in the rule list: EDIT for an edit copy (number ending in ".edit").
 */
public enum EbBizrulesetTypeEnum {

    /**
     * The only kind; its name() is "EDIT".
     */
    EDIT
}
