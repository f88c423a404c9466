/*
 * Lists the control-version records ("eb_controlversion") that belong to the model picked in the
 * "model" field, and lets the user add, edit and delete them. When the model changes, the choice
 * is saved for the user, the business-model column is shown or hidden, and the list reloads;
 * setFilter limits the list to that model's id. Add, the edit button and the row hyperlink all go
 * through showAddForm, which opens the edit form as a modal. The list refreshes when that form
 * closes and returns data. Delete asks for confirmation, then confirmCallBack removes every
 * selected row inside one transaction and clears the scenario-version cache.
 */
package kd.epm.eb.formplugin.control;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 控制版本列表插件
 *
 */
public class ControlVersionListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, BasedataFuzzySearchListener {
    /**
     * Toolbar item keys matched in itemClick; CLOSEREFRESHKEY is the close-callback id of the edit
     * form, DELETE is the confirm id checked in confirmCallBack, and BUSSMODEL is the column key
     * hidden by filedVisable.
     */
    public static final String BTN_ADD = "baritem_add",
            BTN_ALTER = "baritem_alter",
            BTN_DEL = "baritem_delete",
            BTN_REFRESH = "baritem_refresh",
            CLOSEREFRESHKEY = "closerefreshkey",
            BUSSMODEL = "bussmodel",
            DELETE = "delete";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick receives no toolbar clicks.
        this.addItemClickListeners("toolbarap");// 监听工具栏
        // Marks "model" as a custom control, so onGetControl can supply the rebuilt editor for it.
        this.getView().addCustomControls("model");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Restores the model the user picked before, so the list opens on it.
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue("model", modelId);
            this.reFreshBillList();
        } else {
            // With no model, getModelId returns 0, so setFilter matches only records whose model
            // is 0.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ControlVersionListPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 视图控制。非 bgmd 体系隐藏业务模型列
     */
    private void filedVisable() {
        Object model = this.getModel().getValue("model");
        // A null model hides nothing; the column is hidden only for a set model that is not a bgmd
        // model.
        if (model != null && !CommonUtils.isBgmdModel(((DynamicObject) model).getLong("id"))) {
            this.getView().<ListColumn>getControl(BUSSMODEL).setVisible(0);
        }
        this.getView().updateView();

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {// 体系
            // Narrows the models offered in the F7 picker to those PluginUtils allows for this
            // view.
            PluginUtils.setModelFilter(e, this.getView());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            case BTN_REFRESH:// 刷新
                reFreshBillList();
                break;
            case BTN_ADD:// 添加
                // A key of 0L tells showAddForm to open a blank form; the null doc is not read on
                // that path.
                showAddForm(0L,null);
                break;
            case BTN_ALTER:
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                // Editing needs exactly one row; zero or several selected rows only show a tip.
                if (rows.size() != 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请只选择一条记录进行修改。", "ControlVersionListPlugin_13", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                //编辑
                DynamicObject doc = QueryServiceHelper.queryOne("eb_controlversion", "model.id", new QFilter[]{new QFilter("id", "=", rows.get(0).getPrimaryKeyValue())});
                // The cast assumes the list's primary key values are Long.
                showAddForm((Long) rows.get(0).getPrimaryKeyValue(),doc);
                break;
            case BTN_DEL:
                BillList billListToDelete = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billListToDelete.getSelectedRows();
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要删除的行。", "ControlVersionListPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Nothing is deleted here; the listener routes the answer back to confirmCallBack
                // under the id DELETE.
                this.getView().showConfirm(ResManager.loadKDString("是否删除选择的数据", "ControlVersionListPlugin_14", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE, this));

                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the default hyperlink action so the focused row opens in edit mode through
        // showAddForm instead.
        args.setCancel(true);

        BillList billList = this.getControl("billlistap");
        Object focusRowPkId = billList.getFocusRowPkId();

        //编辑
        DynamicObject doc = QueryServiceHelper.queryOne("eb_controlversion", "model.id", new QFilter[]{new QFilter("id", "=", focusRowPkId)});
        showAddForm((Long) focusRowPkId,doc);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list reloads only when the closed form returned data; closing it without data leaves
        // the list as it was.
        if (closedCallBackEvent.getReturnData() != null) {
            this.reFreshBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        if (DELETE.equals(confirmId)) {
            // Only a Yes result runs the deletion; any other answer does nothing.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                deteControlVersion();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        // The order matters: the choice is saved first, then the column visibility is set, then
        // the list reloads under the new filter, and last the model-change handling runs.
        if ("MODEL".equalsIgnoreCase(propName)) {
            this.saveUserSelectModel();
            this.filedVisable();
            this.reFreshBillList();
            this.dealModelChanged4Bg(e);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if ("model".equals(key)) {
            // The rebuilt editor is bound to this view and model, and it takes this plugin as
            // listener, so beforeF7Select and handleData fire for it.
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(this.getView());
            b.setModel(this.getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Hands the fuzzy-search results to the shared helper, which rewrites them.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            if ("billlistap".equals(billList.getKey())) {
                // Runs on every list load; getModelId gives 0 when no model is set.
                e.getQFilters().add(new QFilter("model", "=", this.getModelId()));
            }
        }
    }

    @Override
    public Long getModelId() {
        // 0L is the fallback value for "no model selected".
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    public void deteControlVersion() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // TX.required joins the current transaction or opens a new one; try-with-resources ends it
        // on exit.
        try (TXHandle th = TX.required()){
            try {
                // Only the first selected key is logged, but the "in" filter deletes every
                // selected key; for example, selecting rows 11 and 12 deletes both and logs "11".
                Long pkid = Long.parseLong(String.valueOf(selectedRows.get(0).getPrimaryKeyValue()));
                QFilter idqfilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
                DeleteServiceHelper.delete("eb_controlversion", new QFilter[]{idqfilter});
                this.writeSuccessLog(ResManager.loadKDString("删除", "ControlVersionListPlugin_3", "epm-eb-formplugin", new Object[0]), pkid.toString());
                //清理缓存
                CacheServiceHelper.clearCacheByScenVer();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ControlVersionListPlugin_4", "epm-eb-formplugin", new Object[0]));
            } catch (Exception e1) {
                // Marks the rollback, logs the failure and rethrows with the cause's message; the
                // refresh below is skipped in that case.
                th.markRollback();
                this.writeFailLog(ResManager.loadKDString("删除", "ControlVersionListPlugin_3", "epm-eb-formplugin", new Object[0]), "");
                throw new KDBizException(ResManager.loadResFormat("删除失败%1", "ControlVersionListPlugin_5", "epm-eb-formplugin", e1.getMessage()));
            }
        }
        // Runs after the transaction has closed, so the reloaded list reflects the commit.
        this.reFreshBillList();
    }

    public void saveUserSelectModel() {
        Object obj = this.getModel().getValue("model");
        // The instanceof check also skips a null model.
        if (obj instanceof DynamicObject) {
            Long modelId = ((DynamicObject) obj).getLong("id");
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }
    }

    private void reFreshBillList() {
        // 刷新前按体系控制业务模型列显隐
        filedVisable();
        BillList billList = this.getControl("billlistap");
        // Clears the selection so keys of deleted rows do not stay selected across the refresh.
        billList.clearSelection();
        billList.refresh();
    }

    public DynamicObject getBizModel() {
        return (DynamicObject) this.getModel().getValue("model");
    }

    /**
     * 显示添加页面
     *
     * @param fpkid 控制版本主键，0 表示新建
     * @param doc   修改时所选控制版本的体系信息
     */
    private void showAddForm(Long fpkid,DynamicObject doc) {
        DynamicObject model = this.getBizModel();
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "ControlVersionListPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Long modelId = model.getLong("id");
        BaseShowParameter base = new BaseShowParameter();
        // Any non-zero key means edit mode; 0L means a new record.
        if (fpkid != 0L) {
            // 修改控制版本
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_controlversion");
            openParameter.put("pkId", String.valueOf(fpkid));
            openParameter.put("KEY_MODEL_ID", modelId);
            base = (BaseShowParameter) FormShowParameter.createFormShowParameter(openParameter);
            base.setPkId(fpkid);
            base.setBillStatus(BillOperationStatus.EDIT);
            // The record's own model goes in as "model", while KEY_MODEL_ID carries the list's
            // current model.
            base.setCustomParam("model", doc.get("model.id"));
        } else {
            // 新建
            base.setBillStatus(BillOperationStatus.ADDNEW);
            base.setFormId("eb_controlversion");
            Map<String, Object> params = new HashMap<>(16);
            params.put("KEY_MODEL_ID", modelId);
            base.setCustomParams(params);
        }
        // Opens modally in "_submaintab_"; when closed, closedCallBack receives it under
        // CLOSEREFRESHKEY.
        base.getOpenStyle().setShowType(ShowType.Modal);
        base.getOpenStyle().setTargetKey("_submaintab_");
        final CloseCallBack closeCallBack = new CloseCallBack(this, CLOSEREFRESHKEY);
        base.setCloseCallBack(closeCallBack);
        this.getView().showForm(base);
    }

    public String getModelFieldKey() {
        // Key of the model field, which matches the key used by getValue("model") throughout.
        return "model";
    }

    @Override
    protected void addColumnKeysToHide(Set<String> colsToHide) {
        super.addColumnKeysToHide(colsToHide);
        // The business-model column is decided by the current model; the id is 0 when none is
        // chosen.
        Long modelId = getModelId();
        // 业务模型字段根据体系判断
        ModelUtil.hideBussModelNameByEbOrBgModel(colsToHide, modelId);
    }
}
