// Stand-in for the host platform: before an operation runs; a cancel stops it. The source is the operation.
package kd.bos.form.events;

import kd.bos.form.operate.AbstractOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    /** Public as the host has it: plugins may set it straight. */
    public boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    /** The rows the operation works on (a list's selected rows, else the record shown). */
    public ListSelectedRowCollection getListSelectedData() {
        return source instanceof AbstractOperate ? ((AbstractOperate) source).getListSelectedData() : new ListSelectedRowCollection();
    }
}
