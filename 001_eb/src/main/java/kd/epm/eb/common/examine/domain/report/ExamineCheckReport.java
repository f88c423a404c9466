/*
 * Summarises one examine check: header ids, the trigger event, the checked ranges, a result per
 * examine and an overall result. It is filled in one of two ways. addExamineCheckResultForExamine
 * builds it up and folds each examine's result into the overall one. The static method of restores
 * it from a stored report record, parsing JSON text into ranges and per-examine details, and keeps
 * the stored overall result instead of recomputing it.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.utils.base.JsonUtils;

public class ExamineCheckReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long datasetId;
    private Long executorId;
    private Long templateId;
    private Long reportProcessId;
    private List<CheckRange> checkRangeList;
    private ExamineCheckResultEnum examineCheckResultEnum;
    private TriggerEventEnum targetEvent;
    /**
     * This list and examineNumberList start empty and have no setter, so their getters never
     * return null and give the live list.
     */
    private List<ExamineCheckResultForExamine> examineCheckResultForExamineList = new ArrayList<>(8);
    private Long id;
    private Long examineAnnotationId;
    private List<String> examineNumberList = new ArrayList<>(8);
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

    public TriggerEventEnum getTargetEvent() {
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

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    /**
     * 加入一个稽核的结果：记下稽核编码，总结果取各稽核中最差的（尚无稽核结果时即取该稽核的结果）。
     */
    public void addExamineCheckResultForExamine(ExamineCheckResultForExamine resultForExamine) {
        examineCheckResultForExamineList.add(resultForExamine);
        // Each number is kept once, in first-seen order, and a null number is skipped.
        if (resultForExamine.getExamineNumber() != null && !examineNumberList.contains(resultForExamine.getExamineNumber())) {
            examineNumberList.add(resultForExamine.getExamineNumber());
        }
        ExamineCheckResultEnum result = resultForExamine.getExamineCheckResultEnum();
        // The first result is taken as is, even NoExamine. A later examine always replaces
        // NoExamine, and otherwise it replaces the current result only when worse(current, result)
        // holds.
        if (examineCheckResultEnum == null || examineCheckResultEnum == ExamineCheckResultEnum.NoExamine
                || ExamineCheckResultEnum.worse(examineCheckResultEnum, result)) {
            examineCheckResultEnum = result;
        }
    }

    /**
     * 由审核报告（eb_examine_report）的一条记录还原：表头、检查范围（JSON）及各稽核的结果（分录的 otherinfo JSON）。
     */
    public static ExamineCheckReport of(DynamicObject report) {
        ExamineCheckReport checkReport = new ExamineCheckReport();
        checkReport.id = report.getLong("id");
        checkReport.number = report.getString("number");
        // getId accepts either a referenced record or a raw id value for each of these fields.
        checkReport.modelId = getId(report, "model");
        checkReport.datasetId = getId(report, "dataset");
        checkReport.templateId = getId(report, "template");
        checkReport.reportProcessId = getId(report, "reportprocess");
        checkReport.executorId = getId(report, "creater");
        checkReport.examineAnnotationId = getId(report, "examine_annotation");
        // A blank checkresult gives null, and the entries read below never change this value.
        checkReport.examineCheckResultEnum = resultOf(report.getString("checkresult"));
        String executeType = report.getString("executetype");
        // The first event whose number equals executetype is taken. If none matches, targetEvent
        // stays null.
        for (TriggerEventEnum event : TriggerEventEnum.values()) {
            if (event.getNumber().equals(executeType)) {
                checkReport.targetEvent = event;
                break;
            }
        }
        String checkRange = report.getString("checkrange");
        // A missing or empty checkrange leaves checkRangeList null rather than an empty list. The
        // TypeReference keeps the CheckRange element type for the JSON read.
        if (checkRange != null && !checkRange.isEmpty()) {
            checkReport.checkRangeList = JsonUtils.readValue(checkRange, new TypeReference<List<CheckRange>>() {
            });
        }
        DynamicObjectCollection entries = report.getDynamicObjectCollection("checkreportforexamine");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                ExamineCheckResultForExamine resultForExamine = new ExamineCheckResultForExamine();
                resultForExamine.setExamineId(getId(entry, "examine"));
                resultForExamine.setExamineCheckResultEnum(resultOf(entry.getString("checkresutdetail")));
                String otherInfoJson = entry.getString("otherinfo");
                // Without otherinfo, only the id and the result are set, so the examine number
                // stays null and is not collected.
                if (otherInfoJson != null && !otherInfoJson.isEmpty()) {
                    ExamineReportOtherInfo otherInfo = JsonUtils.readValue(otherInfoJson, ExamineReportOtherInfo.class);
                    resultForExamine.setExamineDto(otherInfo.getExamineDto());
                    if (otherInfo.getExamineDto() != null) {
                        resultForExamine.setExamineNumber(otherInfo.getExamineDto().getNumber());
                    }
                    resultForExamine.setSameMembers(otherInfo.getSameMembers());
                    resultForExamine.setDiffDimensions(otherInfo.getDiffDimensions());
                    resultForExamine.setMemberKeyUsedDimMap(otherInfo.getMemberKeyUsedDimMap());
                    resultForExamine.setExamineCheckResultItemList(otherInfo.getExamineCheckResultItemList());
                }
                // Entries are added directly rather than through addExamineCheckResultForExamine,
                // so the overall result stays the stored one and numbers are not deduplicated.
                checkReport.examineCheckResultForExamineList.add(resultForExamine);
                if (resultForExamine.getExamineNumber() != null) {
                    checkReport.examineNumberList.add(resultForExamine.getExamineNumber());
                }
            }
        }
        return checkReport;
    }

    /**
     * Trims the index string and parses it to an int, then returns the constant whose getIndex
     * equals it. Null, blank or unmatched input gives null, and non-numeric text throws
     * NumberFormatException. For example, " 2 " returns the constant whose index is 2.
     */
    private static ExamineCheckResultEnum resultOf(String index) {
        if (index == null || index.trim().isEmpty()) {
            return null;
        }
        int value = Integer.parseInt(index.trim());
        for (ExamineCheckResultEnum result : ExamineCheckResultEnum.values()) {
            if (result.getIndex() == value) {
                return result;
            }
        }
        return null;
    }

    /**
     * A referenced DynamicObject gives its id, and null gives null. Any other value is parsed from
     * its toString, so both a Long and a numeric string work, and non-numeric text throws
     * NumberFormatException.
     */
    private static Long getId(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
