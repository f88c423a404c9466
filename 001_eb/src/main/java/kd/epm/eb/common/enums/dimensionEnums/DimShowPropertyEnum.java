package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The member properties the dimension manager's member tree shows for each member entity (the
 * entity is the sign), when the members of the dimension itself are listed.
 */
public enum DimShowPropertyEnum {

    /**
     * Only this entry shows orgcata; the EB dimension manager's entity columns leave it out.
     */
    ENTITY("epm_entitymembertree", "number", "name", "simplename", "aggoprt", "storagetype", "currency", "isinnerorg", "orgcata"),
    ACCOUNT("epm_accountmembertree", "number", "name", "aggoprt", "storagetype", "accounttype", "drcrdirect", "datatype"),
    PERIOD("epm_periodmembertree", "number", "name", "aggoprt", "storagetype", "effmonth", "effday", "expmonth", "expday"),
    BUDGETPERIOD("epm_bperiodmembertree", "number", "name", "aggoprt", "storagetype", "startdate", "enddate"),
    YEAR("epm_yearmembertree", "number", "name", "aggoprt", "storagetype"),
    VERSION("epm_versionmembertree", "number", "name", "aggoprt", "storagetype"),
    DATATYPE("epm_datatypemembertree", "number", "name", "aggoprt", "storagetype"),
    CURRENCY("epm_currencymembertree", "number", "name", "aggoprt", "storagetype"),
    CHANGETYPE("epm_changetypemembertree", "number", "name", "aggoprt", "storagetype"),
    AUDITTRIAL("epm_audittrialmembertree", "number", "name", "aggoprt", "storagetype"),
    INTERNALCOMPANY("epm_icmembertree", "number", "name", "aggoprt", "storagetype"),
    METRIC("epm_metricmembertree", "number", "name", "aggoprt", "storagetype", "datatype"),
    SCENARIO("epm_scenemembertree", "number", "name", "aggoprt", "storagetype"),
    PROCESS("epm_processmembertree", "number", "name", "aggoprt", "storagetype"),
    SANDBOX("epm_sandboxmembertree", "number", "name", "aggoprt", "storagetype"),
    USERDEFINED("epm_userdefinedmembertree", "number", "name", "aggoprt", "storagetype", "description");

    /**
     * The sign is a member entity's form id, as in SysDimensionEnum; Project uses the user-defined
     * entity and so shows the user-defined columns.
     */
    private final String sign;
    private final String[] showlist;

    DimShowPropertyEnum(String sign, String... showlist) {
        this.sign = sign;
        // The array is stored as passed; getShowlist hands out copies so callers cannot change the
        // shared columns.
        this.showlist = showlist;
    }

    public String getSign() {
        return sign;
    }

    public String[] getShowlist() {
        // A copy, so callers may sort or edit the result without touching other callers' columns.
        return showlist.clone();
    }

    /** The entry of the member entity; a member entity without its own entry shows the user defined columns. */
    public static DimShowPropertyEnum getEnumBySign(String sign) {
        for (DimShowPropertyEnum value : values()) {
            if (value.sign.equals(sign)) {
                return value;
            }
        }
        // Null or unknown signs also give the user-defined columns, so this never returns null.
        return USERDEFINED;
    }
}
