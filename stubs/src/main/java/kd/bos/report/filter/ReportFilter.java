// Stand-in for the host platform: the filter panel of a report form.
package kd.bos.report.filter;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    public ReportFilter() {
    }

    public ReportFilter(String key, IFormView view) {
        super(key, view);
    }
}
