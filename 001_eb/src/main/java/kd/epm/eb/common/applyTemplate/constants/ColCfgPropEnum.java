/*
 * Lists the column-setting properties, each with a row index, a column key, a stored value and a
 * description. It can also map a displayed description back to its value.
 */
package kd.epm.eb.common.applyTemplate.constants;


import kd.bos.dataentity.resource.ResManager;

/**
 * 列设置的属性（行）：序号（从 1 起）、列标识、取值与描述。
 */
public enum ColCfgPropEnum {
    /** 可写 */
    WRITE(1, "prop_write", "1", "可写"),
    /** 只读 */
    READONLY(2, "prop_readonly", "2", "只读"),
    /** 隐藏 */
    HIDE(3, "prop_hide", "3", "隐藏"),
    /** 汇总 */
    AGGREGATE(4, "prop_aggregate", "4", "汇总");

    private final int rowIndex;
    private final String key;
    private final String value;
    private final String desc;

    ColCfgPropEnum(int rowIndex, String key, String value, String desc) {
        this.rowIndex = rowIndex;
        this.key = key;
        this.value = value;
        this.desc = desc;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        // The resource id uses the value, not the key, so READONLY loads ColCfgPropEnum_2.
        return ResManager.loadKDString(desc, "ColCfgPropEnum_" + value, "epm-eb-common");
    }

    /**
     * The value of the property shown with the given description, or null.
     */
    public static String getValueByDesc(String desc) {
        for (ColCfgPropEnum prop : values()) {
            // Compares against the localized description, so the text must be given as displayed
            // in the current language. A null desc never matches, and the method returns null.
            if (prop.getDesc().equals(desc)) {
                return prop.value;
            }
        }
        return null;
    }
}
