package kd.epm.eb.common.approveBill;

import java.io.Serializable;

public class ApproveBillQuery implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: method getApproveBillInfos(ApproveBillSubMitDim,int,boolean) | method getSecondSubmitBills(Collection<ApproveBillInfo>) | S method getProcessOtherInfos(Set<Long>) | method getProcessStatus(long)
}
