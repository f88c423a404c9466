/*
 * Base bill plugin that runs once the bill data loads. It builds a CentralAppShowInfo from the
 * approval bill, narrows it by plan and by permission, runs a mutex check, and then opens the
 * approval page as a child form. The approval bill is built lazily from the form's data entity and
 * cached in a field, and every step shares the same show info object. Subclasses fill in the empty
 * hooks for plan filtering, permission filtering, mutex checking, approve info and show type. When
 * the child form closes with the close action, this view closes too.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.centralapproval.AppBillDataFilterService;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.centralapproval.ShowInfoCreateUtil;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.MutexLockInfo;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class BaseAppBillShowPlugin extends AbstractBillPlugIn {
    public static final Log log = LogFactory.getLog(CentralAppBillShowPlugin.class);

    /**
     * Each step of afterLoadData fills this object in place, and it is finally passed to the form
     * opener, so the steps must run in that order.
     */
    protected final CentralAppShowInfo showInfo = new CentralAppShowInfo();
    protected ApproveBill approveBill = null;


    /**
     * Order matters: filtering works on the base show info built first, and the page opened last
     * reads whatever the earlier steps left in showInfo.
     */
    @Override
    public void afterLoadData(EventObject e) {
        //初始化显示基础数据
        initBaseShowInfo();
        //根据创建单据时选择的方案过滤数据
        filterData();
        //进行互斥检查
        checkMutex();
        //显示审批单据界面
        showApprovePage();

    }

    protected void checkMutex() {

    }

    private void initBaseShowInfo() {
        ApproveBill approveBill = getApproveBill();
        ShowInfoCreateUtil.getInstance().initBaseShowInfo(showInfo, approveBill, null);
    }

    private void filterData() {
        filterDataByPlan();
        filterDataByPerm();
    }


    protected void filterDataByPlan() {

    }

    protected void filterDataByPerm() {
    }


    private void showApprovePage() {
        //页面显示之前，业务处理
        beforeShowApprovePage();

        //页面参数设置
        BaseShowParameter showParameter = getBaseShowParameter();
        // The node number comes from the CURNODE custom parameter this form was opened with and is
        // passed on as approveNodeNumber. It may be null.
        String curNode = getCurNode();
        showParameter.setCustomParam("approveNodeNumber", curNode);

        // The cached JSON string is passed through unparsed; getCurMutex is the way to read it
        // back as a MutexLockInfo.
        showParameter.setCustomParam("mutexInfo", getPageCache().get("curMutex"));

        //单据显示
        getView().showForm(showParameter);
    }

    protected MutexLockInfo getCurMutex() {
        String curMutex = getPageCache().get("curMutex");
        if (StringUtils.isEmpty(curMutex)) {
            return null;
        }
        return SerializationUtils.fromJsonString(curMutex, MutexLockInfo.class);
    }

    protected String getCurNode() {
        return (String) getView().getFormShowParameter().getCustomParam("CURNODE");
    }


    protected void beforeShowApprovePage() {
        ApproveBill approveBill = getApproveBill();
        ShowInfoCreateUtil.getInstance().initShowInfoBaseData(showInfo, approveBill);
        setApproveInfo();
    }


    protected void setApproveInfo() {
    }


    protected BaseShowParameter getBaseShowParameter() {
        BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().openAuditForm(showInfo, getBillShowType(), true);
        // The close action id lets closedCallBack recognize when the child form closes, so it can
        // close this view as well.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        return baseShowParameter;
    }


    protected ApproveBill getApproveBill() {
        // Built at most once per plugin instance, so later calls return the same object even if
        // the data entity changes.
        if (this.approveBill == null)
            this.approveBill = getCurApproveBill();
        return this.approveBill;
    }

    protected ApproveBill getCurApproveBill() {
        DynamicObject dataEntity = getModel().getDataEntity();
        return ApproveBillUtil.getInstance().createApproveBill(dataEntity);
    }


    protected Set<Long> getDimMemInPerm(String dimNum, Set<Long> bizModels, DataPermTypeEnum perm) {
        Long usrId = CentralAppBillService.getInstance().getUserId();
        return AppBillDataFilterService.getInstance().getDimMemInPerm(dimNum, bizModels, getModelId(), perm, usrId);
    }


    protected boolean isModelAdmin() {
        return CentralAppBillService.getInstance().isModelAdmin(this.getModelId());
    }


    protected void getEntryInfos(List<ApproveBillEntry> entity) {
        Set<String> reportBillNos = new HashSet<>(16);
        // LinkedHashSet keeps templates in the order the service adds them, unlike the other two
        // sets.
        Set<Long> templates = new LinkedHashSet<>(16);
        Set<Long> orgSet = new HashSet<>(16);
        AppBillDataFilterService.getInstance().getEntryInfos(entity, reportBillNos, templates, orgSet, this.getModelId());

        // The string "0" is removed after collection, so it never reaches the show info.
        reportBillNos.remove("0");

        showInfo.setReportBillNos(reportBillNos);
        showInfo.setTemplates(templates);
        showInfo.setEntitySet(orgSet);
    }

    protected void filterDataByPlan(String centralAppPlan) {
        ApproveBill approveBill = getApproveBill();
        List<ApprovePlan> plans = CentralAppBillService.getInstance().getPlanByCenApproveBill(approveBill, centralAppPlan);
        ShowInfoCreateUtil.getInstance().filterDataByPlan(showInfo, approveBill, plans);
    }




    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("close".equals(key)) {
            getView().close();
        }

    }

    protected String getBillShowType() {
        return "";
    }

    /**
     * Returns 0L when no model is selected, so callers always get a non-null id.
     */
    protected Long getModelId(){
        DynamicObject modelObj = (DynamicObject)this.getModel().getValue("model");
        if(modelObj == null){
            return 0L;
        }else{
            return modelObj.getLong("id");
        }
    }

    protected Long getUserId(){
        return UserUtils.getUserId();
    }

    /**
     * True only when a parent view exists and its entity id starts with "wf". In that case
     * getPermType asks for write permission instead of read.
     */
    protected boolean isFromApproveList() {
        IFormView parentView = getView().getParentView();
        if(parentView == null){
            return false;
        }
        String entityId = parentView.getEntityId();
        return entityId.startsWith("wf");
    }

    protected DataPermTypeEnum getPermType(){
        return isFromApproveList() ? DataPermTypeEnum.WRITE : DataPermTypeEnum.READ;
    }

}
