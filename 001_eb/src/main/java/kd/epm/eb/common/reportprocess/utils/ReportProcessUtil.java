package kd.epm.eb.common.reportprocess.utils;

import java.io.Serializable;

public class ReportProcessUtil implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: S method checkReportProcessStatus(Long) | S method getReportProcessId(Long,Long,String,Long,Long,Long,Long) | S method checkVimReportProcessStatus(Long,Long,String,Long,Long,Long,Long) | S method getReportProcessStatus(Long,QFilter,boolean) | S method getDimensionIdByReportProcess(Long)
}
