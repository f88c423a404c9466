// Stand-in for the host platform: a report form's view.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
