/*
 * Runs batch commit, single-report commit, cancel-commit and list-only examine checks for task
 * reports on the budget task execution form. doExecute gathers the chosen reports, either from the
 * selected grid rows or from the page cache and the open template. It fills in each report's
 * status and approve-bill id, then wraps the reports in an ApproveBillSubMitInfo whose submit
 * dimensions come from the task list record. It then branches on key to cancel, examine only, or
 * check and confirm a commit. For the examine-check key, beforeExecute sets a page-cache flag that
 * doExecute reads, and afterExecute removes it.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * @Description 任务报表批量提交命令
 */
public class CommitCommandBGMTask extends BgTaskExecuteCommand {

    /**
     * Operation key fixed at construction; it decides both how reports are gathered and which
     * branch doExecute takes.
     */
    private String key;

    public CommitCommandBGMTask(String key) {
        this.key = key;
    }

    protected int getProcessType() {
        return ProcessTypeEnum.TASK.getIndex();
    }

    /**
     * Key that makes getRptTemps read the selected grid rows instead of the single open report.
     */
    protected String getCommitBTNName() {
        return "batch_commit";
    }

    protected String getFormEntity() {
        return "entryentity";
    }

    /**
     * Casts formPlugin to BgTaskExecutePlugin; this is used only when a single report is gathered
     * from the open template.
     */
    protected ITemplateModel getTemplateModel() {
        return ((BgTaskExecutePlugin) formPlugin).getReportProcessPlugin().getTemplateModel();
    }

    protected boolean isClosed() {
        // Reads the task id under "current_task"; when the task is closed it shows the error and
        // returns true so doExecute stops.
        if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(pageCache.get("current_task")))) {
            formView.showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。",
                    "CommitCommand_3",
                    "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    // 报表单据提交
    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {

        // 选中项
        Collection<ApproveBillRptTemp> rptTemps = getRptTemps(key, formView, formPlugin, pageCache);
        // Null means nothing was selected or the examine batch was too large; the user has already
        // been told.
        if (rptTemps == null || rptTemps.size() == 0)
            return;

        // 单据参数
        ApproveBillSubMitInfo bgmBill = getApproveBillParams(key, rptTemps);

        // The comparison ignores case; cancelling skips the closed-task check and both examine
        // checks.
        if (!"cancelcommit".equalsIgnoreCase(key)) {
            // 任务状态校验
            if (isClosed()) {
                return;
            }
            OperationResult result = new OperationResult();

            // 只做检查，不走提交逻辑
            if (isOnlyExamineCheck()) {
                // 批量执行检查
                checkExamineIsOk(ExamineExecTypeEnum.CheckInList, formPlugin, bgmBill);
            } else {

                //报表完整性校验
                if (new CommitCheck().checkCommitRptTempNotValiad(bgmBill, result)) {
                    // A true result means some report failed the completeness check, with the
                    // details collected in result.
                    CommitCommandUtil.showErrInfo(result, formView);
                } else {

                    //提交前执行提交检查,检查不通过直接return
                    if (checkExamineIsOk(ExamineExecTypeEnum.Commit, formPlugin, bgmBill)) {
                        // 显示提交确认框
                        CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, formView, "bgm_dimrangeselect", formPlugin);
                    }
                }
            }
        } else {
            getCommitCancelPlugin(formPlugin).cancelCommit(bgmBill);
        }
    }

    /**
     * Factory kept overridable so subclasses can supply another cancel handler.
     */
    protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin) {
        return new CommitCancel(formPlugin);
    }

    /**
     * Returns true when the batch examine check passes; doExecute relies on this to decide whether
     * to continue.
     */
    protected boolean checkExamineIsOk(ExamineExecTypeEnum execTypeEnum, IBgTaskExecutePlugin formPlugin, ApproveBillSubMitInfo bgmBill) {
        return new CommitExaminCheck().batchCheckExamine(execTypeEnum, bgmBill, formView, formPlugin);
    }
    // 报表单据参数
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();
        bgmBill.setBtnKey(key);
        bgmBill.setRptProcessType(getProcessType());

        // 选中项
        bgmBill.setRptTemps(rptTemps);

        // 提交维度
        ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
        // The dims object is attached before it is filled, because getPeiodVersionDataTypeInfo
        // writes through bgmBill.getSubmitDims().
        bgmBill.setSubmitDims(submitDims);
        submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
        submitDims.setModelId(formPlugin.getModelId());
        submitDims.setOrgId(IDUtils.toLong(pageCache.get("current_org")));
        getPeiodVersionDataTypeInfo(bgmBill);
        // Resolves to 0 when no task list id is cached or no task list row is found.
        submitDims.setViewId(getOrgViewId());
        submitDims.setCommitType("1");
        return bgmBill;
    }

    /**
     * 获取组织视图
     */
    private Long getOrgViewId() {
        // Reads the task list id only from the page cache, unlike getPeiodVersionDataTypeInfo,
        // which also falls back to the show parameter.
        String tasklist = pageCache.get("current_taskp");
        if (StringUtils.isNotEmpty(tasklist)) {
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(tasklist));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_tasklist", "orgview", qFilter.toArray());
            if (dynamicObject != null) {
                return CommitCommandUtil.changeViewId(dynamicObject.getLong("orgview"));
            }
        }
        return 0L;
    }

    /**
     * 查询报表的周期、版本、数据类型
     */
    protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
        // Tries the page cache first and uses the form's custom parameter when the cached id is
        // null.
        Long taskListId = IDUtils.toLong(pageCache.get("current_taskp"));
        if (IDUtils.isNull(taskListId)) {
            taskListId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("current_taskp"));
        }
        // queryOne is not checked for null here, so a task list id missing from both the page cache
        // and the show parameters fails when the fields are read below.
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist",
                "year.id yearid,datatype.id datatypeid,version.id versionid , "
                        + "year.number yearnumber, datatype.number datatypenumber, version.number versionnumber,"
                        + "bizmodel.id bizmodelid ",
                new QFilter[]{new QFilter("id", "=", taskListId)});
        // Ids and numbers for data type, version and year period all come from the single task
        // list row queried above.
        bgmBill.getSubmitDims().setDataTypeId(taskList.getLong("datatypeid"));
        bgmBill.getSubmitDims().setVersionId(taskList.getLong("versionid"));
        bgmBill.getSubmitDims().setYearPeriodId(taskList.getLong("yearid"));
        bgmBill.getSubmitDims().setBizModelId(taskList.getLong("bizmodelid"));
        bgmBill.getSubmitDims().setDataTypeNumber(taskList.getString("datatypenumber"));
        bgmBill.getSubmitDims().setVersionNumber(taskList.getString("versionnumber"));
        bgmBill.getSubmitDims().setYearPeriodNumber(taskList.getString("yearnumber"));
    }

    //初始化选中的报表信息
    private Collection<ApproveBillRptTemp> getRptTemps(String key, IFormView formView,
                                                       IFormPlugin formPlugin, IPageCache pageCache) {
        Collection<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);
        // Examine-check and batch-commit keys read the grid selection; any other key, such as
        // cancelcommit, uses the currently open report.
        if ("examinecheck_inlist".equals(key)) {// 列表批量校验
            rptTemps = getBGMSelectedTempRPTFromViewBatch(formView);
            // 批量数量限制
            if (rptTemps != null && rptTemps.size() > 50) {
                formView.showTipNotification(ResManager.loadResFormat("性能考虑，批量勾稽检查每批次不能超过50条表记录，当前%1条，请缩小选择范围。",
                        "CommitCommand_13",
                        "epm-eb-formplugin",
                        rptTemps.size()));
                return null;
            }
        } else if (getCommitBTNName().equalsIgnoreCase(key)) {// 提交
            rptTemps = getBGMSelectedTempRPTFromViewBatch(formView);
        } else {
            rptTemps = getBGMSelectedTempRPTFromViewSingle(pageCache);
        }
        // Runs on every path and overwrites the status and approve-bill id that batchGetTempInfo
        // read from the grid.
        updateRptInfos(rptTemps);
        return rptTemps;
    }

    private void updateRptInfos(Collection<ApproveBillRptTemp> rptTemps) {
        if (rptTemps == null || rptTemps.size() == 0)
            return;
        Set<Long> rptIds = new HashSet<>(rptTemps.size());
        rptTemps.forEach(e -> rptIds.add(e.getRptId()));
        // Each value is read as "status!billId". For example, "X!123" gives status X and bill 123,
        // while "X!" splits with limit -1 into an empty bill part and gives 0.
        Map<Long, String> processOtherInfos = new ApproveBillQuery().getProcessOtherInfos(rptIds);
        // With no process info at all, the reports keep whatever status and bill id they already
        // had.
        if (processOtherInfos == null || processOtherInfos.size() == 0)
            return;
        String processOtherInfo;
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            // A report missing from the map gets UNSTARTED and an approve-bill id of 0.
            processOtherInfo = processOtherInfos.get(rptTemp.getRptId());
            String bill = StringUtils.isEmpty(processOtherInfo) ? "0"
                    : StringUtils.isEmpty(processOtherInfo.split("!", -1)[1]) ? "0" : processOtherInfo.split("!", -1)[1];
            rptTemp.setStatus(StringUtils.isEmpty(processOtherInfo) ? BgTaskStateEnum.UNSTARTED.getNumber()
                    : processOtherInfo.split("!")[0]);
            rptTemp.setApproveBillId(IDUtils.toLong(bill));
        }
    }

    // 列表获取所选行报表信息
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        // 获取列表上选中的表
        EntryGrid reportLs = (EntryGrid) formView.getControl(getFormEntity());
        // With no rows selected, the user sees a tip and null is returned so the command stops.
        int[] selectRows = reportLs.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            formView.showTipNotification(ResManager.loadKDString("请选择报表", "CommitCommandCommon_1", "epm-eb-formplugin"));
            return null;
        }

        Collection<ApproveBillRptTemp> returns = new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            // If any row lacks a report process, batchGetTempInfo throws and the whole batch is
            // abandoned.
            ApproveBillRptTemp rptTemp = batchGetTempInfo(selectRows[i], formView);
            returns.add(rptTemp);
        }
        return returns;
    }

    //获取表、任务参数信息
    protected void setOtherParamFromViewSingle(ApproveBillRptTemp rptTemp) {
        // The report id and org id come from the page cache keys "current_report_id" and
        // "current_org".
        rptTemp.setRptId(IDUtils.toLong(formView.getPageCache().get("current_report_id")));
        rptTemp.setOrgId(IDUtils.toLong(formView.getPageCache().get("current_org")));
    }

    //表单获取当前报表信息
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>();
        ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
        ITemplateModel templateModel = getTemplateModel();
        // Template id, name and type are taken from the template model open in the report form.
        rptTemp.setTempId(templateModel.getTemplateBaseInfo().getId());
        rptTemp.setTempName(templateModel.getTemplateBaseInfo().getName());
        rptTemp.setRptType(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));

        Long taskId = IDUtils.toLong(formView.getPageCache().get("current_taskp"));
        if (IDUtils.isNull(taskId)) {
            taskId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("current_taskp"));
        }
        rptTemp.setTaskListId(taskId);

        // The sub-task id is set only when the cache holds a non-null id; otherwise the object
        // keeps its default.
        Long subTaskId = IDUtils.toLong(formView.getPageCache().get("subtaskid"));
        if (IDUtils.isNotNull(subTaskId)) {
            rptTemp.setSubTaskId(subTaskId);
        }
        setOtherParamFromViewSingle(rptTemp);
        returns.add(rptTemp);
        return returns;
    }


    protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
        ApproveBillRptTemp returns = new ApproveBillRptTemp();
        // Values are read by entry name and row index from the form model; the report process sits
        // on the entry row object.
        DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity(getFormEntity(), row);
        returns.setTempId(IDUtils.toLong(formView.getModel().getValue("ls_reportid", row).toString()));
        returns.setTempName(formView.getModel().getValue("ls_reportname", row).toString());

        DynamicObject process = entryRowEntity.getDynamicObject("reportprocess");
        // A row without a report instance cannot be committed, so a business exception is thrown.
        if (process == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在", "ExportCommand_22", "epm-eb-formplugin"));
        }

        returns.setRptId(process.getLong("id"));
        returns.setRptType(formView.getModel().getValue("ls_reporttype", row).toString());
        // Every row gets the same task list id from the page cache, while org and sub-task ids
        // come from the row itself.
        returns.setTaskListId(IDUtils.toLong(formView.getPageCache().get("current_taskp")));
        returns.setOrgId(IDUtils.toLong(formView.getModel().getValue("ls_orgid", row).toString()));
        // An empty task state in the grid is treated as UNSTARTED.
        returns.setStatus(StringUtils.isEmpty(formView.getModel().getValue("ls_taskstate", row).toString()) ? BgTaskStateEnum.UNSTARTED.getNumber()
                : formView.getModel().getValue("ls_taskstate", row).toString());
        // The approve-bill id falls back to 0 when the process has no linked approve bill.
        returns.setApproveBillId(process.getDynamicObject("approvebill") == null ? 0L
                : process.getDynamicObject("approvebill").getLong("id"));
        returns.setSubTaskId(IDUtils.toLong(formView.getModel().getValue("ls_taskid", row).toString()));
        return returns;
    }

    @Override
    public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
        super.beforeExecute(formPlugin);

        if ("examinecheck_inlist".equals(key)) {
            // The flag is set before doExecute so that isOnlyExamineCheck sends the run to the
            // list examine check.
            pageCache.put("isOnlyExamineCheck", "1");
        }
    }

    @Override
    public void afterExecute(IBgTaskExecutePlugin formPlugin) {
        super.afterExecute(formPlugin);

        if ("examinecheck_inlist".equals(key)) {
            // Removing the flag stops later commands that use the same page cache from being
            // treated as examine-only.
            pageCache.remove("isOnlyExamineCheck");
        }
    }

    private boolean isOnlyExamineCheck() {
        // Only the exact value "1" counts; a missing key yields false.
        return "1".equals(pageCache.get("isOnlyExamineCheck"));
    }
}
