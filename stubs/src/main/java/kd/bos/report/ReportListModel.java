// Stand-in for the host platform: the model of a report's grid: its query param and the rows of its last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;

public class ReportListModel {
    private final List<DynamicObject> rows = new ArrayList<>();
    private ReportQueryParam queryParam;

    /** The row at an index (0-based). */
    public DynamicObject getRowData(int row) {
        return rows.get(row);
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The rows, for the query to fill. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The query param (null until the report first queries). */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
