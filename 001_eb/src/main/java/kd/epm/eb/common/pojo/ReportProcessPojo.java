/*
 * Bundles a report process for transfer: its own id and type, the report or task id it belongs to,
 * a task list id, its status text, its template and its members. Members appear twice, as
 * MemberPojo objects and as sets of member numbers per dimension; the two are separate fields that
 * this class does not keep in step. All values are stored and returned by reference without
 * checks.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A report process (a report of a task or of its own): its template, members, status and type.
 */
public class ReportProcessPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long reportProcessIdLong;
    private String reportProcessTypeString;
    /**
     * A single id used for a report or for a task alike; the field alone does not say which.
     */
    private Long reportOrTaskIdLong;
    private Long taskListIdLong;
    private String statusString;
    private TemplatePojo templatePojo;
    private List<MemberPojo> memberPojoList;
    /**
     * A Set per dimension, so a member number added twice for one dimension is kept once.
     */
    private Map<String, Set<String>> dimensionAndMemberSetNumberMap;

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }

    public String getReportProcessTypeString() {
        return reportProcessTypeString;
    }

    public void setReportProcessTypeString(String reportProcessTypeString) {
        this.reportProcessTypeString = reportProcessTypeString;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }

    public Long getTaskListIdLong() {
        return taskListIdLong;
    }

    public void setTaskListIdLong(Long taskListIdLong) {
        this.taskListIdLong = taskListIdLong;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public TemplatePojo getTemplatePojo() {
        return templatePojo;
    }

    public void setTemplatePojo(TemplatePojo templatePojo) {
        this.templatePojo = templatePojo;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }

    public Map<String, Set<String>> getDimensionAndMemberSetNumberMap() {
        return dimensionAndMemberSetNumberMap;
    }

    public void setDimensionAndMemberSetNumberMap(Map<String, Set<String>> dimensionAndMemberSetNumberMap) {
        this.dimensionAndMemberSetNumberMap = dimensionAndMemberSetNumberMap;
    }
}
