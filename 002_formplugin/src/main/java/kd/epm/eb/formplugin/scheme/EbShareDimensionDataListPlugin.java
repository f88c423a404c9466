/*
 * Lists shared dimension data for one model chosen in the list's model field. The model lookup is
 * narrowed by ModelUtil's filter, and the model defaults from the user's saved selection. Changing
 * the model saves that selection and refreshes the list, whose filter follows getModelId. Opening
 * a new record requires a chosen model and passes its id on. The enable and disable buttons load
 * the selected rows' id and status, and reject the batch if any row is already in the target
 * state. Otherwise they flip every status, save in one update and refresh.
 */
package kd.epm.eb.formplugin.scheme;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * @desc: 共享维数据界面插件
 */
public class EbShareDimensionDataListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelEdit = (BasedataEdit) this.getControl("model");
        // Registers this plugin so beforeF7Select runs when the model lookup opens.
        modelEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        // The field is set only when the utility returns a non-null id, so it stays blank
        // otherwise.
        if(IDUtils.isNotNull(modelId)){
            this.getModel().setValue("model",modelId);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals("model")) {
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
            // Appends to the lookup's existing filter list in place, so the model restrictions add
            // to any filters already there.
            qFilters.addAll(ModelUtil.getModelFilter(this.getView()));
            NewF7Utils.dealSelectRows(parameter, beforeF7SelectEvent);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // With no model chosen, getModelId gives 0, so the filter becomes model = 0.
        QFilter qModelAndBuilder = new QFilter("model", "=", getModelId());
        e.addCustomQFilter(qModelAndBuilder);

    }

    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // 0L stands for "no model"; beforeShowBill tests for exactly this value.
        Long modelId = 0L;
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (key.equals("model")) {
            Object obj = getModel().getValue("model");
            // The user selection is saved only when a model object is present, but the list
            // refreshes even when the field is cleared.
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
            }
            BillList billList = this.getControl("billlistap");
            // Refreshing re-applies setFilter with the new model id.
            billList.refresh();
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter showParameter = e.getParameter();
        // Only add-new is gated on a model; opening existing records passes through.
        if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            long modelId = getModelId();
            if (modelId==0L){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系","EbShareDimensionDataListPlugin_0", "epm-eb-formplugin"));
                e.setCancel(true);
            } else{
                // The model id is passed as a string custom param.
                showParameter.setCustomParam("model", String.valueOf(getModelId()));
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btnenable":
                itemClick_enable();
                break;
            case "btndisable":
                itemClick_disable();
                break;
            default:
                break;
        }
    }


    /**
     * 功能描述: 启用按钮
     */
    public void itemClick_enable() {
        // queryData returns null when nothing is selected or the list control is absent, and
        // enableAndDisable then returns false, so no success message appears.
        DynamicObject[] shareDims = queryData(true);
        if (enableAndDisable(shareDims, true)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "CurrencyConvertListPlugin_4", "epm-eb-formplugin"), 1000);
        }
    }

    /**
     * 功能描述: 禁用按钮
     */
    public void itemClick_disable() {
        DynamicObject[] shareDims = queryData(false);
        if (enableAndDisable(shareDims, false)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "CurrencyConvertListPlugin_5", "epm-eb-formplugin"), 1000);
        }
    }

    private DynamicObject[] queryData(boolean isEnable) {
        DynamicObject[] objs = null;
        BillList list = this.getControl("billlistap");
        if (list != null) {
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (!rows.isEmpty()) {
                QFBuilder builder = new QFBuilder();
                // Loads only the id and status of the selected rows by their primary keys.
                builder.add("id", "in", rows.getPrimaryKeyValues());
                objs = BusinessDataServiceHelper.load("eb_sharedimensiondata",
                        "id, status", builder.toArray());
            } else {
                if (isEnable) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择启用的记录。",
                            "EbShareDimensionDataListPlugin_3", "epm-eb-formplugin"),
                            1000);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择禁用的记录。",
                            "EbShareDimensionDataListPlugin_31", "epm-eb-formplugin"),
                            1000);
                }
            }
        }
        return objs;
    }

    private boolean enableAndDisable(DynamicObject[] shareDims, boolean isEnable) {
        // Returns false without a tip here; queryData has already shown one for an empty
        // selection.
        if (shareDims == null || shareDims.length == 0) {
            return false;
        }
        // Checks and sets run in one loop. Enabling [disabled, enabled] sets the first in memory,
        // fails on the second and returns before update, so nothing is saved.
        for (DynamicObject obj : shareDims) {
            boolean status = obj.getBoolean("status");
            if (isEnable) {
                if (status) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在已经启用的数据记录，不能再启用。",
                                    "EbShareDimensionDataListPlugin_1", "epm-eb-formplugin"),
                            1000);
                    return false;
                }
            } else {
                if (!status) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在已经禁用的数据记录，不能再禁用。",
                                    "EbShareDimensionDataListPlugin_2", "epm-eb-formplugin")
                            , 1000);
                    return false;
                }
            }
            // status true means enabled, false means disabled.
            obj.set("status", isEnable);
        }
        // Reached only after every record passed, so all changes persist together in one call.
        SaveServiceHelper.update(shareDims);
        BillList list = this.getControl("billlistap");
        if (list != null) {
            // Reloads the rows so the list shows the new statuses.
            list.refreshData();
        }
        return true;
    }}
