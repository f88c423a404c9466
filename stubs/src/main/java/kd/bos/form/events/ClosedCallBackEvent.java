// Stand-in for the host platform: tells the opener's plugin that a form it showed closed, with the data it returned.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object returnData;
    private IFormView view;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    /** The view that hears the close (the opener). */
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
