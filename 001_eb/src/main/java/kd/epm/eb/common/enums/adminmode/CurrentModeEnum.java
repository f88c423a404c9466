package kd.epm.eb.common.enums.adminmode;

/**
 * The mode a model is in (epm_model.currentmode): no special mode, or the administration
 * (maintenance) mode in which only administrators work on it.
 */
public enum CurrentModeEnum {

    /** 无 */
    EMPTYMODE("0"),
    /** 管理模式 */
    ADMIN("1");

    /**
     * The index is the text kept in currentmode: "0" for no special mode, "1" for the
     * administration mode.
     */
    private final String index;

    CurrentModeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
