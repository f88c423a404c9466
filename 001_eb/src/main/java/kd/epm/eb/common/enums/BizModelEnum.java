/*
 * Lists the business models preset for a model; the single constant pairs a kept number with its
 * name resource and a flag marking it as preset by the system.
 */
package kd.epm.eb.common.enums;

/**
 * The business models preset for a model (eb_businessmodel).
 */
public enum BizModelEnum {

    /** 年度预算 */
    AUNNALBUDGET("AnnualBudget_sys", new MultiLangEnumBridge("年度预算", "BizModelEnum_0", "epm-eb-common"), true);

    private final String number;
    private final MultiLangEnumBridge nameKey;
    private final boolean isSysPreset;

    BizModelEnum(String number, MultiLangEnumBridge nameKey, boolean isSysPreset) {
        this.number = number;
        this.nameKey = nameKey;
        this.isSysPreset = isSysPreset;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Gives the description text as written, not loaded in the user's language; load it through
     * getNameKey.
     */
    public String getName() {
        return nameKey.getDescription();
    }

    public MultiLangEnumBridge getNameKey() {
        return nameKey;
    }

    public boolean getIsSysPreset() {
        return isSysPreset;
    }
}
