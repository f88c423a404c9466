package kd.epm.eb.common.membpermlog;

/**
 * The operation a member permission log line records.
 */
public enum MembPermOpType {

    COPY("复制"),
    DEL("删除"),
    IMPORT("导入");

    /**
     * The display label. The log stores the constant's name, not this text.
     */
    private final String name;

    MembPermOpType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
