// Stand-in for the host platform: a list form's view.
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    @Override
    public String getBillFormId() {
        return getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : null;
    }
}
