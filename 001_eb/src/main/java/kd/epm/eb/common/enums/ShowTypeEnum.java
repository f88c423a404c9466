package kd.epm.eb.common.enums;

/**
 * How members are shown: by name, by number, as number and name, or all their texts.
 */
public enum ShowTypeEnum {

    NAME("0", new MultiLangEnumBridge("名称", "ShowTypeEnum_0", "epm-eb-common")),
    NUMBER("1", new MultiLangEnumBridge("编码", "ShowTypeEnum_1", "epm-eb-common")),
    NUMNAME("2", new MultiLangEnumBridge("编码+名称", "ShowTypeEnum_2", "epm-eb-common")),
    ALL("3", new MultiLangEnumBridge("全部", "ShowTypeEnum_3", "epm-eb-common"));

    /**
     * The index is the kept value, "0" to "3"; this enum has no lookup from it, so readers compare
     * with getIndex.
     */
    private final String index;
    private final MultiLangEnumBridge name;

    ShowTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        // Looked up through the bridge on each call.
        return name.loadKDString();
    }
}
