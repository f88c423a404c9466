package kd.epm.eb.common.enums;

/**
 * State of a budget task process (eb_taskprocess.state) and of a report process: the number is the
 * value kept, the name the text the lists show.
 */
public enum BgTaskStateEnum {

    /** 未开始 */
    UNSTARTED("0", new MultiLangEnumBridge("未开始", "BgTaskStateEnum_0", "epm-eb-common")),
    /** 进行中 */
    UNDERWAY("1", new MultiLangEnumBridge("进行中", "BgTaskStateEnum_1", "epm-eb-common")),
    /** 已完成 */
    COMPLETED("2", new MultiLangEnumBridge("已完成", "BgTaskStateEnum_2", "epm-eb-common")),
    /** 未编制 */
    UNPREPARED("3", new MultiLangEnumBridge("未编制", "BgTaskStateEnum_3", "epm-eb-common")),
    /** 暂存 */
    TEMPSAVE("4", new MultiLangEnumBridge("暂存", "BgTaskStateEnum_4", "epm-eb-common")),
    /** 只读 */
    READONLY("5", new MultiLangEnumBridge("只读", "BgTaskStateEnum_5", "epm-eb-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    BgTaskStateEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }
}
