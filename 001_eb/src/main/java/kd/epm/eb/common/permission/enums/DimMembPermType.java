package kd.epm.eb.common.permission.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * The member permissions. Each is one bit (divNum) of a member's permission value; boxKey is the
 * check box of the permission on the permission forms.
 */
public enum DimMembPermType {
    /** 读取 */
    READ("读取", "read_box", (byte) 1, PermGroupEnum.DATA),
    /** 写入 */
    WRITE("写入", "write_box", (byte) 2, PermGroupEnum.DATA),
    /** 数据权限下级继承 */
    DATAPERMEXTENDS("权限继承", "datapermextends_box", (byte) 4, PermGroupEnum.DATA),
    /** 管理 */
    MANAGER("管理", "manage_box", (byte) 8, PermGroupEnum.MANAGER),
    /** 授权 */
    GIVE("授权", "give_box", (byte) 16, PermGroupEnum.MANAGER);

    private final String name;
    private final String boxKey;
    /**
     * The divNums are distinct single bits from 1 to 16, so a permission value of 31 holds all
     * five.
     */
    private final byte divNum;
    private final PermGroupEnum group;

    DimMembPermType(String name, String boxKey, byte divNum, PermGroupEnum group) {
        this.name = name;
        this.boxKey = boxKey;
        this.divNum = divNum;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public String getBoxKey() {
        return boxKey;
    }

    /** The number of the permission on query forms: 1 read, 2 write, 3 extends, 4 manage, 5 give. */
    public int getIndex() {
        // Follows the declaration order, so reordering or inserting constants changes these
        // numbers.
        return ordinal() + 1;
    }

    public byte getDivNum() {
        return divNum;
    }

    public PermGroupEnum getGroup() {
        return group;
    }

    /**
     * Whether a permission value holds this permission; write holds read as well.
     */
    public boolean isIn(byte permVal) {
        if ((permVal & divNum) != 0) {
            return true;
        }
        // Only read is implied by another bit: a value of 2 is in READ, though READ.hasPerm(2) is
        // false.
        return this == READ && (permVal & WRITE.divNum) != 0;
    }

    /**
     * Whether the permission value has this permission's own bit set.
     */
    public boolean hasPerm(byte permVal) {
        return (permVal & divNum) != 0;
    }

    public static List<DimMembPermType> getPermTypeListByGroup(PermGroupEnum group) {
        List<DimMembPermType> types = new ArrayList<>(4);
        // Types come in declaration order; a null or unknown group gives an empty list.
        for (DimMembPermType type : values()) {
            if (type.group == group) {
                types.add(type);
            }
        }
        return types;
    }
}
