package kd.epm.eb.spread.report.excel.constant;

/** What a report export writes: the data of the reports, the empty templates, or the data split by organization. */
public enum ReportExportTypeEnum {
    EXPORT_DATA,
    EXPORT_TEMPLATE,
    /**
     * The type whose requests use the entity range, template ids, period, version, data type,
     * scheme and dataset.
     */
    EXPORT_BY_ORG
}
