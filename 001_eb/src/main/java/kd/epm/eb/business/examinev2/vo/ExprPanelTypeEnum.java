package kd.epm.eb.business.examinev2.vo;

/**
 * @Classname: ExprPanelTypeEnum
 */
public enum ExprPanelTypeEnum {
    /**成员*/
    Member,
    /**字符串、操作符*/
    String
}
