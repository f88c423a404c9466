package kd.epm.eb.common.enums;

/**
 * State of a budget task process (eb_taskprocess.state) and of a report process: the number is the
 * value kept, the name the text the lists show. A task process not started and a report not prepared
 * both keep "0"; UNPREPARED stands first, so a lookup by number names a report's "0" 未编制.
 */
public enum BgTaskStateEnum {

    /** 未编制 */
    UNPREPARED("0", new MultiLangEnumBridge("未编制", "BgTaskStateEnum_3", "epm-eb-common")),
    /** 未开始 */
    UNSTARTED("0", new MultiLangEnumBridge("未开始", "BgTaskStateEnum_0", "epm-eb-common")),
    /** 进行中 */
    UNDERWAY("3", new MultiLangEnumBridge("进行中", "BgTaskStateEnum_1", "epm-eb-common")),
    /** 已完成 */
    COMPLETED("5", new MultiLangEnumBridge("已完成", "BgTaskStateEnum_2", "epm-eb-common")),
    /** 暂存 */
    TEMPSAVE("7", new MultiLangEnumBridge("暂存", "BgTaskStateEnum_4", "epm-eb-common")),
    /** 只读 */
    READONLY("6", new MultiLangEnumBridge("只读", "BgTaskStateEnum_5", "epm-eb-common"));

    /**
     * Not unique: UNPREPARED and UNSTARTED both keep "0", so a search by number finds UNPREPARED
     * first. Keep it declared first. The numbers are not in declaration order (7 comes before 6).
     */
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
