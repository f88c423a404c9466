/*
 * Constant keys for the apply bill form's controls (buttons, the entry grid, the path label) and
 * for the fixed leading columns of the bill's entry data table.
 */
package kd.epm.eb.common.applybill;

public final class ApplyBillConstant {
    public static final String btns_bizdeleteentry = "btns_bizdeleteentry";
    public static final String btns_biznewentry = "btns_biznewentry";
    public static final String btns_deleteentry = "btns_deleteentry";
    public static final String btns_export = "btns_export";
    public static final String btns_formatset = "btns_formatset";
    public static final String btns_import = "btns_import";
    public static final String btns_newentry = "btns_newentry";
    public static final String btns_queryplan = "btns_queryplan";
    public static final String btns_saveentity = "btns_saveentity";
    public static final String btns_statsForm2Hide = "btns_statsform2hide";
    public static final String btns_viewadj = "btns_viewadj";
    public static final String btns_viewdata = "btns_viewdata";
    public static final String entry_entryentity = "entry_entryentity";
    /** 分录行数组开头的固定字段（行 id、单据类型、单据编号、数据类型、创建人、创建时间、修改人、修改时间），即数据表的固定列，同序 */
    public static final String[] fixEntityTableKey = {"fentryid", "fbilltype", "fbillnumber", "fdatatype", "fcreator",
            "fcreatedate", "fmodifier", "fmodifydate"};
    /**
     * Holds the same keys as fixEntityTableKey in the same order, built once when the class is
     * initialized and wrapped as unmodifiable, for membership checks.
     */
    public static final java.util.Set<String> fixEntityTableKeySet =
            java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(java.util.Arrays.asList(fixEntityTableKey)));
    public static final String lab_pathpanel = "lab_pathpanel";
}
