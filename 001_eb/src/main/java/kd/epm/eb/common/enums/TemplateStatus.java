package kd.epm.eb.common.enums;

/**
 * The status of a template (templatestatus): saved for the moment (interim), or published.
 */
public enum TemplateStatus {

    /** 暂存 */
    INTERIM("0"),
    /** 发布 */
    PUBLISH("1");

    /**
     * Interim is "0" and published "1", kept as text in templatestatus.
     */
    private final String value;

    TemplateStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
