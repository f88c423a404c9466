package kd.epm.eb.common.enums.status;

/**
 * How a business rule came to be (its "generate" value): written by hand, or generated from an
 * account formula.
 */
public enum BizRuleStatusEnum {

    /** 手工新增 */
    MANUAL("0"),
    /** 科目公式生成 */
    ACCOUNT_RULE_FORMULA("1");

    /**
     * Public and final, so it is readable without the getter and never changes.
     */
    public final String index;

    BizRuleStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
