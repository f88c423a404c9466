package kd.epm.eb.common.enums;

/**
 * Whether a report took the newest version of its template (tempversion).
 */
public enum TemplateUpdateStatus {

    /** 更新失败 */
    FAILED("0"),
    /** 更新成功 */
    SUCCEED("1");

    /**
     * Failed is "0", succeeded "1", kept as text in tempversion.
     */
    private final String value;

    TemplateUpdateStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
