/*
 * Check ranges for one report, linked by id to a report process, a dataset and a template. Each
 * CheckRange in the list carries its own sequence number and per-dimension members.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.List;

public class ReportCheckRange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setCheckRangeList is called, and the caller's list itself is stored.
     */
    private List<CheckRange> checkRangeList;
    private Long reportProcessId;
    private Long datasetId;
    private Long templateId;

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }
}
