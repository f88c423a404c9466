/*
 * Holds a verification outcome as a success flag, a cancel flag that has no reader here, and a
 * message list. Both flags start false.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BillVerifyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private boolean cancel;
    /**
     * Never null: starts empty, and addResutInfo appends to the same list that getResultInfo
     * returns.
     */
    private final List<String> resultInfo = new ArrayList<>(4);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<String> getResultInfo() {
        return resultInfo;
    }

    public void addResutInfo(String info) {
        resultInfo.add(info);
    }
}
