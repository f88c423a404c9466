package kd.epm.eb.common.enums;

/**
 * The status of a version copy record.
 */
public enum CopyDataEnum {

    /** 执行中 */
    EXECUTING("0"),
    /** 成功 */
    SUCCESS("1"),
    /** 失败 */
    FAILED("2"),
    /** 已取消 */
    CANCEL("3");

    /**
     * The status kept on a copy record. Only EXECUTING is unfinished; the other three are final.
     */
    private final String index;

    CopyDataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
