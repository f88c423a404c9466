// Stand-in for the host platform: a bill form's view.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
}
