/*
 * Lists five ways to open rules: copy, edit, new, preview and rule batch.
 */
package kd.epm.eb.common.rule.edit;

public enum OpenRulePojoTypeEnum {
    COPY,
    EDIT,
    NEW,
    PREVIEW,
    RULE_BATCH;
}
