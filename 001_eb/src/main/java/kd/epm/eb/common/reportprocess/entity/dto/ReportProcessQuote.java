package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

public class ReportProcessQuote implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object processTypeEnum; // TYPE? UNKNOWN
    private Long reportOrTaskIdLong;
    private Long reportProcessId;
    private Long sourceId;

    public Object getProcessTypeEnum() {
        return processTypeEnum;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public Long getSourceId() {
        return sourceId;
    }
}
