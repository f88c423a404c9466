/*
 * Models one entry of a report list as two parts: base info holding the template, task, process,
 * organization, version, data type and year ids behind a report, and other info holding its status
 * and submission details. Both parts are static nested classes, so they are built without an outer
 * instance and can travel on their own, as ExcelOpenReportParams does with the base info. Every
 * field is a plain mutable property; ids in the base info are primitive longs, so an unset id
 * reads 0 rather than null.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.Date;

/**
 * 报表列表
 */
public class ExcelReportList {

    /**
     * Null until set, so readers of getBaseInfo must handle an entry that carries no base info.
     */
    private ExcelReportBaseInfo baseInfo;

    /**
     * Also null until set; an entry may carry base info with no status or submission data.
     */
    private ExcelReportOtherInfo otherInfo;

    public ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public ExcelReportOtherInfo getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(ExcelReportOtherInfo otherInfo) {
        this.otherInfo = otherInfo;
    }

    /**
     * Holds the ids, numbers and names that pick out a report; an id often sits beside its number
     * or name, such as templateId with templateNumber and templateName, or orgId with orgNumber.
     */
    public static class ExcelReportBaseInfo {

        /**
         * The template type is kept three times, as a long id plus number and name strings, and
         * each is set on its own, so nothing here keeps the three in step.
         */
        private long templateType;

        private String templateTypeNumber;

        private String templateTypeName;

        /**
         * Primitive long, so 0 stands both for an unset parent and for a stored 0.
         */
        private long parentId;

        private String subTaskNumber;

        private long modelId;

        private long templateId;

        private String templateNumber;

        private String templateName;

        /**
         * processId and taskProcessId are separate fields with separate setters; setting one
         * leaves the other unchanged.
         */
        private long processId;

        private long taskProcessId;

        private long orgId;

        private String orgNumber;

        /**
         * The org view id and its number string are set independently, the same as orgId and
         * orgNumber.
         */
        private long orgViewId;

        private String orgViewNumber;

        /**
         * A free string beside the numeric ids; no set of allowed values is checked here.
         */
        private String processType;

        /**
         * Defaults to false; the isSave/setSave pair makes the bean property name save.
         */
        private boolean isSave = false;

        /** 报表类型 */
        private String reportType;

        /**
         * Primitive int that reads 0 until set; ExcelOpenReportParams keeps its own boxed Integer
         * dataUnit, so the two values can differ and that one may be null while this one is 0.
         */
        private int dataUnit;

        /**
         * versionId, dataTypeId and yearId default to 0 like every other long id in this class.
         */
        private long versionId;

        private long dataTypeId;

        private long yearId;

        public String getSubTaskNumber() {
            return subTaskNumber;
        }

        public void setSubTaskNumber(String subTaskNumber) {
            this.subTaskNumber = subTaskNumber;
        }

        public long getTemplateType() {
            return templateType;
        }

        public void setTemplateType(long templateType) {
            this.templateType = templateType;
        }

        public String getTemplateTypeNumber() {
            return templateTypeNumber;
        }

        public void setTemplateTypeNumber(String templateTypeNumber) {
            this.templateTypeNumber = templateTypeNumber;
        }

        public String getTemplateTypeName() {
            return templateTypeName;
        }

        public void setTemplateTypeName(String templateTypeName) {
            this.templateTypeName = templateTypeName;
        }

        public long getParentId() {
            return parentId;
        }

        public void setParentId(long parentId) {
            this.parentId = parentId;
        }

        public long getModelId() {
            return modelId;
        }

        public void setModelId(long modelId) {
            this.modelId = modelId;
        }

        public long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(long templateId) {
            this.templateId = templateId;
        }

        public String getTemplateNumber() {
            return templateNumber;
        }

        public void setTemplateNumber(String templateNumber) {
            this.templateNumber = templateNumber;
        }

        public String getTemplateName() {
            return templateName;
        }

        public void setTemplateName(String templateName) {
            this.templateName = templateName;
        }

        public long getProcessId() {
            return processId;
        }

        public void setProcessId(long processId) {
            this.processId = processId;
        }

        public long getTaskProcessId() {
            return taskProcessId;
        }

        public void setTaskProcessId(long taskProcessId) {
            this.taskProcessId = taskProcessId;
        }

        public long getOrgId() {
            return orgId;
        }

        public void setOrgId(long orgId) {
            this.orgId = orgId;
        }

        public String getOrgNumber() {
            return orgNumber;
        }

        public void setOrgNumber(String orgNumber) {
            this.orgNumber = orgNumber;
        }

        public long getOrgViewId() {
            return orgViewId;
        }

        public void setOrgViewId(long orgViewId) {
            this.orgViewId = orgViewId;
        }

        public String getOrgViewNumber() {
            return orgViewNumber;
        }

        public void setOrgViewNumber(String orgViewNumber) {
            this.orgViewNumber = orgViewNumber;
        }

        public String getProcessType() {
            return processType;
        }

        public void setProcessType(String processType) {
            this.processType = processType;
        }

        public boolean isSave() {
            return isSave;
        }

        public void setSave(boolean save) {
            isSave = save;
        }

        public String getReportType() {
            return reportType;
        }

        public void setReportType(String reportType) {
            this.reportType = reportType;
        }

        public int getDataUnit() {
            return dataUnit;
        }

        public void setDataUnit(int dataUnit) {
            this.dataUnit = dataUnit;
        }

        public long getVersionId() {
            return versionId;
        }

        public void setVersionId(long versionId) {
            this.versionId = versionId;
        }

        public long getDataTypeId() {
            return dataTypeId;
        }

        public void setDataTypeId(long dataTypeId) {
            this.dataTypeId = dataTypeId;
        }

        public long getYearId() {
            return yearId;
        }

        public void setYearId(long yearId) {
            this.yearId = yearId;
        }
    }

    /**
     * Holds the status and submission fields of a report; all are reference types except
     * submitOrgId, so unset values are null while that id reads 0.
     */
    public static class ExcelReportOtherInfo {

        /**
         * Plain string; no allowed status values are enforced here.
         */
        private String reportStatus;

        /**
         * The submitting org has an id, a number and a name, each stored by its own setter with no
         * check that they match.
         */
        private long submitOrgId;

        private String submitOrgNumber;

        private String submitOrgName;

        /**
         * The submitter is kept as a string, not as an id like the org.
         */
        private String submitor;

        /** 单据编号 */
        private String billNo;

        /** 提交时间 */
        private Date submitDate;

        public String getReportStatus() {
            return reportStatus;
        }

        public void setReportStatus(String reportStatus) {
            this.reportStatus = reportStatus;
        }

        public long getSubmitOrgId() {
            return submitOrgId;
        }

        public void setSubmitOrgId(long submitOrgId) {
            this.submitOrgId = submitOrgId;
        }

        public String getSubmitOrgNumber() {
            return submitOrgNumber;
        }

        public void setSubmitOrgNumber(String submitOrgNumber) {
            this.submitOrgNumber = submitOrgNumber;
        }

        public String getSubmitOrgName() {
            return submitOrgName;
        }

        public void setSubmitOrgName(String submitOrgName) {
            this.submitOrgName = submitOrgName;
        }

        public String getSubmitor() {
            return submitor;
        }

        public void setSubmitor(String submitor) {
            this.submitor = submitor;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        /**
         * Returns the same Date object that was stored, so a change made through the returned
         * reference also changes this record.
         */
        public Date getSubmitDate() {
            return submitDate;
        }

        /**
         * Stores the caller's Date reference as is, so later changes the caller makes to that Date
         * show up here.
         */
        public void setSubmitDate(Date submitDate) {
            this.submitDate = submitDate;
        }
    }
}
