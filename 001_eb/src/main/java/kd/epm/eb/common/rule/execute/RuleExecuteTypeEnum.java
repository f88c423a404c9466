/*
 * Each scenario carries a lowercase type string, returned by getType, that stands for it outside
 * the enum. The constants add no other behaviour.
 */
package kd.epm.eb.common.rule.execute;

/**
 * 触发规则执行的场景。
 */
public enum RuleExecuteTypeEnum {
    /** 报表计算 */
    REPORT_CALC("report_calc"),
    /** 分析画布 */
    ANALYSIS("analysis"),
    /** 调整分解 */
    DECOMPOSE_ADJUST("decompose_adjust"),
    /** Excel 客户端 */
    EXCEL_CLIENT("excel_client");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
