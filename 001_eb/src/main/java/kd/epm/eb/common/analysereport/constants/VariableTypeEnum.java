/*
 * Each variable type joins its number, a default caption localized by getName, the form used to
 * set it up, and the member type that stands for it when something references the variable.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 分析报告的变量类型：编码、名称、变量设置页面和被引用时的成员类型。
 */
public enum VariableTypeEnum {
    /** 参数 */
    Parameter("Parameter", "参数", "eb_reportvarparam", MemberTypeEnum.PARAM),
    /** 条件 */
    Condition("Condition", "条件", "eb_reportvarcondition", MemberTypeEnum.JUDGECONDITION),
    /** 函数 */
    Function("Function", "函数", "eb_reportvarfunction", MemberTypeEnum.FUNCTION),
    /** 组合 */
    Combination("Combination", "组合", "eb_reportvarcombination", MemberTypeEnum.VARIABLE);

    private final String number;
    private final String name;
    private final String metadata;
    private final MemberTypeEnum refMemberType;

    VariableTypeEnum(String number, String name, String metadata, MemberTypeEnum refMemberType) {
        this.number = number;
        this.name = name;
        this.metadata = metadata;
        this.refMemberType = refMemberType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The resource key is VariableTypeEnum_ followed by the number, e.g.
        // VariableTypeEnum_Condition.
        return ResManager.loadKDString(name, "VariableTypeEnum_" + number, "epm-eb-common");
    }

    public String getMetadata() {
        return metadata;
    }

    /**
     * The names differ from the member types: Condition maps to JUDGECONDITION and Combination
     * maps to VARIABLE.
     */
    public MemberTypeEnum getRefMemberType() {
        return refMemberType;
    }
}
