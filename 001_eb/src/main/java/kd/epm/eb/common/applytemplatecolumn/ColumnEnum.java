/*
 * Each constant carries an int code from 1 to 9 and a name equal to its constant name, e.g. Cal
 * has value 3 and name "Cal".
 */
package kd.epm.eb.common.applytemplatecolumn;

/**
 * 申请模板的列类型：值（统计时按值判断数值列）和名称。
 */
public enum ColumnEnum {
    /** 维度 */
    Dimension(1, "Dimension"),
    /** 度量 */
    Measure(2, "Measure"),
    /** 计算 */
    Cal(3, "Cal"),
    /** 文本 */
    Text(4, "Text"),
    /** 数值 */
    Number(5, "Number"),
    /** 格式 */
    Format(6, "Format"),
    /** 固定值 */
    FixedValue(7, "FixedValue"),
    /** 关联维度 */
    RelationDimension(8, "RelationDimension"),
    /** 其他 */
    Others(9, "Others");

    private final int value;
    /**
     * The name strings match the subtype names BaseColumn registers for JSON, for the six types
     * mapped there.
     */
    private final String name;

    ColumnEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
