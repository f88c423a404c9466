/*
 * Each function pairs its full name with a default specification text and the ordered wizard steps
 * it needs; a lookup by full name returns null when nothing matches.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分析报告的函数：全名（存于函数的 type 字段）、功能规格和设置步骤。
 */
public enum FunctionEnum {
    /** 排序 */
    ORDER("ORDER", "按条件对成员排序，返回排序后的成员及其取值。",
            new FunctionStepEnum[]{FunctionStepEnum.MEMBERFILTER, FunctionStepEnum.SORTWAY, FunctionStepEnum.SHOWSETTING});

    private final String fullName;
    private final String specification;
    private final FunctionStepEnum[] steps;

    FunctionEnum(String fullName, String specification, FunctionStepEnum[] steps) {
        this.fullName = fullName;
        this.specification = specification;
        this.steps = steps;
    }

    public String getFullName() {
        return fullName;
    }

    public String getSpecification() {
        // The resource key is FunctionEnum_ followed by the full name, e.g. FunctionEnum_ORDER.
        return ResManager.loadKDString(specification, "FunctionEnum_" + fullName, "epm-eb-common");
    }

    public FunctionStepEnum[] getSteps() {
        // Returns a copy so that callers cannot reorder or replace the step array shared by every
        // use of the constant.
        return steps.clone();
    }

    public static FunctionEnum getFunctionEnumByFullName(String fullName) {
        for (FunctionEnum value : values()) {
            if (value.fullName.equals(fullName)) {
                return value;
            }
        }
        return null;
    }
}
