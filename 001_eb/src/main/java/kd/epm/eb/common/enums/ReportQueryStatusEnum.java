package kd.epm.eb.common.enums;

/**
 * The status tabs of the report query list: the number is the report process status counted (a
 * BgTaskStateEnum number: not prepared, underway after a submit, completed after the audit; ALL for all
 * of them), the key the tab's label.
 */
public enum ReportQueryStatusEnum {

    /**
     * The number "all" is no process status; it stands for every status at once, so it must not be
     * compared as one.
     */
    ALL("all", "lab_all"),
    UNSUBMIT("0", "lab_unsubmit"),
    SUBMITTED("3", "lab_submitted"),
    AUDITED("5", "lab_audited");

    private final String number;
    private final String key;

    ReportQueryStatusEnum(String number, String key) {
        this.number = number;
        this.key = key;
    }

    public String getNumber() {
        return number;
    }

    public String getKey() {
        return key;
    }

    /** The status of the tab label, or null for another label. */
    public static ReportQueryStatusEnum getEnumByKey(String key) {
        for (ReportQueryStatusEnum status : values()) {
            // Comparing from the status's side lets a null key match nothing and give null instead
            // of throwing.
            if (status.key.equals(key)) {
                return status;
            }
        }
        return null;
    }
}
