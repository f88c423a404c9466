/*
 * Lists execution case ranges (eb_executecaserange rows) limited to the model and business model
 * passed in as form custom parameters, so the user can pick, delete or inspect one. Each action
 * reads the selection through getSelectPrimaryKey, which uses only the first selected row. OK
 * returns that key to the parent and closes the page. Delete asks for confirmation and then, in
 * confirmCallBack, deletes the row by id and reloads the list. A hyperlink click opens
 * eb_executecaserangeview as a modal form, with the focused row's key passed as pkid.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class SelectExecuteCaseRangePlugin extends AbstractListPlugin implements SetFilterListener {

    private static final String BTNDELETE = "btndelete";
    private static final String BTNOK = "btnok";

    public void initialize() {
        super.initialize();
        BillList billList = getControl("billlistap");
        // Registering on the bill list is what makes setFilter run on each load and makes
        // hyperLinkClick receive link clicks.
        billList.addSetFilterListener(this);
        billList.addHyperClickListener(this);

        this.addClickListeners(new String[]{BTNDELETE, BTNOK});

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // The selection is read once, before the branch, and is used by both buttons.
        Object selectPrimaryKey = getSelectPrimaryKey();
        if (BTNOK.equals(key)) {
            // With nothing selected, OK still closes the page, but no data is returned to the
            // parent.
            if (selectPrimaryKey != null) {
                getView().returnDataToParent(selectPrimaryKey);
            }
            getView().close();
        } else if (BTNDELETE.equals(key)) {
            // Delete with no selection does nothing and shows no prompt.
            if (selectPrimaryKey == null) {
                return;
            }
            this.getView().showConfirm(
                    ResManager.loadKDString("确认是否删除？", "bizRuleGroupListPlugin_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecaserange", this));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("deletecaserange".equals(callBackId) && event.getResult().equals(MessageBoxResult.Yes)) {
            // The selection is read again when the dialog closes, so the row deleted is the one
            // selected at that moment.
            Object selectPrimaryKey = getSelectPrimaryKey();
            QFilter qFilter = new QFilter("id", "=", selectPrimaryKey);
            DeleteServiceHelper.delete("eb_executecaserange", qFilter.toArray());
            BillList billList = getControl("billlistap");
            // Clearing the selection means getSelectPrimaryKey returns null until the user picks a
            // row again, and refresh reloads the list without the deleted row.
            billList.clearSelection();
            billList.refresh();
        }
    }


    private Object getSelectPrimaryKey() {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return null;
        }
        // When several rows are selected, only the first row's primary key is used.
        return selectedRows.get(0).getPrimaryKeyValue();
    }


    @Override
    public void setFilter(SetFilterEvent event) {
        // Both conditions are combined with AND and added to the list's existing filters, so only
        // ranges of this model and business model are shown.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("businessmodel", "=", getBusinessModelId());
        event.getQFilters().add(qFilter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        BillList bl = getControl("billlistap");
        // The focused row, rather than the selected rows, decides which range the view form shows.
        Object focusRowPkId = bl.getFocusRowPkId();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_executecaserangeview");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("pkid", focusRowPkId);
        getView().showForm(param);
    }


    private Object getBusinessModelId() {
        return this.getFormCustomParam("businessmodel");
    }

    public Long getModelId() {
        return (Long) this.getFormCustomParam("model");
    }
}
