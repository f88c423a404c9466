// Stand-in for the host platform: the data plugin of a report: queries the rows for a query param, and may change the
// grid's columns.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    /** The rows of the report for the param (extraParam: what the report form passes along, or null). */
    public abstract DataSet query(ReportQueryParam queryParam, Object extraParam) throws Throwable;

    /** The columns the grid shows (the given ones unless a plugin changes them). */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
