// Stand-in for the host platform: the bill form opened from a list closed: its close callback and the data it returned.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;

public class BillClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final CloseCallBack closeCallBack;
    private final Object returnData;

    public BillClosedCallBackEvent(Object source, CloseCallBack closeCallBack, Object returnData) {
        super(source);
        this.closeCallBack = closeCallBack;
        this.returnData = returnData;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getReturnData() {
        return returnData;
    }
}
