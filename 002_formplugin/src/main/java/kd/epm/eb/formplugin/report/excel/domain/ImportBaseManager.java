/*
 * Holds the limits and the running context for importing report workbooks: caps on files, sheets
 * and cells, the model, scheme and process identifiers, and the template, entity, period, data
 * type and version being handled. It also keeps counters for the current workbook and for the
 * sheet position across all workbooks. Callers fill and advance this state through the setters as
 * the import moves from file to file and sheet to sheet. An ImportErrorManager is created with
 * each instance, so errors from the whole run go to one collector unless it is replaced. The model
 * cache helper is looked up lazily by model id, and progress is derived from the sheet counters.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

public class ImportBaseManager {

    /**
     * Default import limits of one file, 300 sheets and 3,000,000 cells. This class only stores
     * them and checks none of them, so they take effect only where callers read them through the
     * getters, and the setters can override them.
     */
    private int maxFileCount = 1;

    private int maxSheetCount = 300;

    private int maxCellCount = 3000000;

    private BgmReportImportDataTask bgmReportImportDataTask;

    /**
     * Created eagerly with the manager, so each instance starts with an empty error collector.
     * Replacing it through the setter means this manager no longer sees the errors gathered in the
     * previous collector.
     */
    private ImportErrorManager importErrorManager = new ImportErrorManager();

    private ReportImportTypeEnum importTypeEnum;

    /**
     * Zero-based position of the workbook being processed. The ImportErrorManager methods take a
     * workbook index of this kind to group sheet and cell errors per workbook.
     */
    private int currentWorkBookIndex = 0;

    private Long modelId;

    private Long schemeId;

    private Long schemeBizRange;

    /**
     * Left null until first read; see getModelCacheHelper.
     */
    private IModelCacheHelper modelCacheHelper;

    private Long currentEntityViewId;

    private IFormView formView;

    private String currentTemplateNumber;

    private Long currentReportProcessId;

    private String processType;

    private Long taskProcessId;

    private Long currentEntityId;

    private Long currentPeriodId;

    private Long currentDataTypeId;

    private Long currentVersionId;

    /**
     * Boxed but starts at 0, so it is null only if a caller explicitly sets null.
     */
    private Integer importFileCount = 0;

    private int totalSheetCount = 0;

    /**
     * Zero-based index of the sheet being processed, counted across all workbooks. This class
     * never resets it per workbook, and getImportProgress reads it together with totalSheetCount.
     */
    private int globalSheetIndex = 0;

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public int getMaxSheetCount() {
        return maxSheetCount;
    }

    public void setMaxSheetCount(int maxSheetCount) {
        this.maxSheetCount = maxSheetCount;
    }

    public int getMaxCellCount() {
        return maxCellCount;
    }

    public void setMaxCellCount(int maxCellCount) {
        this.maxCellCount = maxCellCount;
    }

    public int getGlobalSheetIndex() {
        return globalSheetIndex;
    }

    public void setGlobalSheetIndex(int globalSheetIndex) {
        this.globalSheetIndex = globalSheetIndex;
    }

    public int getTotalSheetCount() {
        return totalSheetCount;
    }

    public void setTotalSheetCount(int totalSheetCount) {
        this.totalSheetCount = totalSheetCount;
    }

    public Integer getImportFileCount() {
        return importFileCount;
    }

    public void setImportFileCount(Integer importFileCount) {
        this.importFileCount = importFileCount;
    }

    public BgmReportImportDataTask getBgmReportImportDataTask() {
        return bgmReportImportDataTask;
    }

    public void setBgmReportImportDataTask(BgmReportImportDataTask bgmReportImportDataTask) {
        this.bgmReportImportDataTask = bgmReportImportDataTask;
    }

    public Long getSchemeBizRange() {
        return schemeBizRange;
    }

    public void setSchemeBizRange(Long schemeBizRange) {
        this.schemeBizRange = schemeBizRange;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Long getCurrentEntityId() {
        return currentEntityId;
    }

    public void setCurrentEntityId(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public Long getCurrentDataTypeId() {
        return currentDataTypeId;
    }

    public void setCurrentDataTypeId(Long currentDataTypeId) {
        this.currentDataTypeId = currentDataTypeId;
    }

    public Long getCurrentVersionId() {
        return currentVersionId;
    }

    public void setCurrentVersionId(Long currentVersionId) {
        this.currentVersionId = currentVersionId;
    }

    public Long getCurrentEntityViewId() {
        return currentEntityViewId;
    }

    public void setCurrentEntityViewId(Long currentEntityViewId) {
        this.currentEntityViewId = currentEntityViewId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public ReportImportTypeEnum getImportTypeEnum() {
        return importTypeEnum;
    }

    public void setImportTypeEnum(ReportImportTypeEnum importTypeEnum) {
        this.importTypeEnum = importTypeEnum;
    }

    public ImportErrorManager getImportErrorManager() {
        return importErrorManager;
    }

    public void setImportErrorManager(ImportErrorManager importErrorManager) {
        this.importErrorManager = importErrorManager;
    }

    public int getCurrentWorkBookIndex() {
        return currentWorkBookIndex;
    }

    public void setCurrentWorkBookIndex(int currentWorkBookIndex) {
        this.currentWorkBookIndex = currentWorkBookIndex;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * Creates the helper on first use from ModelCacheContext using modelId, so modelId must be set
     * before the first call. Once cached, a later setModelId does not refresh it unless
     * setModelCacheHelper is also called.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (this.modelCacheHelper == null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        }
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public String getCurrentTemplateNumber() {
        return currentTemplateNumber;
    }

    public void setCurrentTemplateNumber(String currentTemplateNumber) {
        this.currentTemplateNumber = currentTemplateNumber;
    }

    public Long getCurrentReportProcessId() {
        return currentReportProcessId;
    }

    public void setCurrentReportProcessId(Long currentReportProcessId) {
        this.currentReportProcessId = currentReportProcessId;
    }

    //计算当前进度 = 已处理的工作表数占工作表总数的百分比
    public int getImportProgress() {
        // globalSheetIndex is zero-based, so +1 counts the current sheet as done, and the 1.0
        // factor forces floating division before the result is truncated. For example, index 4 of
        // 10 sheets gives 5 / 10 * 100 = 50, and the last sheet (index 9) gives 100.
        // totalSheetCount must be set above zero before calling.
        return (int) (1.0 * (globalSheetIndex + 1) / totalSheetCount * 100);
    }

}
