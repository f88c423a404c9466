package kd.epm.eb.common.approveBill;

import java.io.Serializable;

public class ApproveBillCommon implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: S method getFormId(ApproveBillSubMitInfo) | S method log(String,Log) | S method getTempIds(Collection<ApproveBillRptTemp>) | S method addErrIntoResult(String,String,OperationResult) | S method getApproveBillIds(Collection<ApproveBillRptTemp>) | S method getOrgMember(ApproveBillSubMitInfo,<null>) | S method getAppId(ApproveBillSubMitInfo) | S method getRptIds(Collection<ApproveBillRptTemp>,Long)
}
