package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * List plugin for the task tree and the entryentity grid. It rewrites search filters, limits F7
 * choices to cached id sets, runs report import and export as background jobs, and switches to the
 * examine report list.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener,
                                   EBPermission,
                                   BgTaskExecuteConstant,
                                   HyperLinkClickListener, IBgTaskExecutePlugin,EbMembPerm, IRptMutexSupport,
                                   EntryGridBindDataListener, FilterContainerInitListener, MainPage {


    /**
     * 过滤搜索面板的查询功能
     */
    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // Filters are removed through the iterator, and their replacements are kept aside and
        // appended after the loop. Adding to qFilters while iterating would break the iterator.
        Iterator<QFilter> iterator = qFilters.iterator();

        QFilter transStateFilter = null;
        List<QFilter> templateFilter = new ArrayList<>(10);
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            // A state filter is swapped for an in-filter on ls_taskstate. If several arrive, only
            // the last one is kept.
            if ("state".equals(next.getProperty())) {
                String value = String.valueOf(next.getValue());
                transStateFilter = transStateFilter(value);
                iterator.remove();
            }

            // A template filter with nested filters is rebuilt from its property, operator and
            // de-duplicated values, so the nested filters are dropped.
            if ("template".equals(next.getProperty())
                && CollectionUtils.isNotEmpty(next.getNests(false))) {
                Object[] values = QFilterUtil.getWithoutDuplicateInValues(next.getValue());

                QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), values);
                iterator.remove();

                templateFilter.add(qFilter);
            }
        }

        if (transStateFilter != null) {
            qFilters.add(transStateFilter);
        }

        if (CollectionUtils.isNotEmpty(templateFilter)) {
            qFilters.addAll(templateFilter);
        }


        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        // The fast filters are cached as Base64. An empty string stands for no fast filter, so
        // readers must check for it before deserializing.
        if (CollectionUtils.isNotEmpty(fastQFilters)) {

            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                getPageCache().put("fastFilters", "");
            }
        } else {
            getPageCache().put("fastFilters", "");
        }

        // The remaining filters are cached the same way, with an empty string when none are left.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            getPageCache().put("qFilters", "");
        }

        // The search takes effect by clicking the focused tree node again. searchClick is cached
        // before each click is issued.
        TreeView control = this.getControl("tasktree");
        Map<String, Object> focusNode = control.getTreeState().getFocusNode();
        if (focusNode == null) {
            // With no focused node, the first child of the cached root is focused and then
            // clicked. With no cached root or no children, the filters are cached but nothing is
            // clicked.
            TreeNode cacheLeftRoot = getCacheLeftRoot();
            if (cacheLeftRoot != null) {
                List<TreeNode> children = cacheLeftRoot.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    this.treeNodeClick(cacheLeftRoot, control, (TreeNode) cacheLeftRoot.getChildren().get(0));
                    focusNode = control.getTreeState().getFocusNode();
                    String parentId = (String) focusNode.get("parentId");
                    String id = (String) focusNode.get("id");

                    getPageCache().put("searchClick", "true");
                    control.treeNodeClick(parentId,id);
                }
            }
        }else {
            String parentId = (String) focusNode.get("parentId");
            String id = (String) focusNode.get("id");

            getPageCache().put("searchClick", "true");
            control.treeNodeClick(parentId,id);
        }
    }

    /**
     * 转换传过来的过滤过滤列表
     */
    private QFilter transStateFilter(String value) {
        // The value arrives as the text of a list, so "[A, B]" becomes the trimmed strings A and
        // B. "[]" yields a single empty string, and the values stay strings.
        value = value.replace("[", "");
        value = value.replace("]", "");
        String[] split = value.split(",");
        List<String> strings = new ArrayList<>(10);
        for (String s : split) {
            strings.add(s.trim());
        }
        QFilter qFilter = new QFilter("ls_taskstate", "in", strings);
        return qFilter;
    }

    /**
     * 转换快速过滤的条件
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        // Each fast filter value has the form "prop1,prop2#term1\bterm2", where \b is the
        // backspace character. Every property is paired with every term as a like filter, so
        // "number,name#ab\bcd" gives four filters.
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            // An empty value, or one that does not split into exactly two parts on '#', still adds
            // an empty inner list. The result therefore always holds one list per input filter.
            // "name#" also splits into one part, because split drops trailing empty strings.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(valueStr)) {
                String[] split = valueStr.split("#");
                if (split.length == 2) {
                    String property = split[0];
                    String value = split[1];
                    if (property.contains(",")) {
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            if (value.contains("\b")) {
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, "like", string);
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, "like", value);
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, "like", value);
                            filters.add(qFilter);
                        }
                    }
                }
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    /**
     * 方案搜索面板中，基础资料的过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        setSchemeSearchFilter(fieldName, args);
    }

    /**
     * 设置过滤面板搜索的基础资料过滤面板的基础资料
     */
    private void setSchemeSearchFilter(String fieldName, BeforeFilterF7SelectEvent args) {
        List<QFilter> filters = new ArrayList<>(10);

        String cacheKey = "";
        switch (fieldName) {
            case "template.name":
                cacheKey = "templateIdSetFilter";
                break;
            case "task.name":
                cacheKey = "taskIdSetFilter";
                break;
            case "org.name":
                cacheKey = "entityIdSetFilter";
                break;
            case "assigner.name":
                cacheKey = "assignerIdSetFilter";
                break;
            default:
                break;
        }

        // For any other field, or when the cache holds nothing, an empty filter list is still set
        // on the event.
        if (StringUtils.isNotEmpty(cacheKey)) {
            String cacheStr = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(cacheStr)) {
                // The cache entry must hold a serialized Set<Long> of ids, and the F7 list is then
                // limited to those ids.
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }


    private boolean isReadonly() {
        // The page is read-only only when the cache holds exactly "1".
        return "1".equals(getPageCache().get("isreadonly"));
    }

    /**
     * 导入数据弹窗关闭回调
     * @param event
     */
    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        //成功，回显信息taskinfo里面有该任务的id，errorfileid
        // 失败：回显错误信息errormessage,errorfileid
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            // taskinfo is a JSON string whose data entry is itself a JSON string, so both layers
            // are parsed here.
            Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null) {
                Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                // When data carries status, the view closes with no notification and the tree is
                // not refreshed.
                if (data.containsKey("status")) {
                    //暂时监测不到任务状态
                    getView().close();
                    return;
                }
                // success is read as a primitive boolean, so it must be present once status is
                // absent.
                boolean success = (boolean) data.get("success");
                if (success) {
                	getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                            "ReportPreparationListPlugin_excel_01",
                            "epm-eb-formplugin"));
                } else {
                    String errorMessage = (String) data.get("errorMessage");
                    String errorFileId = (String) data.get("errorFileId");
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
                        if (dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                            ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "epm_model",
                                    ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                            ((IClientViewProxy) getView().getService(IClientViewProxy.class))
                                    .addAction("download",
                                            dynamicObject.getString("url"));

                            // Each download queued here increments downloadcount on the file
                            // record before the record is saved.
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            // The error text is cut to its first 2000 characters before saving, so
                            // a 2500-character message keeps characters 0 to 1999.
                            dynamicObject.set("errormsg", errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }

                    }
                    getView().showErrorNotification(org.apache.commons.lang3.StringUtils.isEmpty(errorMessage) ?
                            ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1",
                            "epm-eb-formplugin") : errorMessage);
                }
                // The current tree node is clicked again after both success and failure, so the
                // list reflects the import.
                this.fireCurrTreeNodeClick();
            }
        }
    }

    private void handleImportCloseCallBack(ClosedCallBackEvent event){

        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            // Both fileUrl and customParams must be present, otherwise no import job is
            // dispatched.
            if(returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")) {

                JobFormInfo jobFormInfo = getJobFormInfo(returnMap);
                // The job's result comes back through importDataCloseCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo,this.getView());
            }
        }
    }

    @NotNull
    private JobFormInfo getJobFormInfo(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getModelId(), "epm_model");
        //导入数据-体系：
        String name = ResManager.loadResFormat("%1-体系：%2", "BgmReportImportDataPlugin_56", "epm-eb-formplugin"
                , ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin")
                ,dynamicObject.get("name"));
        // The task and click classes are named by string and resolved at run time, so renaming
        // them is not caught at compile time.
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask");
        jobInfo.setName(name);
        jobInfo.setId(UUID.randomUUID().toString());
        //缓存任务id
        getPageCache().put("taskId",jobInfo.getId());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        // 86400000 ms is 24 hours for the job itself. The job form below waits 20 * 60 * 1000 =
        // 1,200,000 ms, which is 20 minutes.
        jobInfo.setTimeout(86400000);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        // The caller's customParams map is filled in place and becomes the job parameters, so it
        // must be mutable.
        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        customParams.put("fileUrl", params.get("fileUrl"));
        customParams.put("pageId",this.getView().getPageId());
        customParams.put("appId",this.getView().getFormShowParameter().getServiceAppId());
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig",formConfig.getEntityTypeId());
        //父主键PageId
        customParams.put("parentPageId",this.getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId",this.getView().getFormShowParameter().getRootPageId());
        Object timeout = params.get("timeout");
        if (timeout != null) {
            // The optional timeout is parsed as an int, and a non-numeric value throws
            // NumberFormatException.
            int timeoutInteger = Integer.parseInt(timeout.toString());
            customParams.put("timeout",timeoutInteger);
        }
        jobInfo.setParams(customParams);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(20 * 60 * 1000);
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.report.excel.controller.ReportExportTaskClick");
        //父主键PageId
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    /**
     * 导出多个报表
     */
    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
        Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(
                reportExportDataRequests,
                this.getView(),
                new CloseCallBack(this, "exportCloseCallBack"));

        // The success text takes precedence, so the failed text is shown only when success is
        // blank. The download page opens only on success.
        if (returnTipsMap != null) {
            String success = returnTipsMap.get("success");
            String failed = returnTipsMap.get("failed");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(success)) {
                this.getView().showSuccessNotification(success);
                openDownloadPage();
            } else if (org.apache.commons.lang3.StringUtils.isNotBlank(failed)) {
                this.getView().showTipNotification(failed);
            }
        }
    }

    private void handleExportCloseCallBack(Object returnData){

        if (returnData == null) {
            return;
        }

        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0) {
                Map<String, String> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                if (data != null && data.size() > 0) {
                    String errorMessage = data.get("errorMessage");
                    String exportFileId = data.get("exportFileId");
                    // An error message takes precedence over a file id. The file is offered for
                    // download only when no error text came back.
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(errorMessage)){

                        getView().showErrorNotification(errorMessage);

                    }else if(org.apache.commons.lang3.StringUtils.isNotEmpty(exportFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                        if (dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                            ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "epm_model",
                                    ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class))
                                    .addAction("download",
                                            dynamicObject.getString("url"));

                            getView().showSuccessNotification(ResManager.loadKDString("导出成功。",
                                    "BgmReportExportDataPlugin_10", "epm-eb-formplugin"));

                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            }
        }
    }

    private void treeNodeForExamineReport() {
        // The list panel is shown before the command runs, so the command works with the examine
        // report list visible.
        this.showExamineReportListPanel(true);
        BgExamineReportCommand bgExamineReportCommand = new BgExamineReportCommand("examinereport_inlist");
        bgExamineReportCommand.execute(this);
    }

    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A null return closes this whole view. Any other return switches from the examine report
        // list back to the main panel.
        if (returnData == null) {
            this.getView().close();
            return;
        }

        this.showExamineReportListPanel(false);
    }

    /**
     * The two panels are shown mutually exclusively. The cache holds "1" only while the list panel
     * is visible, and any other value reads as hidden.
     */
    protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        getView().setVisible(isShowExamineReportListPanel, new String[]{ "flexpanelexalist" });
        getView().setVisible(!isShowExamineReportListPanel, new String[]{ "flexpanelap1" });

        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
    }

    private boolean isShowExamineReportList() {
        return "1".equals(this.getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        sendMsg(this.getView(), com);
    }

    protected void examineRemark() {
        ExamineCheckReport examineCheckReport = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcess(getCurrentReportProcessId());
        // Without a check report for the current report process, no cell colors change.
        if (examineCheckReport == null) {
            return;
        }

        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineCheckReport.getExamineNumberList(), getModelId());
        this.getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReport, examineSignColor);
    }

    private String getSortInfoKey() {
        // There is one sort key per report process, so process 100 gives "sortInfo100".
        return "sortInfo" + this.getCurrentReportProcessId();
    }

    private void handleCommit(String commit) {
        // With unsaved changes that can be saved, the user is asked first and nothing more happens
        // here. Otherwise the submit type is cached before the report status is updated and the
        // commit command runs.
        if(this.isModified() && this.canSaveReport()){
            this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
                    "saveTipCallback");
        } else {
            //如果报表不是已提交状态，更新报表实例上的分张报表状态为已提交
            this.getPageCache().put("submitType", "commit");
            updateReportStatus();
            this.getCommitPlugin("commit").execute(this);
        }
    }

    protected CommitCommandBGMTask getCommitPlugin(String commit) {
        return new CommitCommandBGMTask(commit);
    }

    protected void afterCancelCommit() {
        this.workFlowStatusChanged();
        this.fireCurrTreeNodeClick();
        this.refreshStatusPanel();
        // 刷新左树
        this.refreshTaskTree(true, false);
    }

    protected Set<Long> getTaskIds() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");

        int[] rows = entryGrid.getSelectRows();
        // With no selection, a tip is shown and null is returned rather than an empty set, so
        // callers must check for null.
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString( "至少选择一行",
                    "BgTaskExecutePlugin_76", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        // Task ids are collected in a set, so rows sharing an id yield one entry.
        Set<Long> set = new HashSet<>(16);

        for (int row : rows) {
            Long taskId = (Long) getModel().getValue("ls_taskid", row);
            set.add(taskId);
        }

        return set;
    }
}
