package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The classes of the business rule functions, as listed in the function picker. The key is the
 * value of the picker's function type field; All lists every function.
 */
public enum RuleFunctionTypeEnum {

    /** 全部 */
    All("all", "全部", "RuleFunctionTypeEnum_0"),
    /** 成员类：判断子成员、集合个数 */
    Member("member", "成员类", "RuleFunctionTypeEnum_1"),
    /** 关系类：当前成员、上级、同级、下级、属性 */
    Relation("relation", "关系类", "RuleFunctionTypeEnum_2"),
    /** 财务类：收入确认（只在主维度为科目时提供） */
    Finance("finance", "财务类", "RuleFunctionTypeEnum_3");

    /**
     * The picker field's value; getFunctionsByType treats All as every function rather than as a
     * class of its own.
     */
    private final String key;
    private final String name;
    private final String resourceId;

    RuleFunctionTypeEnum(String key, String name, String resourceId) {
        this.key = key;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        // name is the fallback text under resourceId.
        return ResManager.loadKDString(name, resourceId, "epm-eb-common");
    }

    /**
     * The class with the given key, or null when no class has it.
     */
    public static RuleFunctionTypeEnum getEnumByKey(String key) {
        for (RuleFunctionTypeEnum type : values()) {
            // Exact-case match; a null or unknown key gives null.
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
