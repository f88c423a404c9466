package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

public class ApproveBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object billNo; // TYPE? UNKNOWN

    public Object getBillNo() {
        return billNo;
    }
}
