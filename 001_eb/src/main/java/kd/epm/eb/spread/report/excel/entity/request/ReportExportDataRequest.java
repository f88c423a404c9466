/*
 * Carries the parameters of one report export as a mutable, serializable value. The full
 * constructor fills sixteen fields, from templateId to exportData. The display flags, the form id
 * and all export-by-organisation fields keep their defaults (false or null) until their setters
 * run. equals and hashCode both cover all twenty-nine fields, so a request can be a key of a hash
 * set or map, as long as none of its fields, nor the map or set it holds, changes while it is
 * stored there.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * One report to export to Excel: the template, entity (and its view), report process and task process of the
 * report, the page members it is exported with (dimension number to member), what is exported (data or template,
 * by organisation with an entity range and templates), how (data unit, empty rows and columns, member display,
 * page dimensions, split cells), the file and sheet names, and the period, version, data type, scheme and
 * dataset of an export by organisation. Two requests are equal when they export the same.
 */
public class ReportExportDataRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Boxed ids, null until set; equals compares them by value through Objects.equals, so two
     * distinct Long objects with the same id match.
     */
    private Long templateId;
    private Long entityId;
    private Long entityViewId;
    private Long reportProcessId;
    private Long processId;
    /**
     * An enum constant, so Objects.equals matches it by identity.
     */
    private ProcessTypeEnum processType;
    private Long modelId;
    /**
     * Boxed flags with three states: in equals, null is not equal to Boolean.FALSE, so a request
     * built with null here differs from one built with false.
     */
    private Boolean divideCell;
    private Boolean includePageDim;
    /**
     * Held by reference, not copied: the constructor and the setter store the caller's map, so
     * later changes to that map change this request, its equality and its hash code. Equality is
     * by entries: two distinct maps that each hold only Version to V1 make two requests equal when
     * the rest matches.
     */
    private Map<String, String> defaultDimMemberMap;
    /**
     * Null when unset; in equals, null and any number differ.
     */
    private Integer dataUnit;
    private String fileName;
    private String sheetName;
    private ReportExportTypeEnum exportTypeEnum;
    /**
     * Primitive flags default to false and count in equals and hashCode like the other fields.
     */
    private boolean openReport;
    private boolean exportData;
    /**
     * The full constructor does not take these display options, so a request built with it has all
     * five false until a setter is called.
     */
    private boolean showEmptyRow;
    private boolean showEmptyCol;
    private boolean showDimNumber;
    private boolean showDimName;
    private boolean showDimNameNumber;
    private String formId;
    /**
     * Export-by-organisation fields; neither constructor sets them, so each is null until its
     * setter runs.
     */
    private RangeEnum exportByOrgRange;
    /**
     * Stored by reference like the member map. Its contents count in equals and hashCode, and Set
     * equality ignores order, so ids {1, 2} and {2, 1} match.
     */
    private Set<Long> exportByOrgTemplateIdSet;
    private Long schemeId;
    private Long dataSetId;
    private Long periodId;
    private Long versionId;
    private Long dataTypeId;

    /**
     * Leaves every reference field null and every primitive flag false; the caller fills the
     * request through setters.
     */
    public ReportExportDataRequest() {
    }

    /**
     * Copies its sixteen arguments into the fields of the same names; the map is kept as given,
     * and the other thirteen fields keep their defaults.
     */
    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId, Long reportProcessId, Long processId, ProcessTypeEnum processType, Long modelId, Boolean divideCell, Boolean includePageDim, Map<String, String> defaultDimMemberMap, Integer dataUnit, String fileName, String sheetName, ReportExportTypeEnum exportTypeEnum, boolean openReport, boolean exportData) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.reportProcessId = reportProcessId;
        this.processId = processId;
        this.processType = processType;
        this.modelId = modelId;
        this.divideCell = divideCell;
        this.includePageDim = includePageDim;
        this.defaultDimMemberMap = defaultDimMemberMap;
        this.dataUnit = dataUnit;
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;
        this.openReport = openReport;
        this.exportData = exportData;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Boolean getDivideCell() {
        return divideCell;
    }

    public void setDivideCell(Boolean divideCell) {
        this.divideCell = divideCell;
    }

    public Boolean getIncludePageDim() {
        return includePageDim;
    }

    public void setIncludePageDim(Boolean includePageDim) {
        this.includePageDim = includePageDim;
    }

    /**
     * Returns the stored map itself, so editing it edits the request and its hash code.
     */
    public Map<String, String> getDefaultDimMemberMap() {
        return defaultDimMemberMap;
    }

    public void setDefaultDimMemberMap(Map<String, String> defaultDimMemberMap) {
        this.defaultDimMemberMap = defaultDimMemberMap;
    }

    public Integer getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(Integer dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public boolean isOpenReport() {
        return openReport;
    }

    public void setOpenReport(boolean openReport) {
        this.openReport = openReport;
    }

    public boolean isExportData() {
        return exportData;
    }

    public void setExportData(boolean exportData) {
        this.exportData = exportData;
    }

    public boolean isShowEmptyRow() {
        return showEmptyRow;
    }

    public void setShowEmptyRow(boolean showEmptyRow) {
        this.showEmptyRow = showEmptyRow;
    }

    public boolean isShowEmptyCol() {
        return showEmptyCol;
    }

    public void setShowEmptyCol(boolean showEmptyCol) {
        this.showEmptyCol = showEmptyCol;
    }

    public boolean isShowDimNumber() {
        return showDimNumber;
    }

    public void setShowDimNumber(boolean showDimNumber) {
        this.showDimNumber = showDimNumber;
    }

    public boolean isShowDimName() {
        return showDimName;
    }

    public void setShowDimName(boolean showDimName) {
        this.showDimName = showDimName;
    }

    public boolean isShowDimNameNumber() {
        return showDimNameNumber;
    }

    public void setShowDimNameNumber(boolean showDimNameNumber) {
        this.showDimNameNumber = showDimNameNumber;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public RangeEnum getExportByOrgRange() {
        return exportByOrgRange;
    }

    public void setExportByOrgRange(RangeEnum exportByOrgRange) {
        this.exportByOrgRange = exportByOrgRange;
    }

    /**
     * Returns the stored set itself; adding an id to it changes the request's hash code.
     */
    public Set<Long> getExportByOrgTemplateIdSet() {
        return exportByOrgTemplateIdSet;
    }

    public void setExportByOrgTemplateIdSet(Set<Long> exportByOrgTemplateIdSet) {
        this.exportByOrgTemplateIdSet = exportByOrgTemplateIdSet;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    /**
     * Two requests are equal only when all twenty-nine fields match. Reference fields go through
     * Objects.equals, which also counts two nulls as equal, and primitives are compared with ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rejects null and other types, and lets an instance of a subclass compare by
        // these same fields.
        if (!(o instanceof ReportExportDataRequest)) {
            return false;
        }
        ReportExportDataRequest other = (ReportExportDataRequest) o;
        return Objects.equals(templateId, other.templateId)
                && Objects.equals(entityId, other.entityId)
                && Objects.equals(entityViewId, other.entityViewId)
                && Objects.equals(reportProcessId, other.reportProcessId)
                && Objects.equals(processId, other.processId)
                && Objects.equals(processType, other.processType)
                && Objects.equals(modelId, other.modelId)
                && Objects.equals(divideCell, other.divideCell)
                && Objects.equals(includePageDim, other.includePageDim)
                && Objects.equals(defaultDimMemberMap, other.defaultDimMemberMap)
                && Objects.equals(dataUnit, other.dataUnit)
                && Objects.equals(fileName, other.fileName)
                && Objects.equals(sheetName, other.sheetName)
                && Objects.equals(exportTypeEnum, other.exportTypeEnum)
                && openReport == other.openReport
                && exportData == other.exportData
                && showEmptyRow == other.showEmptyRow
                && showEmptyCol == other.showEmptyCol
                && showDimNumber == other.showDimNumber
                && showDimName == other.showDimName
                && showDimNameNumber == other.showDimNameNumber
                && Objects.equals(formId, other.formId)
                && Objects.equals(exportByOrgRange, other.exportByOrgRange)
                && Objects.equals(exportByOrgTemplateIdSet, other.exportByOrgTemplateIdSet)
                && Objects.equals(schemeId, other.schemeId)
                && Objects.equals(dataSetId, other.dataSetId)
                && Objects.equals(periodId, other.periodId)
                && Objects.equals(versionId, other.versionId)
                && Objects.equals(dataTypeId, other.dataTypeId);
    }

    @Override
    public int hashCode() {
        // Hashes the same twenty-nine fields as equals, in declaration order, so equal requests
        // always get equal hash codes. Objects.hash boxes the boolean flags and hashes a null
        // field as 0.
        return Objects.hash(templateId, entityId, entityViewId, reportProcessId, processId, processType, modelId, divideCell, includePageDim, defaultDimMemberMap, dataUnit, fileName, sheetName, exportTypeEnum, openReport, exportData, showEmptyRow, showEmptyCol, showDimNumber, showDimName, showDimNameNumber, formId, exportByOrgRange, exportByOrgTemplateIdSet, schemeId, dataSetId, periodId, versionId, dataTypeId);
    }
}
