package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

public class ApproveBillSubMitInfoEB implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object submitDims; // TYPE? UNKNOWN

    public Object getSubmitDims() {
        return submitDims;
    }
}
