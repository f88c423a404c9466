package kd.epm.eb.common.reportprocess.service.impl;

import java.io.Serializable;

public class ReportProcessAggService implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object instance; // TYPE? UNKNOWN

    public Object getInstance() {
        return instance;
    }

    // TODO-MEMBERS: method createReportProcessBySchemeAssign(Long,Set<Long>) | method deleteReportProcess(List<BaseRptProcessRequest>,Long) | method checkRequestHasApproveBill(List<BaseRptProcessRequest>,Long) | method saveReportProcess(List<BaseRptProcessRequest>,Long) | method getReportProcessList(List<BaseRptProcessRequest>) | method getReportProcessListWithOtherMsg(List<BaseRptProcessRequest>) | method convertReportProcessListToCombinationMap(List<ReportProcess>)
}
