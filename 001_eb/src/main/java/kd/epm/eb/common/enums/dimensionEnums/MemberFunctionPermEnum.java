package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * The member permission an action of the dimension page needs on the member in focus: the action
 * key is the page's button key, the function key and name are those of the permission checked
 * (changing the member tree needs the manage permission of the member).
 */
public enum MemberFunctionPermEnum {

    /** 新增成员 */
    ADDMEMBER("btn_addmember", DimMembPermType.MANAGER),
    /** 删除成员 */
    DELMEMBER("btn_delmember", DimMembPermType.MANAGER),
    /** 剪切 */
    CUT("btn_cut", DimMembPermType.MANAGER),
    /** 粘贴 */
    PASTE("btn_paste", DimMembPermType.MANAGER),
    /** 上移 */
    MOVEUP("btn_up", DimMembPermType.MANAGER),
    /** 下移 */
    MOVEDOWN("btn_down", DimMembPermType.MANAGER),
    /** 排序 */
    SORT("btn_sort", DimMembPermType.MANAGER),
    /** 导出 */
    EXPORT("btn_export", DimMembPermType.READ);

    /**
     * The action key is a button key of EbDimOperationEnum; buttons not listed here, such as
     * btn_import or btn_relation, get null from getMemberPermEnum and need no member permission.
     */
    private final String actionKey;
    private final DimMembPermType permType;

    MemberFunctionPermEnum(String actionKey, DimMembPermType permType) {
        this.actionKey = actionKey;
        // Every action needs the manage permission except export, which needs only read.
        this.permType = permType;
    }

    public String getFunctionKey() {
        return permType.getBoxKey();
    }

    public String getFunctionName() {
        return permType.getName();
    }

    /**
     * The permission the action of the given key needs, or null when the action needs none.
     */
    public static MemberFunctionPermEnum getMemberPermEnum(String actionKey) {
        for (MemberFunctionPermEnum perm : values()) {
            // Comparing from the constant's side lets a null key match nothing and give null.
            if (perm.actionKey.equals(actionKey)) {
                return perm;
            }
        }
        return null;
    }
}
