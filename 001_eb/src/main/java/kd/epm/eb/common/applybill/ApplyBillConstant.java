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
    public static final String fixEntityTableKey = "fixentitytablekey";
    public static final String fixEntityTableKeySet = "fixentitytablekeyset";
    public static final String lab_pathpanel = "lab_pathpanel";
}
