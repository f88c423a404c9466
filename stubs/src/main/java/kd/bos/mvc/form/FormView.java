// Stand-in for the host platform: a form view (the host's view class; the launcher's runtime makes these).
package kd.bos.mvc.form;

import kd.bos.stub.FormRuntime;

public class FormView extends kd.bos.stub.FormView {
    /** A view not opened yet: initialize(FormShowParameter) gives it its form. */
    public FormView() {
        super(FormRuntime.session());
    }
}
