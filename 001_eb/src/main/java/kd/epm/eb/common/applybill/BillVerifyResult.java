package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.List;

public class BillVerifyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private boolean cancel;
    private List<Object> resultInfo; // TYPE? UNKNOWN

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<Object> getResultInfo() {
        return resultInfo;
    }

    // TODO-MEMBERS: method addResutInfo(String)
}
