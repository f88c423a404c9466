/*
 * Backs the budget apply bill list, where the toolbar, hyperlinks and operations act on bills of
 * the current model. Toolbar clicks open a new apply or collect bill for the org node focused in
 * the scheme tree, but only after a leaf check, a duplicate check and scheme state checks; the new
 * form's close callback then refreshes the list. An unsubmit on bills in status "C" is first
 * checked by the central approval service. If that check returns a message, the operation is
 * cancelled and a confirm box is shown, and its OK in confirmCallBack runs the unsubmit through
 * the operation service. Deleting bills removes their attachments afterwards, and clicking a bill
 * number opens the bill in the parent view in edit or view status.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAttachmentHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.applybill.util.BgApplyBillListBasePlugin;

/**
 * 预算单列表（即全部预算单）
 *
 */
public class BgApplybillListPlugin extends BgApplyBillListBasePlugin implements TreeNodeClickListener, BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(BgApplybillListPlugin.class);

	/**
	 * Action id of the close callback put on the new bill form; billClosedCallBack refreshes the
	 * bill list only when this id comes back.
	 */
	private static final String APPLY_ADD = "applyAdd";
	
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Keys not listed fall to default and do nothing beyond the base class handling done
        // above.
        switch (itemKey) {
            case "btn_new":
                showAddNewForm(true);  //新增申报单
                break;
            case "btn_new_c":
                showAddNewForm(false);   //新增汇总单
                break;
            case "btn_reflesh":
                initSchemeTree();  //刷新方案树
                break;
            case "view_workflow":
                viewWorkFlow();  //查看此单据的工作流信息
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the unsubmit operation is intercepted; every other operation passes through
        // unchanged.
        if (!(source instanceof UnSubmit)) {
            return;
        }
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }
        List<Long> billHasSubmitIdList = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            String billStatus = selectedRow.getBillStatus();
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            // Only rows with status "C" and a primary key take part in the central approval check;
            // if none qualify, the unsubmit goes ahead without a prompt.
            if ("C".equals(billStatus) && primaryKeyValue != null) {
                billHasSubmitIdList.add(IDUtils.toLong(primaryKeyValue));
            }
        }
        if (billHasSubmitIdList.size() == 0) {
            return;
        }
        // The filter pins the lookup to the current model, so an id from another model yields no
        // bill.
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and("id", "in", billHasSubmitIdList);
        Map<Object, DynamicObject> billDynamicMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", filter.toArray());
        Collection<DynamicObject> billObjs = billDynamicMap.values();
        // Removes from the loaded map's values, in place, every bill not created by the current
        // user unless that user is a model manager; an empty result lets the unsubmit go ahead
        // without the check.
        this.filterCreator(billObjs);

        if (billObjs.isEmpty()) {
            return;
        }
        Map<String, String> bills = new HashMap<>(16);
        for (DynamicObject applyBillDynamicObj : billObjs) {
            String billNumber = applyBillDynamicObj.getString("billnumber");
            String billType = applyBillDynamicObj.getString("billtype");
            // Bills lacking a number or type are left out of the map sent to the check; a repeated
            // bill number keeps the last type seen.
            if (StringUtils.isEmpty(billNumber) || StringUtils.isEmpty(billType)) {
                continue;
            }
            bills.put(billNumber, billType);
        }
        // A non-empty message means the revoke needs confirming: the operation is cancelled here
        // and redone in confirmCallBack under callback id "unSubmit" only if the user does not
        // cancel.
        String confirmMessage = CentralAppBillService.getInstance().checkBeforeRevoke(bills);
        if (StringUtils.isNotEmpty(confirmMessage)) {
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unSubmit", this));
            args.setCancel(true);
        }
    }

    /* 删除后清理附件 */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);

        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // Attachments are removed for every row selected for the delete, keyed by its primary key
        // as a Long.
        if(StringUtils.equals(operateKey,"delete")){
            Set<Long> billIds = new HashSet<>(16);
            ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
            for (ListSelectedRow data : listSelectedData) {
                billIds.add(IDUtils.toLong(data.getPrimaryKeyValue()));
            }
            ApplyBillAttachmentHelper.removeApplyBillAttachments(billIds);
        }
    }

    /**
     * Model managers keep all bills; for anyone else only bills whose creator id equals the
     * current user stay in the collection, which is changed in place.
     */
    private void filterCreator(Collection<DynamicObject> bills) {
        Long currentUserid = this.getUserId();
        boolean isModelManager = this.isModelManager(currentUserid);
        if (!isModelManager) {
            bills.removeIf(bill -> {
                return !this.checkCreator(bill, currentUserid);
            });
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only a click on the bill number is taken over: the default open is cancelled and the
        // bill is shown in the parent view instead.
        if (StringUtils.equals("billnumber", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IFormView parentView = this.getView().getParentView();
            Object objId = this.getFocusRowPkId();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objId, "eb_bgapplybill");
            ApplyBillType billType = ApplyBillType.getBillTypeByNumber(dynamicObject.getString("billtype"));  //申请单据类型

            //按单据类型获取单据的展示参数
            BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(dynamicObject.getLong("applyscheme.id"), getModelId(), null, billType);

            Long orgId = dynamicObject.getLong("org.id");
            baseShowParameter.setCustomParam("orgId", orgId);
            baseShowParameter.setPkId(this.getFocusRowPkId());
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String billStatus = dynamicObject.getString("billstatus");
            baseShowParameter.setStatus(OperationStatus.EDIT);
            // Status "D" or "B" opens the bill read-only; any other status opens it for editing.
            if (!"D".equals(billStatus) && !"B".equals(billStatus)) {
                baseShowParameter.setStatus(OperationStatus.EDIT);
            } else {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            }
            // A user who is neither the creator nor a model manager always gets view status plus
            // the NOT_CREATOR flag, whatever the bill status.
            if (!this.checkCreator(dynamicObject)) {
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setCustomParam("NOT_CREATOR", "true");
            }
            // Page id joins this page's id with the bill id, so opening the same bill twice gives
            // the same page id.
            baseShowParameter.setPageId(this.getView().getPageId() + objId.toString());
            baseShowParameter.setParentPageId(parentView.getPageId());
            baseShowParameter.setParentFormId(parentView.getEntityId());
            parentView.showForm(baseShowParameter);
            // Sends the showForm issued on the parent view on to the client through this view.
            this.getView().sendFormAction(parentView);
        }

    }

    /**
    *   创建人或者是模型管理员才可以修改和删除
    * @param dynamicObject
    * @return
    */
    private boolean checkCreator(DynamicObject dynamicObject) {
        Long userId = this.getUserId();
        // True when the current user is the creator; otherwise the result is whether the user is a
        // model manager.
        return this.checkCreator(dynamicObject, userId) ? true : this.isModelManager(userId);
    }

    private boolean checkCreator(DynamicObject dynamicObject, Long currentUser) {
        Long creator = dynamicObject.getLong("creater.id");
        // A missing creator id never matches, so such a bill counts as not created by the user.
        return creator != null && creator.equals(currentUser);
    }

    /**
     * 列表新增：按选中的组织节点新增单据
     * isApply:true新增申报单，只能在末级组织新增
     * isApply:false新增汇总单，只能在非末级组织新增
     * @param isApply
     */
    private void showAddNewForm(boolean isApply) {
        TreeView treeView = (TreeView)this.getControl("treeviewap");
        Map<String, Object> focusNodeData = treeView.getTreeState().getFocusNode();
        // The focused node id must split on "_" into at least five parts, read in order as data
        // type, year, version, scheme and org. For id "1_2_3_4_5" the scheme id is 4 and the org
        // id is 5. A shorter id, or no focused node, shows the select-org tip instead.
        if (focusNodeData != null && ((String)focusNodeData.get("id")).split("_").length >= 5) {
            String[] focus = ((String)focusNodeData.get("id")).split("_");
            Long datatypeId = IDUtils.toLong(focus[0]);
            Long yearId = IDUtils.toLong(focus[1]);
            Long versionId = IDUtils.toLong(focus[2]);
            Long schemeId = IDUtils.toLong(focus[3]);
            Long orgId = IDUtils.toLong(focus[4]);
            // The checks run in order and stop at the first that fails, each showing its own tip:
            // leaf level of the org, an existing bill of the same type, scheme still assigned,
            // scheme not closed.
            if (this.memberLimitAdd(isApply, schemeId, orgId)) {
                return;
            }

            if (this.validateAdd((String)focusNodeData.get("id"), isApply)) {
                return;
            }

            if (!ReportSchemeAssignService.checkSchemeAssgin(yearId, versionId, datatypeId, schemeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u6240\u5728\u7684\u65b9\u6848\u5df2\u7ecf\u88ab\u53d6\u6d88\u4e0b\u8fbe\u3002", "ApplyBgApplybillListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

            if (ReportSchemeService.getInstance().isSchemeClose(schemeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u6240\u5728\u7684\u65b9\u6848\u5df2\u7ecf\u88ab\u5173\u95ed\u3002", "ApplyBgApplybillListPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // isApply picks the apply type, otherwise the collect type; only the collect form also
            // gets the selected org as collectOrgId.
            ApplyBillType applyBillType = isApply ? ApplyBillType.APPLY : ApplyBillType.COLLECY;
            BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(schemeId, yearId, versionId, datatypeId, orgId, getModelId(), null, applyBillType);
            if (!isApply) {
                //汇总单传入选中的汇总组织
                baseShowParameter.setCustomParam("collectOrgId", orgId);
            }
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            // The close callback lets billClosedCallBack refresh the list once the new bill form
            // closes.
            CloseCallBack closeCallBack = new CloseCallBack(this,APPLY_ADD);
            baseShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(baseShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ec4\u7ec7\u8282\u70b9", "ApplyBgApplybillListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    private Boolean memberLimitAdd(boolean isApply, Long schemeId, Long orgId) {
        // Returns true when the add must be stopped: apply bills need a leaf org member and
        // collect bills a non-leaf one, looked up in the Entity view of the scheme's business
        // range. A scheme not found throws a KDBizException instead.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_rptscheme", "bizrange", new QFilter[]{new QFilter("id", "=", schemeId)});
        if (object == null) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u65b9\u6848\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664\u3002", "ApplyBgApplybillListPlugin_10", "epm-eb-formplugin", new Object[0]));
        } else {
            Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel(object.getLong("bizrange.id"));
            Member member = modelCache.getMember("Entity", viewsByBusModel.get("Entity"), orgId);
            if (isApply) {
                if (!member.isLeaf()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u5728\u672b\u7ea7\u7ec4\u7ec7\u65b0\u589e\u7533\u62a5\u5355\u636e", "ApplyBgApplybillListPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return true;
                }
            } else if (member.isLeaf()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u5728\u975e\u672b\u7ea7\u7ec4\u7ec7\u65b0\u589e\u6c47\u603b\u5355\u636e", "ApplyBgApplybillListPlugin_4", "epm-eb-formplugin", new Object[0]));
                return true;
            }

            return false;
        }
    }

	/**
	 * 关闭子界面回调用，刷新数据
	 *
	 */
	public void billClosedCallBack(BillClosedCallBackEvent e) {
		// Only the close callback set in showAddNewForm triggers a refresh.
		String key = e.getCloseCallBack().getActionId();
		if (APPLY_ADD.equals(key)) {
			refleshRightBillList();
		}
	}
    
    /**
     * @param focusNode
     * @param isApply
     * @return 该组织在该维度组合下的方案中已存在同类型单据时返回true，不能新增
     */
    private boolean validateAdd(String focusNode, boolean isApply) {

        // Bill type number and display name default to the apply type and are swapped for the
        // collect type when isApply is false; the name is shown in the tip.
        String billtype = ApplyBillType.APPLY.getNumber();
        String tinfo = ApplyBillType.APPLY.getName();

        if (!isApply) {
            billtype = ApplyBillType.COLLECY.getNumber();
            tinfo = ApplyBillType.COLLECY.getName();
        }

        // Uses the same node id layout as showAddNewForm: index 0 data type, 1 year, 2 version, 3
        // scheme, 4 org.
        String[] focus = focusNode.split("_");
        QFBuilder qfBuilder = new QFBuilder("applyscheme", "=", IDUtils.toLong(focus[3]));
        qfBuilder.add("datatype", "=", IDUtils.toLong(focus[0]));
        qfBuilder.add("year", "=", IDUtils.toLong(focus[1]));
        qfBuilder.add("version", "=", IDUtils.toLong(focus[2]));
        qfBuilder.add("org.id", "=", IDUtils.toLong(focus[4]));
        qfBuilder.add("billtype", "=", billtype);

        // Any existing bill matching all six fields blocks the add, so this list never creates a
        // second bill of one type for the same org, scheme, data type, year and version.
        if (QueryServiceHelper.exists("eb_bgapplybill", qfBuilder.toArrays())) {
            this.getView().showTipNotification(ResManager.loadResFormat("\u8be5\u7ec4\u7ec7\u5728\u8be5\u7ef4\u5ea6\u7ec4\u5408\u4e0b\u7684\u65b9\u6848\u4e2d\u5df2\u7ecf\u5b58\u5728[%1]", "ApplyBgApplybillListPlugin_5", "epm-eb-formplugin", new Object[]{tinfo}));
            return true;
        }
        return false;
    }

    /**
     * 查看工作流
     */
    private void viewWorkFlow() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Workflow can be shown for exactly one selected row; none or several rows show a tip.
        if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002", "ApplyBgApplybillListPlugin_6", "epm-eb-formplugin", new Object[0]));
        } else {
            ListSelectedRow row = selectedRows.iterator().next();
            Long key = Long.parseLong(row.getPrimaryKeyValue().toString());
            String billNo = row.getNumber();
            // The bill type is read from the database by id, then passed with the bill number to
            // the central approval service.
            DynamicObject bill = QueryServiceHelper.queryOne("eb_bgapplybill", "billtype", new QFilter[]{new QFilter("id", "=", key)});
            String billType = bill.getString("billtype");
            CentralAppBillService.getInstance().viewWorkFlow(billNo, billType, this.getView());
        }
    }

    /**
     * 撤销
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (!"unSubmit".equals(callBackId)) {
            return;
        }
        // Any result other than Cancel runs the unsubmit.
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }

        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        OperateOption op = OperateOption.create();
        op.setVariableValue("currbizappid", "bgmd");
        // Runs unsubmit on every selected row's key, with currbizappid set to "bgmd" in the
        // option.
        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit", "eb_bgapplybill", selectedRows.getPrimaryKeyValues(), op);
        if (operationResult.isSuccess()) {
            log.info("BgApplyBillListPlugin.unSubmit: successful");
            this.refleshRightBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("\u64a4\u9500\u6210\u529f\u3002", "ApplyBgApplybillListPlugin_7", "epm-eb-formplugin", new Object[0]));
        } else {
             // On failure a KDBizException is thrown instead of a notification, and the list is
             // not refreshed.
             throw new KDBizException(ResManager.loadKDString("\u64a4\u9500\u5931\u8d25\u3002", "ApplyBgApplybillListPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }
}
