package kd.epm.eb.common.enums;

/**
 * The preset dimensions every model has; the number is the dimension's number in epm_dimension, the member tree model
 * is the entity that holds its members and the member tree table is that entity's table.
 */
public enum SysDimensionEnum {

    Entity("Entity", "E", "组织", "epm_entitymembertree", "t_eb_structofent"),
    Account("Account", "A", "科目", "epm_accountmembertree", "t_eb_structofaccount"),
    Period("Period", "P", "期间", "epm_periodmembertree", "t_eb_structofperiod"),
    BudgetPeriod("BudgetPeriod", "BP", "预算期间", "epm_bperiodmembertree", "t_eb_structofbperiod"),
    Year("Year", "FY", "财年", "epm_yearmembertree", "t_eb_structoffy"),
    Version("Version", "V", "版本", "epm_versionmembertree", "t_eb_structofversion"),
    DataType("DataType", "DT", "数据类型", "epm_datatypemembertree", "t_eb_structofdatetype"),
    Currency("Currency", "C", "币种", "epm_currencymembertree", "t_eb_structofcurrency"),
    ChangeType("ChangeType", "CT", "变动类型", "epm_changetypemembertree", "t_eb_structofchangetype"),
    AuditTrail("AuditTrail", "AT", "审计线索", "epm_audittrialmembertree", "t_eb_structofaudittrial"),
    InternalCompany("InternalCompany", "IC", "往来组织", "epm_icmembertree", "t_eb_structoficentity"),
    Metric("Metric", "M", "度量", "epm_metricmembertree", "t_eb_structofmetric"),
    Scenario("Scenario", "S", "情景", "epm_scenemembertree", "t_eb_structofscene"),
    Process("Process", "PR", "过程", "epm_processmembertree", "t_eb_structofprocess"),
    Sandbox("Sandbox", "SB", "沙盘", "epm_sandboxmembertree", "t_eb_structofsandbox"),
    /** Project is preset but its members live with the user-defined dimensions' members. */
    Project("Project", "PJ", "项目", "epm_userdefinedmembertree", "t_eb_structofdefined");

    /**
     * These equal Project's member entity and table; the reverse lookups below test them first so
     * that they give null rather than Project.
     */
    private static final String USER_DEFINED_TREEMODEL = "epm_userdefinedmembertree";
    private static final String USER_DEFINED_TREETABLE = "t_eb_structofdefined";

    private final String number;
    private final String shortNumber;
    private final String chineseName;
    private final String memberTreemodel;
    private final String memberTreetable;

    SysDimensionEnum(String number, String shortNumber, String chineseName, String memberTreemodel, String memberTreetable) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.chineseName = chineseName;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getChineseName() {
        return chineseName;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    /** The preset dimension with exactly this number, or null. */
    public static SysDimensionEnum getEnumByNumber(String number) {
        // equals would also give null for a null number; this only answers it at once.
        if (number == null) {
            return null;
        }
        for (SysDimensionEnum dimension : values()) {
            if (dimension.number.equals(number)) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * The preset dimension whose number equals the given text regardless of case, or null.
     */
    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        // equalsIgnoreCase would also give null for a null number; this only answers it at once.
        if (number == null) {
            return null;
        }
        for (SysDimensionEnum dimension : values()) {
            if (dimension.number.equalsIgnoreCase(number)) {
                return dimension;
            }
        }
        return null;
    }

    /** Whether the number is a preset dimension's number (compared regardless of case when ignoreCase). */
    public static boolean include(String number, boolean ignoreCase) {
        // With ignoreCase false, "account" is not a preset number; with it true, it is.
        return (ignoreCase ? getEnumByNumberIgnoreCase(number) : getEnumByNumber(number)) != null;
    }

    /** The preset dimension's number written as given in lower case (for example "budgetperiod" gives "BudgetPeriod"); other text as it is. */
    public static String getNumberByLowerCaseNumber(String lowerCaseNumber) {
        // Text matching no preset dimension, such as a user-defined dimension's number, comes back
        // unchanged, and null stays null.
        SysDimensionEnum dimension = getEnumByNumberIgnoreCase(lowerCaseNumber);
        return dimension == null ? lowerCaseNumber : dimension.number;
    }

    /** The member entity of the dimension with this number; every dimension that is not preset keeps its members in the user-defined one. */
    public static String getMemberTreemodelByNumber(String number) {
        // The match is case-sensitive: "account" gives "epm_userdefinedmembertree", while the
        // ignore-case method gives "epm_accountmembertree". A null number also gives the
        // user-defined entity.
        SysDimensionEnum dimension = getEnumByNumber(number);
        return dimension == null ? USER_DEFINED_TREEMODEL : dimension.memberTreemodel;
    }

    /**
     * Like getMemberTreemodelByNumber but ignoring case; null and unknown numbers still give the
     * user-defined entity, never null.
     */
    public static String getMemberTreemodelByNumberIgnoreCase(String number) {
        SysDimensionEnum dimension = getEnumByNumberIgnoreCase(number);
        return dimension == null ? USER_DEFINED_TREEMODEL : dimension.memberTreemodel;
    }

    /** The member table of the dimension with this number; the user-defined one for dimensions that are not preset. */
    public static String getMemberTableByNumber(String number) {
        // Case-sensitive, as getMemberTreemodelByNumber is: "account" gives
        // "t_eb_structofdefined". Null also gives the user-defined table.
        SysDimensionEnum dimension = getEnumByNumber(number);
        return dimension == null ? USER_DEFINED_TREETABLE : dimension.memberTreetable;
    }

    /** The preset dimension whose own member entity this is, or null (the user-defined entity belongs to no one dimension). */
    public static SysDimensionEnum getEnumByMemberTreemodel(String memberTreemodel) {
        // Project's member entity is the user-defined one; without this guard the loop would
        // return Project for it, so Project is never returned here.
        if (memberTreemodel == null || USER_DEFINED_TREEMODEL.equalsIgnoreCase(memberTreemodel)) {
            return null;
        }
        for (SysDimensionEnum dimension : values()) {
            // Case is ignored, so "EPM_ACCOUNTMEMBERTREE" gives Account.
            if (dimension.memberTreemodel.equalsIgnoreCase(memberTreemodel)) {
                return dimension;
            }
        }
        return null;
    }

    /** Same as {@link #getEnumByMemberTreemodel(String)}: the member tree form id names the dimension. */
    public static SysDimensionEnum getEnumByTreeNumber(String treeNumber) {
        return getEnumByMemberTreemodel(treeNumber);
    }

    /** The number of the preset dimension whose own member table this is, or null. */
    public static String getEnumByMemberTreeTable(String tableName) {
        // The user-defined table is also Project's; answering null first means Project's number is
        // never returned. This returns the number, not the constant.
        if (tableName == null || USER_DEFINED_TREETABLE.equalsIgnoreCase(tableName)) {
            return null;
        }
        for (SysDimensionEnum dimension : values()) {
            if (dimension.memberTreetable.equalsIgnoreCase(tableName)) {
                return dimension.number;
            }
        }
        return null;
    }

    /** Whether members of the dimension can be organised in views: the entity, the account and the user-defined dimensions. */
    public static boolean dimHasView(String number) {
        SysDimensionEnum dimension = getEnumByNumber(number);
        // A number that is no preset dimension's, null included, counts as user-defined and has
        // views. The match is case-sensitive, so "entity" gives true by that path, not as Entity.
        return dimension == null || dimension == Entity || dimension == Account || dimension == Project;
    }
}
