package kd.epm.eb.spread.report.excel.constant;

/** A report import of one report, or of many reports at once. */
public enum ReportImportTypeEnum {
    IMPORT_SINGLE,
    IMPORT_BATCH
}
