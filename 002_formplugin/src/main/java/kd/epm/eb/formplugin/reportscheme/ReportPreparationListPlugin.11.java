package kd.epm.eb.formplugin.reportscheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener,
        AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm,IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage {

    private AbstractReportPlugin abstractReportPlugin = null;

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows != null) {
            // Row numbers start at the batch's start index rather than zero, so styles land on the
            // right rows when the grid binds data in pages. For example, a batch starting at 40
            // styles rows 40, 41 and so on.
            int i = e.getStartIndex();
            List<CellStyle> styleList = new ArrayList<>(16);
            for (RowDataEntity rowDataEntity : rows) {
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                String status = dataEntity.getString("status");
                String color;
                if (BgTaskStateEnum.UNPREPARED.getName().equals(status)) {
                    color = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                    color = BgConstant.COLOR[1];
                } else {
                    color = BgConstant.COLOR[2];
                }
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                i++;
            }
            EntryGrid entryGrid = this.getView().getControl("billlist_entity");
            entryGrid.setCellStyle(styleList);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        String status = getPageCache().get("status");
        if (StringUtils.isNotEmpty(status)) {
            List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("status".equals(fieldName)) {
                    List<QFilter> qFilters = new ArrayList<>(1);
                    qFilters.add(new QFilter("status", QCP.equals, status));
                    getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
                    commonFilterColumn.setDefaultValue(status);
                    // The cached status is applied once and then blanked, so later
                    // filter-container inits leave the user's own status filter alone. If no
                    // common filter column is named status, the value stays cached.
                    getPageCache().put("status", "");
                }
            }
        }
    }


    @Override
    public void destory() {
        // This delegates only when a report plugin has been set. The field starts as null.
        if (abstractReportPlugin != null) {
            abstractReportPlugin.destory();
        }
    }

    @Override
    public String getBGRPSpecialEntity() {
        Long modelId = this.getModelId();
        // The special entity is used only for the special app running a new model. In every other
        // case this returns null.
        if (NewEbAppUtil.isSpecialBGRPApp(this.getView()) && NewEbAppUtil.isNewEbModel(modelId)) {
            return "eb_rptpreparation_nbg";
        }
        return null;
    }

    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            // The task result arrives as JSON text nested twice: the taskinfo string holds a data
            // string, which holds the actual result.
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0) {
                if (!taskInfo.containsKey("data") || taskInfo.get("data") == null) {
                    return;
                }
                Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                // A status key in the task data closes this view at once, with no notification and
                // no refresh.
                if(data.containsKey("status")) {
                    this.getView().close();
                    return;
                }
                boolean success = (Boolean) data.get("success");
                if (success) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin"));
                } else {
                    String errorMessage = (String) data.get("errorMessage");
                    String errorFileId = (String) data.get("errorFileId");
                    if (StringUtils.isNotEmpty(errorFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
                        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                            // The file URL is registered for a temporary-file check before the
                            // client is told to download it.
                            ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "epm_model", kd.epm.eb.common.enums.ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            // The error text is cut to its first 2000 characters before saving. A
                            // 2500-character message is stored as characters 0 to 1999, while the
                            // notification below still shows the full text.
                            dynamicObject.set("errormsg", StringUtils.length(errorMessage) > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }

                    this.getView().showErrorNotification(StringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin"): errorMessage);
                }
                // The report is refreshed after both success and failure, but not on the early
                // returns above.
                this.refreshReport();
            }
        }
    }

    /**
     * 添加异步导入任务 到 后台任务 队列中
     */
    @NotNull
    private JobFormInfo getJobFormInfo(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getModelId(), "epm_model");
        String name = ResManager.loadResFormat("%1-体系：%2", "BgmReportImportDataPlugin_56", "epm-eb-formplugin",
                new Object[]{ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin"), dynamicObject.get("name")});
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask");
        jobInfo.setName(name);
        jobInfo.setId(UUID.randomUUID().toString());
        // Each dispatched job overwrites the cached taskId, so the cache only ever holds the most
        // recent job.
        this.getPageCache().put("taskId", jobInfo.getId());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        // The job itself times out after 300000 ms (5 minutes), while the progress form below
        // waits up to 1200000 ms (20 minutes).
        jobInfo.setTimeout(300000);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        // The caller's customParams map is filled in place and then becomes the job's parameters,
        // so entries added here are visible to whoever passed it in.
        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        customParams.put("fileUrl", params.get("fileUrl"));
        customParams.put("pageId", this.getView().getPageId());
        customParams.put("appId", this.getView().getFormShowParameter().getServiceAppId());
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", this.getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId", this.getView().getFormShowParameter().getRootPageId());

        Object timeout = params.get("timeout");
        if (Objects.nonNull(timeout)) {
            // The timeout must be an integer in text form. Any other text makes Integer.parseInt
            // throw before the job is built.
            int timeoutInteger = Integer.parseInt(timeout.toString());
            customParams.put("timeout", timeoutInteger);
        }
        jobInfo.setParams(customParams);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(1200000);
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.report.excel.controller.ReportExportTaskClick");
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    private JobInfo createJobInfo(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(UUID.randomUUID().toString());
        // This builds the same page and app parameters as getJobFormInfo, but sets no task class,
        // name or timeouts. It also replaces the cached taskId.
        this.getPageCache().put("taskId", jobInfo.getId());
        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        customParams.put("fileUrl", params.get("fileUrl"));
        customParams.put("pageId", this.getView().getPageId());
        customParams.put("appId", this.getView().getFormShowParameter().getServiceAppId());
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", this.getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId", this.getView().getFormShowParameter().getRootPageId());
        jobInfo.setParams(customParams);
        return jobInfo;
    }


    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        // 获取导入完后的传参
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            // The import job is dispatched only when both the file URL and the custom parameters
            // came back. Otherwise the dialog closes with no further action.
            if (returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")) {
                JobFormInfo jobFormInfo = getJobFormInfo(returnMap);
                // This callback key must match the one that routes the job's result to the import
                // result handling.
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo, this.getView());
            }
        }
    }

    /**
     * 保存初始数据的导入任务
     */
    private void saveImportTask() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
        String fileName = ResManager.loadKDString("导入日志", "BgmReportImportDataTask_2", "epm-eb-formplugin");
        dy.set("model", this.getModelId());
        dy.set("fileName", fileName);
        dy.set("creater", UserUtils.getUserId());
        dy.set("createdate", TimeServiceHelper.now());
        dy.set("downloadcount", 0);
        // The log row starts in the importing state with a download count of zero. Its id is
        // cached under errorFileId for the import to report against.
        dy.set("status", ExportFileStatusEnum.IMPORT_ING.getIndex());
        dy.set("filetype", '2');
        dy.set("modifier", UserUtils.getUserId());
        dy.set("modifydate", TimeServiceHelper.now());
        // 保存和获取导入excel的状态临时id
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dy});
        this.getPageCache().put("errorFileId", ((DynamicObject) save[0]).getString("id"));
    }

    /**
     * 导出报表回调方法
     */
    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests, this.getView(), new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                // A success tip wins over a failure tip, and the download list opens only on
                // success.
                if (StringUtils.isNotBlank(success)) {
                    this.getView().showSuccessNotification(success);
                    openDownloadPage();
                } else if (StringUtils.isNotBlank(failed)) {
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }

    private void exportReportByOrg(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            Map<String, String> returnTipsMap = (Map<String, String>) returnData;
            String success = returnTipsMap.get("success");
            String failed = returnTipsMap.get("failed");
            // A success tip wins over a failure tip, and the by-organisation export page opens
            // only on success.
            if (StringUtils.isNotBlank(success)) {
                this.getView().showSuccessNotification(success);
                openExportDataPage(ReportExportTypeEnum.EXPORT_BY_ORG);
            } else if (StringUtils.isNotBlank(failed)) {
                this.getView().showTipNotification(failed);
            }

        }
    }

    /**
     * 打开下载页面
     */
    private void openDownloadPage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_exportfilelist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("creater", this.getUserId());
        // The download list shows only files of the current model created by the current user. The
        // same two values are also passed as custom parameters.
        ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", QCP.equals, this.getModelId()));
        filters.add(new QFilter("creater", QCP.equals, this.getUserId()));
        showParameter.getListFilterParameter().setQFilters(filters);
        this.getView().showForm(showParameter);
    }

    private void handleExportCloseCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            // The export result uses the same nested layout, with a taskinfo JSON string that
            // holds a data JSON string.
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0) {
                Map<String, String> data = (Map<String, String>) SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                if (data != null && data.size() > 0) {
                    String errorMessage = data.get("errorMessage");
                    String exportFileId = data.get("exportFileId");
                    // An error message takes precedence, so a file id sent with an error is not
                    // downloaded.
                    if (StringUtils.isNotEmpty(errorMessage)) {
                        this.getView().showErrorNotification(errorMessage);
                    } else if (StringUtils.isNotEmpty(exportFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                            // The URL is registered for the temporary-file check before the
                            // download action is added, the same as on the import error path.
                            ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "epm_model", kd.epm.eb.common.enums.ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10", "epm-eb-formplugin"));
                            // The download count is raised only after the download action has been
                            // queued for the client.
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            }
        }
    }

    /**
     * 审核面板中点击节点
     */
    private void treeNodeForExamineReport() {
        new BgExamineReportCommand("examinereport_inlist").execute(this);
    }

    /**
     * 审核检查回调
     */
    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A dialog closed without return data closes this whole view, not just the review panel.
        if (returnData == null) {
            this.getView().close();
            return;
        }
        showExamineReportListPanel(false);
        // 当前激活的页签
        String currentTab = getCurrentTab();
        String focusNodeId = getFocusNodeId();
        TreeView treeView;
        TreeNode treeNode;
        // Only the template tab uses the template tree. Every other tab, including an empty one,
        // falls back to the organisation tree.
        if ("templatetab".equals(currentTab)) {
            treeView = (TreeView) getControl("templatetree");
            treeNode = getTemplateCataLogTreeNodeCacheMap().get(focusNodeId);
        } else {
            treeView = (TreeView) getControl("orgtree");
            treeNode = getOrgTreeNodesCacheMap().get(focusNodeId);
        }

        // If the focused node is no longer in the active tab's node cache, the tree is neither
        // refocused nor re-clicked.
        if (treeNode != null) {
            treeView.focusNode(treeNode);
            treeNodeClick(focusNodeId, currentTab);
        }
    }

    /**
     * 展示审核面板
     */
    private void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        this.getView().setVisible(isShowExamineReportListPanel, "flexpanelexalist");
        this.getView().setVisible(!isShowExamineReportListPanel, "flexpanelap");
        // The two panels are shown exclusively. The flag is stored as "1" or null, and
        // isShowExamineReportList accepts only "1".
        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
    }

    /**
     * 是否显示报表审核列表
     */
    private boolean isShowExamineReportList() {
        return "1".equals(getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        sendMsg(this.getView(), com);
    }

    /**
     * 审核批注
     */
    private void examineRemark() {
        ExamineCheckReport examineCheckReport = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcess(this.getCurrentReportProcessId());
        // With no review check report for the current report process, no cell colours are changed.
        if (examineCheckReport == null) {
            return;
        }
        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineCheckReport.getExamineNumberList(), this.getModelId());
        this.getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReport, examineSignColor);
    }

    private String getSortInfoKey() {
        // Sort info is kept per report process. Process 123 gives "sortInfo123", and a null id
        // gives "sortInfonull".
        return "sortInfo" + getCurrentReportProcessId();
    }

    protected CommitCommandBGMReport getCommitPlugin(String key) {
        return new CommitCommandBGMReport(key);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(),
                Sets.newHashSet("exit", "btn_exit"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(evt, this.getModelId(), this.getView(),
                Sets.newHashSet("modelswitch", "treepanelswitchrpt")
        );
    }

}
