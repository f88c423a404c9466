package kd.epm.eb.formplugin.dataModelTrans.Config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

/**
 * The forms a model transfer carries, one constant per table, in import order: a table whose rows
 * others reference comes before them (the model, then its dimensions and members, then what is
 * built on them).
 * <p>
 * A main table is exported as a form of its own, filtered to the model by its model field; a
 * second table hangs under a main table and is exported with it, joined on its relation field.
 * Levels: 0 the model, 1 the kinds of basic data offered under a model, 2 the dimension member
 * trees (numbered as their dimensions), 3 the data that belongs to another kind (catalogs, view
 * members, property values). Main/sub model transfers (an {@link OutputTypeEnum} with
 * isMainSubModel) carry only the forms marked for them.
 */
public enum DataModelTransEnum {

    /**
     * Declaration order is the import order. getDseq and the form lists follow it, so inserting a
     * constant shifts the dseq of every later one. The model table is filtered on its own FID, so
     * only the model itself is taken.
     */
    model("model", name("模型", 0), "epm_model", "t_eb_model", 0, "FID", "", Flags.MAIN_SUB),
    dimension("dimension", name("维度", 1), "epm_dimension", "t_eb_dimension", 1, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),

    /**
     * The name index is a resource key and is not tied to declaration order. A new constant needs
     * an unused index, and moving a constant must keep its index with its text.
     */
    Entity(SysDimensionEnum.Entity, name("公司", 2), Flags.MAIN_SUB),
    Account(SysDimensionEnum.Account, name("账户", 3), Flags.MAIN_SUB),
    /**
     * Year and Period carry no flags, so main/sub model transfers leave their member trees out.
     */
    Year(SysDimensionEnum.Year, name("财年", 4), 0),
    Period(SysDimensionEnum.Period, name("期间", 5), 0),
    BudgetPeriod(SysDimensionEnum.BudgetPeriod, name("预算期间", 6), Flags.MAIN_SUB),
    Version(SysDimensionEnum.Version, name("版本", 7), Flags.MAIN_SUB),
    Currency(SysDimensionEnum.Currency, name("币种", 8), Flags.MAIN_SUB),
    AuditTrail(SysDimensionEnum.AuditTrail, name("审计轨迹", 9), Flags.MAIN_SUB),
    ChangeType(SysDimensionEnum.ChangeType, name("变动类型", 10), Flags.MAIN_SUB),
    InternalCompany(SysDimensionEnum.InternalCompany, name("核对维度", 11), Flags.MAIN_SUB),
    DataType(SysDimensionEnum.DataType, name("期间类型", 12), Flags.MAIN_SUB),
    Metric(SysDimensionEnum.Metric, name("度量", 13), Flags.MAIN_SUB),
    /** the members of every dimension that is not preset share one member tree */
    userdefine("userdefine", name("分析维度", 14), "epm_userdefinedmembertree", "t_eb_structofdefined", 2, Flags.MODEL_FIELD, "FDIMENSIONID", Flags.MAIN_SUB),

    customproperty("customproperty", name("自定义属性", 15), "eb_customproperty", "t_eb_customproperty", 1, Flags.MODEL_FIELD, "FDIMENSIONID", Flags.MAIN_SUB),
    custompropertyvalue("custompropertyvalue", name("自定义属性值", 16), "eb_custompropertyvalue", "t_eb_custompropertyvalue", 3, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    dimensionview("dimensionview", name("维度视图", 17), "eb_dimensionview", "t_eb_dimensionview", 1, Flags.MODEL_FIELD, "FDIMENSIONID", Flags.MAIN_SUB),
    viewmember("viewmember", name("视图成员", 18), "eb_viewmember", "t_eb_viewmember", 3, Flags.MODEL_FIELD, "FVIEWID", Flags.MAIN_SUB),
    dimensionrelation("dimensionrelation", name("维度组合关系", 19), "epm_dimensionrelation", "t_eb_dimensionrelation", 1, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    /**
     * This is the only second table. It has no model field and is exported with
     * t_eb_dimensionrelation, joined on FRELATIONID, so dimensionrelation must stay above it.
     */
    dimmemberrelation("dimmemberrelation", name("维度成员关系", 20), "epm_dimmemberrelation", "t_eb_dimmemberrelation", "t_eb_dimensionrelation", "FRELATIONID", Flags.MAIN_SUB),
    periodvariable("periodvariable", name("期间变量", 21), "eb_periodvariable", "t_eb_periodvariable", 1, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    dimensionvariable("dimensionvariable", name("维度变量", 22), "eb_dimensionvariable", "t_eb_dimensionvariable", 1, Flags.MODEL_FIELD, "FDIMENSIONID", Flags.MAIN_SUB),
    variableset("variableset", name("变量集", 23), "eb_reportvariabletype", "t_eb_reportvariabletype", 3, Flags.MODEL_FIELD, "FBIZCTRLRANGEID", Flags.MAIN_SUB),
    applicationscenario("applicationscenario", name("应用情景", 24), "eb_applicationscenario", "t_eb_applicationscenario", 1, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    bizmodel("bizmodel", name("业务模型", 25), "eb_businessmodel", "t_eb_businessmodel", 1, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    datasetcatalog("datasetcatalog", name("数据集分类", 26), "eb_datasetcatalog", "t_eb_datasetcatalog", 3, Flags.MODEL_FIELD, "", Flags.MAIN_SUB | Flags.CATALOG),
    /**
     * dataset and bizruleset hold the model id in FMODEL, not FMODELID.
     */
    dataset("dataset", name("数据集", 27), "eb_dataset", "t_eb_dataset", 1, "FMODEL", "", Flags.MAIN_SUB),
    templatecatalog("templatecatalog", name("模板分类", 28), "eb_templatecatalog", "t_eb_templatecatalog", 3, Flags.MODEL_FIELD, "", Flags.MAIN_SUB | Flags.CATALOG),
    templateentity("templateentity", name("模板", 29), "eb_templateentity", "t_eb_template", 1, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    examinecategory("examinecategory", name("校验方案分类", 30), "eb_examinecategory", "t_eb_examinecategory", 3, Flags.MODEL_FIELD, "", Flags.MAIN_SUB | Flags.CATALOG),
    examine("examine", name("校验方案", 31), "eb_examine", "t_eb_examine", 1, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    bizruleset("bizruleset", name("规则集", 32), "eb_bizruleset", "t_eb_bizruleset", 1, "FMODEL", "FBIZCTRLRANGEID", Flags.MAIN_SUB),
    offsetrulecatalog("offsetrulecatalog", name("抵销规则分类", 33), "eb_offsetrulecatalog", "t_eb_offsetrulecatalog", 3, Flags.MODEL_FIELD, "", Flags.MAIN_SUB | Flags.CATALOG),
    offsetrule("offsetrule", name("抵销规则", 34), "eb_offsetrule", "t_eb_offsetrule", 1, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    offsetentry("offsetentry", name("抵销分录", 35), "eb_offsetentry", "t_eb_offsetentry", 3, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    /**
     * This carries no flags, so main/sub model transfers leave conversion schemes out.
     */
    currencyconvertschem("currencyconvertschem", name("折算方案", 36), "eb_currencyconvertschem", "t_eb_currencyconvertschem", 1, Flags.MODEL_FIELD, "", 0),
    diffanalyzescheme("diffanalyzescheme", name("差异分析方案", 37), "eb_diffanalyzescheme", "t_eb_diffanalyzescheme", 1, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    execanalyzescheme("execanalyzescheme", name("执行分析方案", 38), "eb_execanalysescheme", "t_eb_execanalysescheme", 1, Flags.MODEL_FIELD, "", Flags.MAIN_SUB),
    /** the new budgeting app has no analysis canvas, so its transfers leave it out */
    analysiscanvas("analysiscanvas", name("分析画布", 39), "eb_analysiscanvas", "t_eb_analysiscanvas", 1, Flags.MODEL_FIELD, "", Flags.NEW_EB_IGNORE);

    private static final String RES_PROJECT = "epm-eb-formplugin";

    /**
     * For example, index 14 gives the key "DataModelTransEnum_14", looked up in RES_PROJECT.
     */
    private static MultiLangEnumBridge name(String chineseName, int index) {
        return new MultiLangEnumBridge(chineseName, "DataModelTransEnum_" + index, RES_PROJECT);
    }

    private final String number;
    private final MultiLangEnumBridge chineseName;
    private final String formID;
    private final String tableName;
    private final int level;
    /**
     * 1 for a main table and 0 for a second table. The lookups below test this value, not
     * mainTableName.
     */
    private final int isMainTable;
    /** the main table a second table hangs under; empty for a main table */
    private final String mainTableName;
    /** the column of a second table that holds its main table's id */
    private final String relationField;
    private final String filterModelField;
    private final String uniqueFields;
    private final int flags;

    /** a main table */
    DataModelTransEnum(String number, MultiLangEnumBridge chineseName, String formID, String tableName, int level,
                       String filterModelField, String uniqueFields, int flags) {
        this.number = number;
        this.chineseName = chineseName;
        this.formID = formID;
        this.tableName = tableName;
        this.level = level;
        this.isMainTable = 1;
        this.mainTableName = "";
        this.relationField = "";
        this.filterModelField = filterModelField;
        this.uniqueFields = uniqueFields;
        this.flags = flags;
    }

    /** a preset dimension's member tree: numbered as the dimension, members unique within their dimension */
    DataModelTransEnum(SysDimensionEnum dimension, MultiLangEnumBridge chineseName, int flags) {
        // Every preset dimension is level 2 and filtered by FMODELID. Its form and table are the
        // dimension's member tree model and table.
        this(dimension.getNumber(), chineseName, dimension.getMemberTreemodel(), dimension.getMemberTreetable(), 2,
                Flags.MODEL_FIELD, "FDIMENSIONID", flags);
    }

    /** a second table under mainTableName, joined on relationField */
    DataModelTransEnum(String number, MultiLangEnumBridge chineseName, String formID, String tableName,
                       String mainTableName, String relationField, int flags) {
        // A second table is always level 3, has no number column and no model filter. It is
        // reached only through its main table.
        this.number = number;
        this.chineseName = chineseName;
        this.formID = formID;
        this.tableName = tableName;
        this.level = 3;
        this.isMainTable = 0;
        this.mainTableName = mainTableName;
        this.relationField = relationField;
        this.filterModelField = "";
        this.uniqueFields = "";
        this.flags = flags;
    }

    /** The constants' shared values (the constants cannot read the enum's own static fields while they are built). */
    private static final class Flags {
        /** the column that holds the model id */
        static final String MODEL_FIELD = "FMODELID";
        /** carried by main/sub model transfers */
        static final int MAIN_SUB = 1;
        /** a catalog of other data */
        static final int CATALOG = 2;
        /** a kind the new budgeting app does not have */
        static final int NEW_EB_IGNORE = 4;
    }

    public String getNumber() {
        return number;
    }

    public String getChineseName() {
        return chineseName.loadKDString();
    }

    public String getFormID() {
        return formID;
    }

    public String getTableName() {
        return tableName;
    }

    public int getIsMainTable() {
        return isMainTable;
    }

    /** the place in the list, which is the import order */
    public int getDseq() {
        return ordinal() + 1;
    }

    /** the id column of a main table; for a second table the column that holds its main table's id */
    public String getFID() {
        return isMainTable == 1 ? "FID" : relationField;
    }

    public String getFnumber() {
        // A second table has no number column here.
        return isMainTable == 1 ? "FNUMBER" : "";
    }

    public String getFilterModelField() {
        return filterModelField;
    }

    /** columns (comma separated) that, with the number, make a row unique: FDIMENSIONID, FVIEWID or FBIZCTRLRANGEID */
    public String getUniqueFields() {
        return uniqueFields;
    }

    /**
     * Flags are tested bit by bit, so each needs its own power of two. For example, MAIN_SUB |
     * CATALOG is 3 and has both.
     */
    private boolean has(int flag) {
        return (flags & flag) != 0;
    }

    private boolean isFor(OutputTypeEnum outputType) {
        // Transfers that are not main/sub take every form. Main/sub transfers take only those with
        // MAIN_SUB, so analysiscanvas, Year, Period and currencyconvertschem stay out of them.
        return !outputType.isMainSubModel() || has(Flags.MAIN_SUB);
    }

    public static DataModelTransEnum getEnumByTableName(String tableName) {
        for (DataModelTransEnum value : values()) {
            // Table names match ignoring case, while form ids and numbers below must match
            // exactly. A null argument finds nothing and gives null.
            if (value.tableName.equalsIgnoreCase(tableName)) {
                return value;
            }
        }
        return null;
    }

    public static DataModelTransEnum getEnumByFormID(String formID) {
        for (DataModelTransEnum value : values()) {
            if (value.formID.equals(formID)) {
                return value;
            }
        }
        return null;
    }

    public static DataModelTransEnum getEnumByNumber(String number) {
        for (DataModelTransEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }

    public static boolean includeTableName(String tableName) {
        return getEnumByTableName(tableName) != null;
    }

    public static boolean includeFormid(String formID) {
        return getEnumByFormID(formID) != null;
    }

    public static boolean includeNumber(String number) {
        return getEnumByNumber(number) != null;
    }

    /** the form of the table, or null for a table no form here owns */
    public static String getFormIDByTableName(String tableName) {
        DataModelTransEnum value = getEnumByTableName(tableName);
        return value == null ? null : value.formID;
    }

    /** the table of the form, or null */
    public static String getTableNameByFormID(String formID) {
        DataModelTransEnum value = getEnumByFormID(formID);
        return value == null ? null : value.tableName;
    }

    /** see {@link #getFID()}; "FID" for a table that is not listed here (an entry's owner id) */
    public static String getFIDName(String tableName) {
        DataModelTransEnum value = getEnumByTableName(tableName);
        return value == null ? "FID" : value.getFID();
    }

    /** the number column, or "" when the table has none (then it cannot be matched by number) */
    public static String getFnumberName(String tableName) {
        DataModelTransEnum value = getEnumByTableName(tableName);
        return value == null ? "" : value.getFnumber();
    }

    /** the column that holds the model id ("" when the table is not filtered by model) */
    public static String getModelFilterNameByFormId(String formID) {
        DataModelTransEnum value = getEnumByFormID(formID);
        return value == null ? "" : value.filterModelField;
    }

    public static String getModelFilterNameByTableName(String tableName) {
        DataModelTransEnum value = getEnumByTableName(tableName);
        // A second table also gives "", since it has no model field.
        return value == null ? "" : value.filterModelField;
    }

    /** the relation column of a second table, "" for any other */
    public static String getRelationFieldByTableName(String tableName) {
        DataModelTransEnum value = getEnumByTableName(tableName);
        return value == null ? "" : value.relationField;
    }

    /**
     * The fixed extra condition on a table's export. Every table listed here is taken whole within
     * its model, so none has one; the export asks for it per table.
     */
    public static String getFilterConditionByTableName(String tableName) {
        // The table name is not used; the result is always "".
        return "";
    }

    /** the second tables that hang under the main table */
    public static Set<String> getSecendTableByMainTable(String mainTableName) {
        Set<String> tables = new LinkedHashSet<>(4);
        for (DataModelTransEnum value : values()) {
            // Only second tables are checked, so a main table's empty mainTableName never matches.
            // Matching ignores case, and an unknown name gives an empty set.
            if (value.isMainTable == 0 && value.mainTableName.equalsIgnoreCase(mainTableName)) {
                tables.add(value.tableName);
            }
        }
        return tables;
    }

    /** the forms of all second tables */
    public static List<String> getSecendTables() {
        List<String> forms = new ArrayList<>(4);
        for (DataModelTransEnum value : values()) {
            // Form ids, not table names, in declaration order.
            if (value.isMainTable == 0) {
                forms.add(value.formID);
            }
        }
        return forms;
    }

    /** the forms of the main tables a transfer of this output type (its code) carries, in import order */
    public static List<String> getAllMainTableFormID(int outputType) {
        OutputTypeEnum type = OutputTypeEnum.values(outputType);
        List<String> forms = new ArrayList<>(values().length);
        for (DataModelTransEnum value : values()) {
            // Second tables are never listed here, since they travel with their main table.
            if (value.isMainTable == 1 && value.isFor(type)) {
                forms.add(value.formID);
            }
        }
        return forms;
    }

    /** as {@link #getAllMainTableFormID(int)}, only the forms of the level */
    public static List<String> getMainTableFormIDByLevel(int level, int outputType) {
        OutputTypeEnum type = OutputTypeEnum.values(outputType);
        List<String> forms = new ArrayList<>(16);
        for (DataModelTransEnum value : values()) {
            // For example, level 2 gives the preset dimensions' member trees and userdefine; a
            // main/sub transfer leaves out Year and Period.
            if (value.isMainTable == 1 && value.level == level && value.isFor(type)) {
                forms.add(value.formID);
            }
        }
        return forms;
    }

    /** the numbers of the level, in order (a new list the caller may change) */
    public static List<String> getNumberByLevel(int level) {
        List<String> numbers = new ArrayList<>(16);
        for (DataModelTransEnum value : values()) {
            // Unlike the form lists, this also counts second tables and ignores the output type,
            // so level 3 includes dimmemberrelation.
            if (value.level == level) {
                numbers.add(value.number);
            }
        }
        return numbers;
    }

    /** the tables of the catalogs (of data sets, templates and check schemes) */
    public static List<String> getCatalogTableEnum() {
        List<String> tables = new ArrayList<>(4);
        for (DataModelTransEnum value : values()) {
            // Every constant flagged CATALOG, in declaration order.
            if (value.has(Flags.CATALOG)) {
                tables.add(value.tableName);
            }
        }
        return tables;
    }

    /** the numbers of the kinds that the new budgeting app does not have */
    public static Set<String> getNewEbIgnoreForm() {
        Set<String> numbers = new LinkedHashSet<>(4);
        for (DataModelTransEnum value : values()) {
            if (value.has(Flags.NEW_EB_IGNORE)) {
                numbers.add(value.number);
            }
        }
        return numbers;
    }

    /** the tables of those kinds */
    public static Set<String> getNewEbIgnoreTable() {
        Set<String> tables = new LinkedHashSet<>(4);
        for (DataModelTransEnum value : values()) {
            if (value.has(Flags.NEW_EB_IGNORE)) {
                tables.add(value.tableName);
            }
        }
        return tables;
    }
}
