package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;

public class ExamineCheckReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long datasetId;
    private Long executorId;
    private Long templateId;
    private Long reportProcessId;
    private List<CheckRange> checkRangeList;
    private ExamineCheckResultEnum examineCheckResultEnum;
    private Object targetEvent; // TYPE? UNKNOWN
    private List<ExamineCheckResultForExamine> examineCheckResultForExamineList;
    private Long id;
    private Long examineAnnotationId;
    private List<String> examineNumberList;
    private String number;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public Object getTargetEvent() {
        return targetEvent;
    }

    public List<ExamineCheckResultForExamine> getExamineCheckResultForExamineList() {
        return examineCheckResultForExamineList;
    }

    public Long getId() {
        return id;
    }

    public Long getExamineAnnotationId() {
        return examineAnnotationId;
    }

    public List<String> getExamineNumberList() {
        return examineNumberList;
    }

    public String getNumber() {
        return number;
    }

    // TODO-MEMBERS: S method of(DynamicObject) | method addExamineCheckResultForExamine(ExamineCheckResultForExamine)
}
