/*
 * Records where a report was opened from. The fields are set only by the constructor and exposed
 * only through getters, so an instance does not change after creation.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportProcessQuote implements Serializable {

    private static final long serialVersionUID = 1L;

    private ProcessTypeEnum processTypeEnum;
    private Long reportOrTaskIdLong;
    private Long reportProcessId;
    private Long sourceId;
    private Long orgViewId;

    /**
     * @param reportOrTaskIdLong 报表方案或任务的 ID
     * @param sourceId           来源（方案分配）的 ID
     * @param orgViewId          组织视图 ID
     */
    public ReportProcessQuote(ProcessTypeEnum processTypeEnum, Long reportProcessId, Long reportOrTaskIdLong,
            Long sourceId, Long orgViewId) {
        // Argument order is processTypeEnum, reportProcessId, reportOrTaskIdLong, sourceId,
        // orgViewId. The two neighbouring Long ids accept each other's values without a compile
        // error, so callers must keep them in this order.
        this.processTypeEnum = processTypeEnum;
        this.reportProcessId = reportProcessId;
        this.reportOrTaskIdLong = reportOrTaskIdLong;
        this.sourceId = sourceId;
        this.orgViewId = orgViewId;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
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

    public Long getOrgViewId() {
        return orgViewId;
    }
}
