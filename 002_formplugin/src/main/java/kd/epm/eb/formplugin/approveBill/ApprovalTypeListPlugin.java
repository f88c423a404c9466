/*
 * List form that shows approval types filtered to one selected model. The model id is kept as a
 * string in the page cache under "model". It is filled from the show parameter, from changes to
 * the model field, or on demand by getModelId. Every list query and every refreshBillList call
 * goes through getqFilter, which scopes rows to that model, or to -1 when none is set, and adds an
 * always-false condition when the permission check fails. Add and hyperlink clicks open the edit
 * form as a modal that receives the cached model id, and closing that form refreshes the list.
 * Delete asks for confirmation, leaves out types still used by eb_task rows in the model, deletes
 * the rest, writes a log entry and refreshes.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

public class ApprovalTypeListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String TOOLBARAP = "toolbarap";
    private static final String MODEL = "model";
    private static final String ADD = "add";
    private static final String DELETE = "delete";
    private static final String REFRESH = "refresh";
    private static final String BILLLIST = "billlistap";
    /**
     * Action id that links the close of the modal edit form back to a list refresh in
     * closedCallBack.
     */
    private static final String ADD_CLOSECALLBACK = "add_closecallback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model F7 lookup is narrowed in beforeF7Select, so this plugin registers itself as
        // its listener.
        BasedataEdit modelBaseDate = this.getView().getControl(MODEL);
        modelBaseDate.addBeforeF7SelectListener(this);
        this.addItemClickListeners(TOOLBARAP);
        BillList billList = this.getControl(BILLLIST);
        billList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                ApprovalTypeListPlugin.super.hyperLinkClick(e);
                // The focused row key is unboxed to long, then passed on as a string because
                // hyperLink and openAddPage work with string ids.
                long id = (Long)billList.getFocusRowPkId();
                hyperLink(String.valueOf(id));
            }
        });
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                // This hook runs on the list's own queries, so the model and permission scope also
                // applies to loads that do not go through refreshBillList.
                QFilter filter = getqFilter();
                setFilterEvent.getQFilters().add(filter);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = IDUtils.toLong(formShowParameter.getCustomParam(MODEL));
        // When no model id is passed, the cache stays empty, so getqFilter matches model -1 and
        // the refreshed list is empty.
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            this.getPageCache().put(MODEL, modelId.toString());
            this.modelChanged(modelId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ApprovalTypeListPlugin_10", "epm-eb-formplugin", new Object[0]));
            this.refreshBillList();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if(MODEL.equals(key)){
            DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL);
            if(model != null){
                Long modelId = model.getLong("id");
                // The chosen model is saved as the user's selection before the list is rescoped to
                // it.
                UserSelectUtils.saveUserSelectModelId(this.getView(),modelId);
                this.modelChanged(modelId);
            }else{
                // Clearing the cache makes getqFilter fall back to model -1, so the list is
                // emptied.
                this.getPageCache().put(MODEL,null);
                this.refreshBillList();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key){
            case ADD:
                // getModelId returns 0 when neither the cache nor the field holds a model; that 0
                // blocks opening the add form.
                long modelId = this.getModelId();
                if(modelId == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "ApprovalTypeListPlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.openAddPage((String)null);
                break;
            case DELETE:
                BillList billList = this.getControl(BILLLIST);
                ListSelectedRowCollection lists = billList.getSelectedRows();
                if(lists == null || lists.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据", "ApprovalTypeListPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // The delete itself runs in confirmCallBack, which matches on the "delete_comfirm"
                // callback id.
                this.getView().showConfirm(ResManager.loadKDString("将会删除所选审批类型，是否继续删除？", "ApprovalTypeListPlugin_3", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("delete_comfirm", this));
                break;
            case REFRESH:
                this.refreshBillList();
                break;
            default:
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if(MODEL.equals(key) && this.getControl(MODEL) != null){
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            // Any filters already on the control are kept, and the model filters from ModelUtil
            // are added; a null list is replaced by an empty one first.
            List<QFilter> qFilterList = ((BasedataEdit)this.getControl(MODEL)).getQFilters();
            if(qFilterList == null) {
                qFilterList = new ArrayList(16);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        // The delete runs only when the callback id matches and the result is Yes.
        if("delete_comfirm".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            this.delete();
        }
    }

    private void delete() {
        BillList billList = this.getControl(BILLLIST);
        // The selection is read again when the confirm callback runs, not taken from when the
        // button was clicked.
        ListSelectedRowCollection lists = billList.getSelectedRows();
        Set<Long> ids  = new HashSet(lists.size());
        for(ListSelectedRow list : lists){
            Long id = (Long)list.getPrimaryKeyValue();
            ids.add(id);
        }
        boolean qutoFlag = false;
        // Example: rows {1,2,3} are selected and a task uses type 2, so {1,3} are deleted and the
        // "skipped" tip is shown. If every selected id is in use, nothing is deleted and the
        // method returns early.
        Set<Long> qutoIds = this.check(ids);
        if(qutoIds.size() > 0){
            ids.removeAll(qutoIds);
            if(ids.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("所选审批类型已被任务引用，不可删除",
                        "ApprovalTypeListPlugin_4","epm-eb-formplugin",new Object[0]), Integer.valueOf(3000));
                return;
            }
            qutoFlag = true;
        }
        try {
            DeleteServiceHelper.delete("eb_approvaltype",new QFilter[]{new QFilter("id","in",ids)});
            if(qutoFlag){
                this.getView().showTipNotification(ResManager.loadKDString("删除成功,已自动跳过被任务引用的审批类型",
                        "ApprovalTypeListPlugin_5","epm-eb-formplugin",new Object[0]), Integer.valueOf(3000));
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ApprovalTypeListPlugin_6", "epm-eb-formplugin", new Object[0]));
            }
            this.writeSuccessLog(ResManager.loadKDString("删除", "ApprovalTypeListPlugin_7", "epm-eb-formplugin", new Object[0]),"");
        }catch(Exception e){
            this.writeFailLog(ResManager.loadKDString("删除", "ApprovalTypeListPlugin_7", "epm-eb-formplugin", new Object[0]),"");
            throw new KDBizException(e.getMessage());
        }
        this.refreshBillList();
    }

    private Set<Long> check(Set<Long> ids){
        Set<Long> qutoIds = new HashSet<>(16);
        // Only tasks in the current model count as references.
        QFilter modelFilter = new QFilter(MODEL,"=",this.getModelId());
        QFilter idsFilter = new QFilter("approvaltype","in",ids);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_task","id,approvaltype",new QFilter[]{modelFilter,idsFilter});
        if(dynamicObjects != null && dynamicObjects.size() > 0){
            for(DynamicObject dynamicObject : dynamicObjects){
                qutoIds.add(dynamicObject.getLong("approvaltype"));
            }
        }
        return qutoIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if(ADD_CLOSECALLBACK.equals(key)){
            this.refreshBillList();
        }
    }

    public void hyperLink(String id) {
        // The row may have been deleted since the list loaded; in that case a tip is shown and the
        // list is reloaded instead of opening the form.
        boolean exists = QueryServiceHelper.exists("eb_approvaltype",id);
        if(exists){
            this.openAddPage(id);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("该条数据不存在，可能已被删除","ApprovalTypeListPlugin_8","epm-eb-formplugin", new Object[0]));
            this.refreshBillList();
        }
    }

    private void openAddPage(String id) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_approvaltype");
        // The edit plugin reads this string back in afterCreateNewData as the record's model.
        showParameter.setCustomParam(MODEL,this.getPageCache().get(MODEL));
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("审批类型", "ApprovalTypeListPlugin_9", "epm-eb-formplugin", new Object[0]));
        // A null or empty id opens a new record. Otherwise the existing record is opened in edit
        // status, with its id set both as the key and as a custom parameter.
        if(StringUtils.isNotEmpty(id)){
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id",id);
        }else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().showForm(showParameter);
    }

    public void modelChanged(Long modelId) {
        this.getPageCache().put(MODEL, modelId.toString());
        this.refreshBillList();
    }

    private void refreshBillList() {
        QFilter filter = getqFilter();
        BillList billList = this.getView().getControl(BILLLIST);
        billList.setFilter(filter);
        // Clearing the selection keeps a later delete from acting on rows that may no longer match
        // the new filter.
        billList.setClearSelection(true);
        billList.refresh();
    }

    private Boolean checkPermission(){
        // The check is made for the current user against epm_model with the current model id, the
        // bgmd app and this form's entity, for a fixed permission item. Only a result of 1 counts
        // as allowed.
        int result = PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "epm_model",getModelId(), AppMetadataCache.getAppInfo("bgmd").getId()
                , this.getView().getEntityId(), "47150e89000000ac");
        return result == 1;
    }

    protected QFilter getqFilter() {
        QFilter qFilter = null;
        // An empty cache means no model is chosen; matching model -1 then returns no rows.
        Boolean nonModel = StringUtils.isEmpty(this.getPageCache().get(MODEL));
        if(!nonModel){
            qFilter = new QFilter(MODEL,"=",this.getModelId());
        }else {
            qFilter = new QFilter(MODEL, "=",-1);
        }
        // This adds a condition that can never match, so a user without permission sees an empty
        // list even when a model is selected.
        if(!checkPermission()){
            // always-false condition: without permission the list shows nothing
            qFilter.and(new QFilter("1", "=", 2));
        }
        return qFilter;
    }


    public Long getModelId() {
        String modelId = this.getPageCache().get(MODEL);
        // Lazy fallback: with an empty cache and a field model of id 42, "42" is cached and 42 is
        // returned. With no field value either, the result is 0.
        if(StringUtils.isEmpty(modelId)){
            DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL);
            if(model == null){
                return 0L;
            }
            modelId = model.getString("id");
            this.getPageCache().put(MODEL,modelId);
        }
        return Long.valueOf(modelId);
    }
}
