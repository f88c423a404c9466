/*
 * Gives each member entity number a fixed list of button keys and resolves a number to its list by
 * scanning the constants; a number with no entry gets the user defined list, and each list handed
 * out is a copy.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The operation buttons the budget (EB) dimension manager offers for the members of each member
 * entity (the sign); ALL holds every button of the page.
 */
public enum EbDimOperationEnum {

    /**
     * ALL is skipped by the lookup below, so its empty sign never matches; its keys are reached
     * only through ALL.getOperateKeys().
     */
    ALL("", "btn_addmember", "btn_delmember", "btn_cut", "btn_paste", "btn_up", "btn_down", "btn_sort",
            "btn_export", "btn_import", "btn_sysimport", "btn_relation", "btn_addperiod", "btn_customproperty"),
    ENTITY("epm_entitymembertree", "btn_addmember", "btn_delmember", "btn_cut", "btn_paste", "btn_up", "btn_down",
            "btn_sort", "btn_export", "btn_import", "btn_sysimport", "btn_relation", "btn_customproperty"),
    ACCOUNT("epm_accountmembertree", "btn_addmember", "btn_delmember", "btn_cut", "btn_paste", "btn_up", "btn_down",
            "btn_sort", "btn_export", "btn_import", "btn_relation", "btn_customproperty"),
    USERDEFINED("epm_userdefinedmembertree", "btn_addmember", "btn_delmember", "btn_cut", "btn_paste", "btn_up",
            "btn_down", "btn_sort", "btn_export", "btn_import", "btn_relation", "btn_customproperty"),
    /**
     * Period members get no add, delete, cut, paste or import, and btn_addperiod appears only here
     * and in ALL.
     */
    PERIOD("epm_periodmembertree", "btn_up", "btn_down", "btn_export", "btn_addperiod"),
    YEAR("epm_yearmembertree", "btn_addmember", "btn_delmember", "btn_up", "btn_down", "btn_sort", "btn_export"),
    METRIC("epm_metricmembertree", "btn_addmember", "btn_delmember", "btn_cut", "btn_paste", "btn_up", "btn_down",
            "btn_sort", "btn_export", "btn_import"),
    VERSION("epm_versionmembertree", "btn_addmember", "btn_delmember", "btn_cut", "btn_paste", "btn_up", "btn_down",
            "btn_sort", "btn_export", "btn_import"),
    DATATYPE("epm_datatypemembertree", "btn_addmember", "btn_delmember", "btn_up", "btn_down", "btn_export"),
    CURRENCY("epm_currencymembertree", "btn_addmember", "btn_delmember", "btn_up", "btn_down", "btn_sort",
            "btn_export", "btn_import"),
    CHANGETYPE("epm_changetypemembertree", "btn_addmember", "btn_delmember", "btn_cut", "btn_paste", "btn_up",
            "btn_down", "btn_export"),
    AUDITTRIAL("epm_audittrialmembertree", "btn_addmember", "btn_delmember", "btn_cut", "btn_paste", "btn_up",
            "btn_down", "btn_export"),
    INTERNALCOMPANY("epm_icmembertree", "btn_up", "btn_down", "btn_export");

    private final String sign;
    private final String[] operateKeys;

    EbDimOperationEnum(String sign, String... operateKeys) {
        this.sign = sign;
        this.operateKeys = operateKeys;
    }

    public String[] getOperateKeys() {
        // Cloned so a caller that edits the returned array cannot change the keys that later
        // callers see.
        return operateKeys.clone();
    }

    /** The buttons of the member entity; an entity without its own entry offers the user defined ones. */
    public static String[] getOperateKeys(String entityNumber) {
        for (EbDimOperationEnum value : values()) {
            // Because ALL is skipped, an empty entity number gets the user defined keys rather
            // than every button; null matches no sign and falls through too.
            if (value != ALL && value.sign.equals(entityNumber)) {
                return value.getOperateKeys();
            }
        }
        // Example: epm_bperiodmembertree has no entry here, so it gets the user defined buttons,
        // without btn_sysimport or btn_addperiod.
        return USERDEFINED.getOperateKeys();
    }
}
