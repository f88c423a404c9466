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

    /** Reloads the report's rows (the report's query runs again). */
    public void refresh() {
        refreshed++;
        getEntryState().setSelectedRows(new int[0]);
    }

    public int getRefreshCount() {
        return refreshed;
    }
}
