// Stand-in for the host platform: the grid of a report form: its state and refresh.
package kd.bos.report;

import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {
    private int refreshed;

    public ReportList() {
    }

    public ReportList(String key, IFormView view) {
        super(key, view);
    }

    private final ReportListModel reportModel = new ReportListModel();

    /** The grid's model: the rows of the report's last query. */
    public ReportListModel getReportModel() {
        return reportModel;
    }

    /** Reloads the report's rows (the report's query runs again). */
    public void refresh() {
        refreshed++;
        kd.bos.stub.ReportQuery.run(this);
        getEntryState().setSelectedRows(new int[0]);
    }

    public int getRefreshCount() {
        return refreshed;
    }
}
