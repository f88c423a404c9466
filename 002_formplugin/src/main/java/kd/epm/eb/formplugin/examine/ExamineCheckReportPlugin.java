/*
 * Shows the examine check report of one report process in a tree grid and lets the user refresh
 * it, export it, close the form, and add or revoke the single annotation attached to it. Each
 * refresh fetches the report by the report-process id from the "pkId" form parameter. It then
 * fills the header fields and the annotation label, and assigns the report's dimensions to the
 * columns dim1, dim2 and so on, caching that mapping in the page cache. Next it writes at most
 * MAX_SHOW_ITEMS top-level rows, each carrying its child rows and dimension data in
 * Base64-serialized fields. Expanding a node turns those stored child rows into grid rows, so the
 * column mapping must be cached before any row is written or expanded. After an annotation is
 * added or revoked, the result statuses of the report, its examines and their main rows are
 * recomputed from each examine's behavior, saved through the service, and the page is refreshed.
 */
package kd.epm.eb.formplugin.examine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Implementing TreeNodeQueryListener routes tree-node expansion in the entry grid to
 * queryTreeNodeChildren, which builds child rows only when a node is opened.
 */
public class ExamineCheckReportPlugin extends AbstractFormPlugin implements TreeNodeQueryListener {

    private static final String   TOOLBARAP                    = "toolbarap";
    private static final String   BTN_EXPORT                   = "btn_export";
    private static final String   BTN_ANNOTATION               = "btn_annotation";
    private static final String   BTN_DEL_ANNOTATION           = "btn_del_annotation";
    private static final String   BTN_REPORT_COMMIT            = "btn_commit";
    private static final String   BTN_REFRESH                  = "btn_refresh";
    private static final String   BTN_EXIT                     = "btn_exit";
    private static final String   ENTRY_ENTITY                 = "treeentryentity";
    private static final String   MODEL                        = "model";
    private static final String   LABEL_ANNOTATION             = "annotation_info";
    private static final String   CACHE_MATCH_REPORT_PROCESS   = "matchedReportProcessPojoList";
    /**
     * Page-cache key for the serialized map from dimension number to column key; setDimColVisible
     * writes it and getDimNumMapToControlKey reads it.
     */
    private static final String   CACHE_dimNumToControlKey     = "dimNumToControlKey";
    /**
     * Callback id of the revoke confirmation box; confirmCallBack acts only on this id.
     */
    private static final String   CONFIRM_DEL_ANNOTATION       = "confirmDelAnnotation";
    /**
     * Close-callback id of the annotation page; closedCallBack recomputes statuses only for this
     * id.
     */
    private static final String   CALLBACK_ADD_ANNOTATION      = "add_annotation";

    /**
     * Upper bound on top-level rows written by loadEntryEntityInfo. Child rows created on
     * expansion are not counted against it.
     */
    private static final int MAX_SHOW_ITEMS = 1000;

    /**
     * One shared service instance is used for every report query, annotation lookup, deletion and
     * report update.
     */
    private static final ExamineCheckReportServiceImpl examineCheckReportService = ExamineCheckReportServiceImpl.getInstance();

    private static final Log log = LogFactory.getLog(ExamineCheckReportPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        TreeEntryGrid memberTree = this.getControl(ENTRY_ENTITY);
        // The plugin itself receives the cell clicks of the tree entry grid.
        memberTree.addCellClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners(TOOLBARAP);
        // A click on the annotation label opens the annotation page, which is handled in click.
        this.addClickListeners(LABEL_ANNOTATION);

        TreeEntryGrid billList = this.getControl(ENTRY_ENTITY);
        // Hyperlink clicks in the grid reach hyperLinkClick.
        billList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads and renders the report as soon as the form's data is created, so the grid is
        // filled on open.
        pageRefresh();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case BTN_REFRESH:
                pageRefresh();
                break;
            case BTN_EXPORT:
                // The permission check throws a KDBizException when access is denied, which stops
                // the method before exportData runs.
                checkExportPerm();
                exportData();
                break;
            case BTN_EXIT:
                this.getView().close();
                break;
            case BTN_ANNOTATION:
                addAnnotation();
                break;
            case BTN_DEL_ANNOTATION:
                delAnnotation();
                break;
            default:
                break;
        }
    }

    /**
     * Lets the export proceed when the user has root permission on the model. Otherwise only the
     * REPORT process type is checked: an item permission of 0 on the report-preparation entity
     * throws a KDBizException. Any other process type passes without a check.
     */
    private void checkExportPerm(){
        Long modelId = this.getModelId();
        Long userId = UserUtils.getUserId();
        if(MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)){
            return;
        }
        if(ProcessTypeEnum.REPORT == this.getProcessType()){
            // The entity whose item permission is checked depends on which form variant is in use.
            String entityId = this.isNewEbForm() ? "eb_rptpreparation_nbg" : "bgm_rptpreparation";
            int itemPerm = checkItemPermission(userId, modelId, this.getBizAppId(), entityId, "2X8BI29NPEZC");
            if (itemPerm == 0) {
                throw new KDBizException(ResManager.loadKDString("您没有报表编制的的勾稽报告引出操作权限。", "ExamineCheckReportPlugin_0",
                        "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        if(LABEL_ANNOTATION.equals(controlKey)) {
            // Opens the annotation page with the stored annotation. If none is stored, the value
            // is null and openAnnotationPage opens the page in add-new mode.
            DynamicObject annotationInfo = examineCheckReportService.getAnnotationInfo(this.getModelId(), getReportProcessId());
            openAnnotationPage(annotationInfo);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (CONFIRM_DEL_ANNOTATION.equals(evt.getCallBackId())) {
            // Any result other than Yes leaves the annotation untouched.
            if (evt.getResult() == MessageBoxResult.Yes) {
                confirmDelAnnotation();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The annotation page must return the string "success" for statuses to be recomputed.
        // Closing it without saving changes nothing.
        if (!"multiSelOne".equals(actionId) && CALLBACK_ADD_ANNOTATION.equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData != null && "success".equals(returnData.toString())) {
                closeBackAddAnnotation();
            }
        }
    }

    private void closeBackAddAnnotation() {
        // The statuses are saved before the refresh so that the refreshed grid and header show the
        // recomputed results.
        updateExamineCheckReport();
        pageRefresh();
    }

    /**
     * Decides whether the last change was an addition or a deletion by looking up the annotation
     * again: null means it was just deleted. The behaviors are fetched per examine number so the
     * deletion path can tell POSTIL examines from HINT examines. The changed report is then saved.
     */
    private void updateExamineCheckReport() {
        ExamineCheckReport curExamineCheckReport = getCurExamineCheckReport();
        DynamicObject annotationInfo = examineCheckReportService.getAnnotationInfo(this.getModelId(), getReportProcessId());
        List<String> examineNumberList = curExamineCheckReport.getExamineNumberList();
        // 先添加批注、再删除批注，需要这里查到审核公式的Behavior
        Map<String, ExamineBehaviorEnum> examineBehavior = examineCheckReportService.getExamineBehavior(examineNumberList);

        if (annotationInfo == null) {
            updateAfterDelAnnotation(curExamineCheckReport, examineBehavior);
        } else {
            updateAfterAddAnnotation(curExamineCheckReport, examineBehavior);
        }
        examineCheckReportService.updateCheckReport(curExamineCheckReport);
    }

    /**
     * Marks the failures that the annotation covers. A POSTIL examine in NoPassCanAnnotation and a
     * HINT examine in NoPassIgnore both become Annotation, and their NoPass main rows become
     * Annotation as well. The whole report becomes Annotation only if it was NoPassCanAnnotation
     * and no FORBID examine is NoPass. Example: with one POSTIL examine in NoPassCanAnnotation and
     * one FORBID examine in NoPass, the POSTIL examine changes but the report stays
     * NoPassCanAnnotation.
     */
    private void updateAfterAddAnnotation(ExamineCheckReport curExamineCheckReport, Map<String, ExamineBehaviorEnum> examineBehavior) {
        List<ExamineCheckResultForExamine> examineCheckResultForExamineList = curExamineCheckReport.getExamineCheckResultForExamineList();
        boolean isExistFORBID = false;
        for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
            List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
            // An examine without items is skipped entirely, so it is also ignored when looking for
            // failing FORBID examines.
            if (CollectionUtils.isEmpty(examineCheckResultItemList)) {
                continue;
            }

            ExamineCheckResultEnum examineCheckResultEnum = examineCheckResultForExamine.getExamineCheckResultEnum();
            // A number missing from the behavior map gives null, and then none of the branches
            // below apply.
            ExamineBehaviorEnum behavior = examineBehavior.get(examineCheckResultForExamine.getExamineNumber());

            // 有FORBID类型公式、且不通过，则不能添加批注
            if (ExamineBehaviorEnum.FORBID == behavior && examineCheckResultEnum == ExamineCheckResultEnum.NoPass) {
                isExistFORBID = true;
            }

            if (ExamineBehaviorEnum.POSTIL == behavior && examineCheckResultEnum == ExamineCheckResultEnum.NoPassCanAnnotation) {
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.Annotation);

                for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList) {
                    // Only main rows are changed; child rows keep their stored check results.
                    if (ExamineRowCheckResultEnum.NoPass == examineCheckResultItem.getMainRow().getCheckResult()) {
                        examineCheckResultItem.getMainRow().setCheckResult(ExamineRowCheckResultEnum.Annotation);
                    }
                }
            }

            if (ExamineBehaviorEnum.HINT == behavior && examineCheckResultEnum == ExamineCheckResultEnum.NoPassIgnore) {
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.Annotation);

                for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList) {
                    if (ExamineRowCheckResultEnum.NoPass == examineCheckResultItem.getMainRow().getCheckResult()) {
                        examineCheckResultItem.getMainRow().setCheckResult(ExamineRowCheckResultEnum.Annotation);
                    }
                }
            }
        }

        // isExistFORBID is set only by FORBID examines that are NoPass and have items, and it
        // vetoes the report-level change.
        if (!isExistFORBID && ExamineCheckResultEnum.NoPassCanAnnotation == curExamineCheckReport.getExamineCheckResultEnum()) {
            curExamineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.Annotation);
        }
    }

    /**
     * Reverses updateAfterAddAnnotation. The report falls back from Annotation to
     * NoPassCanAnnotation before the loop, without regard to FORBID examines. A POSTIL examine in
     * Annotation returns to NoPassCanAnnotation, a HINT examine in Annotation returns to
     * NoPassIgnore, and in both cases the Annotation main rows go back to NoPass.
     */
    private void updateAfterDelAnnotation(ExamineCheckReport curExamineCheckReport, Map<String, ExamineBehaviorEnum> examineBehavior) {
        List<ExamineCheckResultForExamine> examineCheckResultForExamineList = curExamineCheckReport.getExamineCheckResultForExamineList();
        if (ExamineCheckResultEnum.Annotation == curExamineCheckReport.getExamineCheckResultEnum()) {
            curExamineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassCanAnnotation);
        }

        for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
            List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
            if (CollectionUtils.isEmpty(examineCheckResultItemList)) {
                continue;
            }

            ExamineCheckResultEnum examineCheckResultEnum = examineCheckResultForExamine.getExamineCheckResultEnum();
            ExamineBehaviorEnum behavior = examineBehavior.get(examineCheckResultForExamine.getExamineNumber());

            if (ExamineBehaviorEnum.POSTIL == behavior && examineCheckResultEnum == ExamineCheckResultEnum.Annotation) {
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassCanAnnotation);

                for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList) {
                    if (ExamineRowCheckResultEnum.Annotation == examineCheckResultItem.getMainRow().getCheckResult()) {
                        examineCheckResultItem.getMainRow().setCheckResult(ExamineRowCheckResultEnum.NoPass);
                    }
                }
            }

            if (ExamineBehaviorEnum.HINT == behavior && examineCheckResultEnum == ExamineCheckResultEnum.Annotation) {
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassIgnore);

                for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList) {
                    if (ExamineRowCheckResultEnum.Annotation == examineCheckResultItem.getMainRow().getCheckResult()) {
                        examineCheckResultItem.getMainRow().setCheckResult(ExamineRowCheckResultEnum.NoPass);
                    }
                }
            }
        }
    }

    private void confirmDelAnnotation() {
        // The service returns the number of annotation records deleted; zero is reported as a
        // failure and leaves the statuses unchanged.
        int i = examineCheckReportService.delAnnotationInfo(this.getModelId(), getReportProcessId());
        if (i > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功。",
                    "AnalysisCanvasDesignPlugin_12", "epm-eb-formplugin"));
            // The statuses are recomputed only after a successful delete, because
            // updateExamineCheckReport takes a missing annotation to mean it was deleted.
            updateExamineCheckReport();
            pageRefresh();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("撤销失败。",
                    "ApplyBgApplybillListPlugin_8", "epm-eb-formplugin"));
        }
    }

    /**
     * Checks run in this order: an annotation must exist, the report process must not be in status
     * 3 or 5, and the current user must equal the annotation's modifier. Only then is confirmation
     * asked; the deletion itself happens in confirmDelAnnotation.
     */
    private void delAnnotation() {
        DynamicObject annotationInfo = examineCheckReportService.getAnnotationInfo(this.getModelId(), getReportProcessId());
        if(annotationInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前勾稽报告不存在批注信息。", "ExamineCheckReportPlugin_1", "epm-eb-formplugin"));
        } else if (checkReportProcessStatus()) {
            this.getView().showTipNotification(ResManager.loadKDString("报表是已提交/已审核状态，不允许撤销批注。", "ExamineCheckReportPlugin_10", "epm-eb-formplugin"));
        } else if (!IDUtils.equals(annotationInfo.getLong("modifier.id"), getUserId())) {
            this.getView().showTipNotification(ResManager.loadKDString("非批注人不允许撤销批注。", "ExamineCheckReportPlugin_2", "epm-eb-formplugin"));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("确定撤销该条批注？", "ExamineCheckReportPlugin_3", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DEL_ANNOTATION, this));
        }
    }

    /**
     * Returns true when the report-process status is "3" or "5"; callers refuse to revoke the
     * annotation and open it read-only in these statuses. Throws a KDBizException when the report
     * process no longer exists.
     */
    private boolean checkReportProcessStatus() {
        Long reportProcessId = getReportProcessId();
        QFilter qFilter = new QFilter("id", QCP.equals, reportProcessId);
        DynamicObject object = QueryServiceHelper.queryOne("eb_reportprocess", "status", qFilter.toArray());

        if (object == null) {
            throw new KDBizException(ResManager.loadKDString("当前报表实例不存在。", "ExamineCheckReportPlugin_11", "epm-eb-formplugin"));
        }
        String status = object.getString("status");
        return "3".equals(status) || "5".equals(status);
    }

    /**
     * Both lookups run before any check. The first matching guard wins: an existing annotation,
     * then a report result that is not a failing one, then a lock record. A lock record younger
     * than 3600000 ms (one hour) blocks the add and names its user; it blocks even when that user
     * is the current user. Example: a record created 20 minutes ago blocks; one created 61 minutes
     * ago is ignored and the add page opens.
     */
    private void addAnnotation() {
        DynamicObject annotation = examineCheckReportService.getAnnotationInfo(this.getModelId(), getReportProcessId());
        DynamicObject mutualRecord = QueryServiceHelper.queryOne("eb_exannotation_mutual", "annotation_user.name,createdate",
                new QFilter("annotation_process", QCP.equals, this.getReportProcessId()).toArray());
        if (annotation != null) {
            getView().showTipNotification(ResManager.loadKDString("已存在批注信息，可点击勾稽批注信息查看或修改。", "ExamineCheckReportPlugin_4", "epm-eb-formplugin"));
        } else if (!isNeedAnnotation()) {
            getView().showTipNotification(ResManager.loadKDString("当前报告非【不通过】状态，无需增加批注信息。", "ExamineCheckReportPlugin_5", "epm-eb-formplugin"));
        } else if (mutualRecord != null && System.currentTimeMillis() - mutualRecord.getDate("createdate").getTime() < 3600000L) {
            getView().showTipNotification(ResManager.loadResFormat("%1用户正在编制当前报告的批注信息，请稍后再试。", "ExamineCheckReportPlugin_14", "epm-eb-formplugin",
                    mutualRecord.getString("annotation_user.name")));
        } else {
            openAnnotationPage(null);
        }
    }

    /**
     * A report counts as failing in three states: NoPass, NoPassCanAnnotation and NoPassIgnore.
     * Annotation and other results need no new annotation.
     */
    private boolean isNeedAnnotation() {
        ExamineCheckReport curExamineCheckReport = getCurExamineCheckReport();
        ExamineCheckResultEnum resultEnum = curExamineCheckReport.getExamineCheckResultEnum();
        return  resultEnum == ExamineCheckResultEnum.NoPass
                || resultEnum == ExamineCheckResultEnum.NoPassCanAnnotation
                || resultEnum == ExamineCheckResultEnum.NoPassIgnore;
    }

    /**
     * The page id combines this view's page id with the report-process id. An existing annotation
     * opens by its id, in EDIT mode only for its modifier while the process is not in status 3 or
     * 5, and otherwise in VIEW mode. A new annotation gets the model and report-process ids as
     * custom parameters and opens in ADDNEW mode.
     */
    private void openAnnotationPage(DynamicObject annotation) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPageId("eb_examine_annotation_" + getView().getPageId() + "_" + getReportProcessId());
        showParameter.setFormId("eb_examine_annotation");
        // Closing the modal page calls back with CALLBACK_ADD_ANNOTATION, which closedCallBack
        // uses to recompute statuses.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADD_ANNOTATION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);

        if(annotation != null) {
            showParameter.setPkId(annotation.getLong("id"));
            boolean isAnnotationCreator = IDUtils.equals(annotation.getLong("modifier.id"), this.getUserId());
            boolean checkReportProcessStatus = checkReportProcessStatus(); // 如果报告实例的状态为已审核、已提交
            showParameter.setStatus(isAnnotationCreator && !checkReportProcessStatus ? OperationStatus.EDIT : OperationStatus.VIEW);
        } else {
            showParameter.setCustomParam(MODEL, this.getModelId());
            showParameter.setCustomParam("reportprocess", getReportProcessId());
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().showForm(showParameter);
    }

    private void pageRefresh() {
        // Each refresh fetches the report again from the service, so it reflects any update saved
        // just before.
        loadCurExamineCheckReport();
    }

    /**
     * setDimColVisible must run before loadEntryEntityInfo, because rows look up their columns in
     * the mapping it caches. expandFirstNode must come last, after the rows exist.
     */
    private void loadCurExamineCheckReport() {
        ExamineCheckReport curExamineCheckReport = getCurExamineCheckReport();
        initBaseInfo(curExamineCheckReport);
        initAnnotationInfo();
        setDimColVisible(curExamineCheckReport);
        loadEntryEntityInfo(curExamineCheckReport);
        expandFirstNode();
    }

    /**
     * Shows the stored remark without its newline characters. A remark starting with a space gets
     * a ':' prefix, so " checked" becomes ": checked". Without an annotation the label is cleared
     * and the user and time fields show "-".
     */
    private void initAnnotationInfo() {
        DynamicObject annotationInfo = examineCheckReportService.getAnnotationInfo(this.getModelId(), getReportProcessId());
        if (annotationInfo != null) {
            Label label = this.getControl(LABEL_ANNOTATION);

            String remark = annotationInfo.getString("remark");

            remark = remark.replaceAll("\n","");
            if(remark.startsWith(" ")){
                label.setText(":" + remark);
            }else {
                label.setText(remark);
            }

            this.getModel().setValue("annotation_user", annotationInfo.getString("modifier.name"));
            this.getModel().setValue("annotation_time", annotationInfo.getString("modifydate"));
        } else {
            Label label = this.getControl(LABEL_ANNOTATION);
            label.setText("");
            this.getModel().setValue("annotation_user", "-");
            this.getModel().setValue("annotation_time", "-");
        }
    }

    /**
     * Gives each distinct dimension its own column, numbered in order of first appearance. Within
     * each examine the same-member dimensions come first, then the diff dimensions. Example:
     * examine A with same {Entity} and diff [Account], then examine B with same {Entity, Period},
     * gives Entity→dim1, Account→dim2, Period→dim3. Only the assigned columns are made visible
     * here.
     */
    private void setDimColVisible(ExamineCheckReport curExamineCheckReport) {
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        List<String> visibleColKeys = new ArrayList<>(16);
        Map<String, String> dimNumToControlKey = new HashMap<>(16); //key = dimNum
        List<ExamineCheckResultForExamine> examineCheckResultForExamineList = curExamineCheckReport.getExamineCheckResultForExamineList();
        if (CollectionUtils.isNotEmpty(examineCheckResultForExamineList)) {
            int i = 1;
            for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
                List<String> examineDims = new ArrayList<>(10);
                examineDims.addAll(examineCheckResultForExamine.getSameMembers().keySet());
                examineDims.addAll(examineCheckResultForExamine.getDiffDimensions());
                if(CollectionUtils.isNotEmpty(examineDims)){
                    for(String examineDim : examineDims){
                       // A dimension already placed by an earlier examine keeps its first column,
                       // so no dimension is given two columns.
                       if(dimNumToControlKey.containsKey(examineDim)){
                           continue;
                       }
                        // The post-increment makes the first column "dim1".
                        String controlKey = "dim" + i++;
                        dimNumToControlKey.put(examineDim, controlKey);
                        visibleColKeys.add(controlKey);

                        Dimension dimension = iModelCacheHelper.getDimension(examineDim);
                        // A dimension not found in the model cache still gets its column, but the
                        // caption is left as it is.
                        if(dimension != null){
                            TextEdit control = this.getControl(controlKey);
                            control.setCaption(new LocaleString(dimension.getName()));
                        }
                    }
                }
            }
        }
        this.getView().setVisible(Boolean.TRUE, visibleColKeys.toArray(new String[0]));

        // 缓存维度和列的对应关系
        this.getPageCache().put(CACHE_dimNumToControlKey, SerializationUtils.serializeToBase64(dimNumToControlKey));
    }

    private Map<String, String> getDimNumMapToControlKey() {
        String cache_dimNumToControlKey = this.getPageCache().get(CACHE_dimNumToControlKey);
        if (cache_dimNumToControlKey != null) {
            return (Map<String, String>) SerializationUtils.deSerializeFromBase64(cache_dimNumToControlKey);
        }
        // Without a cached mapping no row receives dimension member text.
        return new HashMap<>(0);
    }

    private void expandFirstNode() {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, 0);
        // An empty report has no first row, and nothing is expanded.
        if (rowEntity == null) {
            return;
        }
        TreeEntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.expand(0);
        // Expanding by code does not fetch children by itself, so the children of the first row
        // are loaded by calling the listener method directly.
        queryTreeNodeChildren(new TreeNodeEvent(entryGrid, 0L, rowEntity.get("id")));
    }

    private void initBaseInfo(ExamineCheckReport curExamineCheckReport) {
        Long modelId = curExamineCheckReport.getModelId();
        String number = curExamineCheckReport.getNumber();
        Long templateId = curExamineCheckReport.getTemplateId();
        Long reportProcessId = curExamineCheckReport.getReportProcessId();

        this.getModel().setValue("checknumber", number);
        this.getModel().setValue("template_name", getTemplateName(modelId, templateId));
        this.getModel().setValue("dimrange", getDimRange(reportProcessId));
        // The result shown is the report's overall status, the one that the annotation updates
        // change.
        this.getModel().setValue("report_status", curExamineCheckReport.getExamineCheckResultEnum().getDescription().loadKDString());
    }

    /**
     * Joins the entity, period, version and data-type names with "/", or returns null when the
     * report process is missing.
     */
    private String getDimRange(Long reportProcessId) {
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "entity.name,period.name,version.name,datatype.name",
                new QFilter("id", QCP.equals, reportProcessId).toArray());
        if (process != null) {
            return process.getString("entity.name") + "/" + process.getString("period.name") + "/" +
                    process.getString("version.name") + "/" + process.getString("datatype.name");
        }
        return null;
    }

    private String getTemplateName(Long modelId, Long templateId) {
        // The template is matched on both model and id; null is returned when there is no match.
        DynamicObject query = QueryServiceHelper.queryOne("eb_templateentity", "name",
                new QFilter("model", QCP.equals, modelId).and("id", QCP.equals, templateId).toArray());
        if (query != null) {
            return query.getString("name");
        }
        return null;
    }

    /**
     * Sorts examines by result index in descending order, clears the grid and writes one top-level
     * row per result item. Once the running count would pass MAX_SHOW_ITEMS, only the remaining
     * rows are created and the loop stops. Example: with 600 rows written, an examine of 500 items
     * gets 400 rows, the count reaches 1000, the loop ends and a notice is shown.
     */
    private void loadEntryEntityInfo(ExamineCheckReport curExamineCheckReport) {
        List<ExamineCheckResultForExamine> examineCheckResultForExamineList = curExamineCheckReport.getExamineCheckResultForExamineList();
        // The sort changes the order of the list held by the report object itself.
        examineCheckResultForExamineList.sort(Comparator.comparing(o -> o.getExamineCheckResultEnum().getIndex(), Comparator.reverseOrder()));

        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        Map<String, String> dimNumMapToControlKey = getDimNumMapToControlKey();
        int rowCount = 0;
        boolean isOutMaxShowItem = false;

        IDataModel model = this.getModel();
        model.getDataEntity(true);
        // beginInit/endInit bracket the bulk edits, and the grid is redrawn once by updateView
        // afterwards.
        model.beginInit();
        model.deleteEntryData(ENTRY_ENTITY);
        for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
            if(isOutMaxShowItem) {
                break;
            }
            Map<String, String> sameMembers = examineCheckResultForExamine.getSameMembers();
            List<String> diffDimensions = examineCheckResultForExamine.getDiffDimensions();
            Map<String, Set<String>> memberKeyUsedDimMap = examineCheckResultForExamine.getMemberKeyUsedDimMap();

            if (memberKeyUsedDimMap == null) {
                memberKeyUsedDimMap = new HashMap<>(0);
            }

            // The used-dimension map is serialized once per examine and stored on each of its
            // rows, so expanding a node can filter dimensions without the report.
            String memberKeyUsedDimMapStr = SerializationUtils.serializeToBase64(memberKeyUsedDimMap);

            List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
            // Examines without items produce no rows and do not count toward the limit.
            if (examineCheckResultItemList.isEmpty()) {
                continue;
            }

            isOutMaxShowItem = rowCount + examineCheckResultItemList.size() > MAX_SHOW_ITEMS;
            // Example: with exactly 1000 rows written, the next examine asks for 0 rows, so indexs
            // is empty and the loop breaks below.
            int[] indexs = model.batchCreateNewEntryRow(ENTRY_ENTITY, isOutMaxShowItem ? MAX_SHOW_ITEMS - rowCount : examineCheckResultItemList.size());
            rowCount += indexs.length;
            if (indexs.length == 0) {
                break;
            }
            int i = 0;
            for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList) {
                ExamineCheckResultRow mainRow = examineCheckResultItem.getMainRow();
                List<ExamineCheckResultRow> childRows = examineCheckResultItem.getChildRows();
                List<String> itrMemberList = examineCheckResultItem.getItrMemberList();
                DynamicObject rowEntity = model.getEntryRowEntity(ENTRY_ENTITY, indexs[i]);
                rowEntity.set("examine_or_checkproject", mainRow.getName());
                rowEntity.set("check_result", mainRow.getCheckResult());
                rowEntity.set("leftresult", mainRow.getLeftValue());
                rowEntity.set("rightresult", mainRow.getRightValue());
                rowEntity.set("diffbalance", mainRow.getDifference());
                // Child rows are stored serialized on the row and become grid rows only when this
                // node is expanded.
                rowEntity.set("childrows_info", SerializationUtils.serializeToBase64(childRows));

                Map<String, String> dimMemberInfo = getRowDimMemberInfo(sameMembers, diffDimensions, itrMemberList,
                        memberKeyUsedDimMap.get(mainRow.getMemberKey()));
                setDimColMemberInfo(rowEntity, dimMemberInfo, dimNumMapToControlKey, iModelCacheHelper);
                rowEntity.set("dimgroup_info", SerializationUtils.serializeToBase64(dimMemberInfo));
                rowEntity.set("memberkey_useddimmap", memberKeyUsedDimMapStr);
                // Every top-level row is marked as a group node, even one without child rows.
                rowEntity.set("isgroupnode", Boolean.TRUE);
                i++;
                // Stops when an examine has been cut short and every created row is filled.
                if (i >= indexs.length) {
                    break;
                }
            }
        }
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
        if (isOutMaxShowItem) {
            this.getView().showTipNotification(
                    ResManager.loadResFormat("需要展示的勾稽检查项过多，仅展示前%1项，更多信息可引出后查看。", "ExamineCheckReportPlugin_13", "epm-eb-formplugin", MAX_SHOW_ITEMS));
        }
    }

    /**
     * Starts from the examine's same members and, when the main row's member key has a non-empty
     * used-dimension set, keeps only those dimensions. It then pairs diff dimensions with the
     * item's members by position, and these are not filtered. Example: diff [Account, Product]
     * with members [A01] gives Account=A01, and Product is left out.
     */
    @NotNull
    private Map<String, String> getRowDimMemberInfo(Map<String, String> sameMembers, List<String> diffDimensions,
                                                    List<String> itrMemberList, Set<String> memberKeyUsedDim) {
        Map<String, String> dimMemberInfo = new HashMap<>(16);
        if (sameMembers != null) {
            dimMemberInfo.putAll(sameMembers);
        }

        if (CollectionUtils.isNotEmpty(memberKeyUsedDim)) {
            dimMemberInfo.keySet().removeIf(e -> !memberKeyUsedDim.contains(e));
        }

        if (CollectionUtils.isNotEmpty(diffDimensions)) {
            for (int j = 0; j < diffDimensions.size(); j++) {
                if (itrMemberList != null && itrMemberList.size() > j) {
                    dimMemberInfo.put(diffDimensions.get(j), itrMemberList.get(j));
                }
            }
        }
        return dimMemberInfo;
    }

    /**
     * Writes member names only for dimensions that have a column and whose member is found in the
     * model cache. Other entries are skipped quietly, so the column stays blank.
     */
    private void setDimColMemberInfo(DynamicObject rowEntity, Map<String, String> dimMemberInfo,
                                     Map<String, String> dimNumMapToControlKey, IModelCacheHelper iModelCacheHelper) {
        if (dimMemberInfo == null || dimMemberInfo.size() == 0) {
            return;
        }

        //写维度行的维度成员信息
        for (Map.Entry<String, String> entry : dimMemberInfo.entrySet()) {
            String dimNumber = entry.getKey();
            String controlKey = dimNumMapToControlKey.get(dimNumber);

            if (controlKey != null) {
                Member member = iModelCacheHelper.getMember(dimNumber, entry.getValue());
                if (member != null) {
                    rowEntity.set(controlKey, member.getName());
                }
            }
        }
    }

    /**
     * Rebuilds the stored child rows of the expanded row and appends them, with their whole
     * subtree, as grid rows under it. The parent's stored dimension members are the base for each
     * child's dimension columns. Rows with no stored children only log and return.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        int rowKey = evt.getRowKey();
        Object value = this.getModel().getValue("childrows_info", rowKey);
        if (value == null || StringUtils.isEmpty(value.toString())) {
            log.info("curRow childrows info is empty !");
            return;
        }
        List<ExamineCheckResultRow> childRows = (List<ExamineCheckResultRow>) SerializationUtils.deSerializeFromBase64(value.toString());
        if (CollectionUtils.isEmpty(childRows)) {
            log.info("curRow childrows size == 0 !");
            return;
        }

        Map<String, Set<String>> memberKeyUsedDimMap = new HashMap<>(16);
        Object memberKeyUsedDimMapStr = this.getModel().getValue("memberkey_useddimmap", rowKey);
        // Without a stored map the empty map applies, and no child row is filtered by used
        // dimensions.
        if (memberKeyUsedDimMapStr != null) {
            memberKeyUsedDimMap = (Map<String, Set<String>>) SerializationUtils.deSerializeFromBase64(memberKeyUsedDimMapStr.toString());
        }

        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowKey);
        // The parent id comes from the grid row itself and becomes the pid of each first-level
        // child.
        Object parentId = rowEntity.getLong("id");
        Map<String, String> examineRowMembersInfo = getExamineRowMembersInfo(rowEntity);
        Map<String, String> dimNumMapToControlKey = getDimNumMapToControlKey();

        this.getModel().beginInit();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        fillChildRow(childRows, modelCache, memberKeyUsedDimMap, parentId, examineRowMembersInfo, dimNumMapToControlKey);
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Creates one batch of rows for the given level, then recurses depth-first with each new row's
     * id as the next parent. The whole subtree below an expanded node is therefore written in one
     * pass, not level by level.
     */
    private void fillChildRow(List<ExamineCheckResultRow> childRows, IModelCacheHelper modelCache, Map<String, Set<String>> memberKeyUsedDimMap,
                              Object parentId, Map<String, String> examineRowMembersInfo, Map<String, String> dimNumMapToControlKey) {
        if (CollectionUtils.isEmpty(childRows)) {
            return;
        }
        int[] factorRowIndexs = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, childRows.size());
        int factorIndex = 0;
        for (ExamineCheckResultRow childRow : childRows) {
            DynamicObject formulaRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, factorRowIndexs[factorIndex]);
            fillRowInfo(modelCache, childRow, formulaRowEntity, parentId, examineRowMembersInfo, dimNumMapToControlKey, memberKeyUsedDimMap);

            fillChildRow(childRow.getChildRows(), modelCache, memberKeyUsedDimMap, formulaRowEntity.get("id"), examineRowMembersInfo, dimNumMapToControlKey);
            factorIndex++;
        }
    }

    /**
     * Returns the dimension-to-member map stored on a top-level row, or an empty map when none was
     * stored.
     */
    private Map<String, String> getExamineRowMembersInfo(DynamicObject rowEntity) {
        Map<String, String> examineRowMemberInfo = new HashMap<>(16);
        Object examineRowMemberJson = rowEntity.get("dimgroup_info");
        if (examineRowMemberJson != null && StringUtils.isNotEmpty(examineRowMemberJson.toString())) {
            examineRowMemberInfo = (Map<String, String>) SerializationUtils.deSerializeFromBase64(examineRowMemberJson.toString());
        }
        return examineRowMemberInfo;
    }

    /**
     * A child row is a group node only when it has children of its own. Its dimension columns are
     * filled only when the row has diff members: the parent's members are overlaid with them and
     * then narrowed to the dimensions used by the row's member key. With no diff members the map
     * stays empty, and no dimension column is written.
     */
    private void fillRowInfo(IModelCacheHelper iModelCacheHelper, ExamineCheckResultRow examineCheckResultRow, DynamicObject factorRowEntity,
                             Object parentId, Map<String, String> examineRowMembersInfo,
                             Map<String, String> dimNumMapToControlKey, Map<String, Set<String>> memberKeyUsedDimMap) {
        if (parentId != null) {
            factorRowEntity.set("pid", parentId);
        }
        factorRowEntity.set("isgroupnode", CollectionUtils.isNotEmpty(examineCheckResultRow.getChildRows()));
        factorRowEntity.set("examine_or_checkproject", examineCheckResultRow.getName());
        factorRowEntity.set("check_result", examineCheckResultRow.getCheckResult());
        factorRowEntity.set("leftresult", examineCheckResultRow.getLeftValue());
        factorRowEntity.set("rightresult", examineCheckResultRow.getRightValue());
        factorRowEntity.set("diffbalance", examineCheckResultRow.getDifference());

        Map<String, String> dimMemberInfo = new HashMap<>(16);
        Map<String, String> diffMembers = examineCheckResultRow.getDiffMembers();
        if (diffMembers != null) {
            dimMemberInfo.putAll(examineRowMembersInfo);
            dimMemberInfo.putAll(diffMembers);

            String memberKey = examineCheckResultRow.getMemberKey();
            if (memberKey != null && memberKeyUsedDimMap.containsKey(memberKey)) {
                Set<String> usedDims = memberKeyUsedDimMap.get(memberKey);
                if (CollectionUtils.isNotEmpty(usedDims)) {
                    dimMemberInfo.keySet().removeIf(e -> !usedDims.contains(e));
                }
            }
        }

        setDimColMemberInfo(factorRowEntity, dimMemberInfo, dimNumMapToControlKey, iModelCacheHelper);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        String fieldName = event.getFieldName();
        if ("other_diminfo".equals(fieldName)) {
            //查看维度差异信息弹窗，暂未实现
        }
    }

    private void exportData() {
        // The export covers only this form's report process.
        ExamineCheckReportExportPlugin.getInstance().exportDataByReportProcess(this.getView(),
                Collections.singletonList(getReportProcessId()), this.getModelId());
    }

    /**
     * Every refresh and status update relies on this lookup, and an exception is thrown when the
     * report process has no check report.
     */
    private ExamineCheckReport getCurExamineCheckReport() {
        Long reportProcessId = getReportProcessId();
        ExamineCheckReport examineCheckReport = examineCheckReportService.queryCheckReportByReportProcess(reportProcessId);
        if(examineCheckReport == null){
            throw new KDBizException(ResManager.loadKDString("当前报表不存在勾稽检查报告。", "ExamineCheckReportPlugin_8", "epm-eb-formplugin"));
        }
        return examineCheckReport;
    }

    private ProcessTypeEnum getProcessType() {
        // Without a "processType" parameter the form is treated as a REPORT process, so
        // checkExportPerm applies its item check.
        Object processType = this.getFormCustomParam("processType");
        if (processType != null) {
            return ProcessTypeEnum.getProcessTypeByNumber(processType.toString());
        }
        return ProcessTypeEnum.REPORT;
    }

    @Override
    public Long getModelId() {
        // The model id is read from the "KEY_MODEL_ID" form parameter on first use, then served
        // from the page cache under the "model" key.
        String model_cache = this.getPageCache().get(MODEL);
        if(model_cache != null){
            return IDUtils.toLong(model_cache);
        }
        Object model_param = this.getFormCustomParam("KEY_MODEL_ID");
        this.getPageCache().put(MODEL, String.valueOf(model_param));
        return IDUtils.toLong(model_param);
    }

    private Long getReportProcessId() {
        // The "pkId" form parameter holds the report-process id; it is read again on each call and
        // is not cached.
        return IDUtils.toLong(this.getFormCustomParam("pkId"));
    }

    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        // Model metadata (dimensions and members) comes from a cache context per model, which is
        // created if absent.
        return ModelCacheContext.getOrCreate(this.getModelId());
    }
}
