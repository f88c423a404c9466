package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The actions on the members of a dimension; the key is the permission item an action is checked
 * against.
 */
public enum DimMembActionEnum {

    /** 新增下级 */
    ADDCHILD("addchild"),
    /** 新增同级 */
    ADDBROTHER("addbrother"),
    /** 保存并新增 */
    ADDAGAIN("addagain"),
    /** 修改 */
    EDIT("edit"),
    /** 剪切 */
    CUT("cut"),
    /** 粘贴 */
    PASTE("paste"),
    /** 删除 */
    DELETE("delete"),
    /** 上移（校验上级成员的管理权限） */
    MOVEUP("moveup"),
    /** 下移（校验上级成员的管理权限） */
    MOVEDOWN("movedown");

    /**
     * Each key is its constant's name in lower case. Lookups go by the key, so renaming a constant
     * does not change what a caller passes.
     */
    private final String key;

    DimMembActionEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The action of the permission key, or null for another key. */
    public static DimMembActionEnum getActionEnumByKey(String key) {
        for (DimMembActionEnum action : values()) {
            // Comparing from the action's side lets a null key match nothing and give null.
            if (action.key.equals(key)) {
                return action;
            }
        }
        return null;
    }
}
