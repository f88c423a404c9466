/*
 * Holds the parameter-map key names that the Excel report-query classes use to read model,
 * dataset, F7, scheme and catalog values.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

public class ExcelReportQueryCommon {

    public static String KEY_DIMKEY = "dimkey";
    public static String KEY_MEMBERNUMBER = "member";
    public static String KEY_MODELID = "modelId";
    public static String KEY_DATASETID = "datasetId";
    public static String KEY_SOLUTIONIDS = "solutionIds";
    public static String KEY_SOLUTIONNUMBER = "number";
    public static String KEY_SOLUTIONNAME = "name";
    public static String KEY_EXPLANATION = "explanation";
    public static String KEY_DIMMEMBERS = "dimMembers";
    public static String KEY_F7Key = "F7Key";
    public static String KEY_CATALOGID = "reportCatalogId";
    /**
     * A catalog id value, not a key name like its neighbours.
     */
    public static Long reportCatalogId = 9999L;
    public static String KEY_EXCELREPORTTYPE = "excelClient";
}
