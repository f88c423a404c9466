// Stand-in for the host platform: the grid of a report form.
package kd.bos.report;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    public ReportList() {
    }

    public ReportList(String key, IFormView view) {
        super(key, view);
    }
}
