package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How members are shown in reports: name, number, both, short name, or short name and number.
 */
public enum MemberDisplayTypeEnum {

    NAME(1, "名称"),
    NUMBER(2, "编码"),
    NAMEANDNUMBER(3, "名称+编码"),
    SIMPLENAME(4, "简称"),
    SIMNAMENUMBER(5, "简称+编码");

    /**
     * Index is public and also forms the resource key, so values 1 to 5 must not be renumbered.
     */
    public final int index;
    private final String name;

    MemberDisplayTypeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        // The Chinese text is the default; the key is built from the index, e.g. NAMEANDNUMBER
        // uses MemberDisplayTypeEnum_3.
        return ResManager.loadKDString(name, "MemberDisplayTypeEnum_" + index, "epm-eb-common");
    }
}
