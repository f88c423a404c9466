/*
 * Group types pair a stored index with a default caption; getName localizes the caption, and
 * getDimGroupEnumByIndex maps an index back to a constant.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度组的类型：取数（成员组合）或公式。
 */
public enum DimGroupTypeEnum {
    /** 数值 */
    NUMBER("1", "数值"),
    /** 公式 */
    FORMULA("2", "公式");

    private final String index;
    private final String name;

    DimGroupTypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        // The resource key is built from the index, e.g. DimGroupTypeEnum_2 for FORMULA, so each
        // constant looks up its own entry.
        return ResManager.loadKDString(name, "DimGroupTypeEnum_" + index, "epm-eb-common");
    }

    public static DimGroupTypeEnum getDimGroupEnumByIndex(String index) {
        for (DimGroupTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
