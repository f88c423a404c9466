/*
 * Lists data sources and opens the add and edit pages as modal epm_datasource forms. Any close of
 * those forms refreshes the list. Deleting takes exactly one selected row that is not referenced
 * ("quote" = "1") and asks for confirmation. Between the click and the confirmation callback, the
 * row id is held in the page cache under "deleteId".
 */
package kd.epm.eb.formplugin.model;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class EpmDataSourceListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Delete works on one row only; zero or several selected rows are rejected.
        if ("btn_delete".equals(itemKey)) {
            BillList control = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = control.getSelectedRows();
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EpmDataSourceListPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            // A data source referenced by a model cannot be deleted, so the confirm prompt is
            // never shown for it.
            boolean checkquate = this.checkquote(primaryKeyValue);
            if (checkquate) {
                this.getView().showTipNotification(ResManager.loadKDString("选中的数据源已经被体系引用，不可删除。", "EpmDataSourceListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The id is kept in the page cache because the confirmation answer arrives in a
            // separate callback; the item key "btn_delete" is the callback id that routes it back.
            this.getPageCache().put("deleteId", primaryKeyValue.toString());
            this.getView().showConfirm(ResManager.loadKDString("是否删除所选中的内容？", "EpmDataSourceListPlugin_2", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemKey));

        } else if ("btn_add".equals(itemKey)) {
            // Opens an empty epm_datasource form in add mode; its close event comes back through
            // closedCallBack, which refreshes the list.
            BaseShowParameter showparameter = new BaseShowParameter();
            showparameter.setStatus(OperationStatus.ADDNEW);
            showparameter.setCaption(ResManager.loadKDString("数据源", "EpmDataSourceListPlugin_3", "epm-eb-formplugin", new Object[0]));
            showparameter.setFormId("epm_datasource");
            showparameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, itemKey);
            showparameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showparameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Only a Yes on the delete prompt acts; No or any other callback id does nothing.
        if (MessageBoxResult.Yes == result) {
            if ("btn_delete".equals(callBackId)) {
                String deleteId = this.getPageCache().get("deleteId");
                // A missing cache entry skips the delete. Setting it to null afterwards keeps a
                // repeated confirmation from deleting again, while the list is refreshed either
                // way.
                if (deleteId != null) {
                    DeleteServiceHelper.delete("epm_datasource", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(deleteId))});
                    this.getPageCache().put("deleteId", null);
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "EpmDataSourceListPlugin_4", "epm-eb-formplugin", new Object[0]));
                }
                refreshList();
            }
        }
    }

    /**
     * Refreshes for every closed child form, add or edit, whether or not it saved anything.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        refreshList();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        super.billListHyperLinkClick(args);
        // The default hyperlink open is cancelled and replaced by the edit form opened as a modal,
        // so its close also triggers the list refresh.
        args.setCancel(true);
        Object pkid = ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "epm_datasource");
        // The focused row's primary key is passed as a string under "pkId" to open that record for
        // editing.
        openParameter.put("pkId", String.valueOf(pkid));
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCaption(ResManager.loadKDString("数据源配置", "EpmDataSourceListPlugin_5", "epm-eb-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_edit"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
    }

    /**
     * Returns true when a record with this id also has "quote" = "1"; both filters must match for
     * the query to find it.
     */
    private boolean checkquote(Object id) {
        QFilter qf1 = new QFilter("id", "=", IDUtils.toLong(id));
        QFilter qf2 = new QFilter("quote", "=", "1");
        return QueryServiceHelper.exists("epm_datasource", new QFilter[]{qf1, qf2});
    }

    /**
     * Reloads the rows and clears the selection, so a deleted row is no longer counted as
     * selected.
     */
    private void refreshList() {
        BillList billlist = this.getControl("billlistap");
        billlist.refresh();
        billlist.clearSelection();
    }
}
