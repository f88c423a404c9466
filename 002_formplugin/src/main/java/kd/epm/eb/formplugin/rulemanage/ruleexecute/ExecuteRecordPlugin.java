/*
 * Lists execution records for one model and offers toolbar actions on the selected rows: cancel
 * execution, refresh, download log, delete and close. setFilter limits every query to the model id
 * taken from the MODELID param. Deletion takes two steps: delete only asks for confirmation, and
 * confirmCallBack removes the rows. A hyperlink click opens the focused record in the
 * eb_executecaselog form in a new main tab, passing its id as executelogid. Every action that
 * changes records ends with refresh, so the list shows the new state.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.service.ExecuteRuleServiceImpl;

/**
 * 执行记录列表
 */
public class ExecuteRecordPlugin extends AbstractListPlugin implements SetFilterListener {

    @Override
    public void initialize() {
        super.initialize();
        // Listeners are attached to billlistap here: the filter listener for the model
        // restriction, row clicks, and hyperlinks for opening the log page.
        BillList billList = (BillList) this.getControl("billlistap");
        billList.addSetFilterListener(this);
        billList.addListRowClickListener(this);
		billList.addHyperClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Every list query is narrowed to the current model, read from the MODELID param through
        // getModelId.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        event.getQFilters().add(qFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.refresh();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
		this.addItemClickListeners("toolbarap");
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if("cancelexecute".equals(key)) {
			this.cancelexecute();
		} else if("refresh".equals(key)) {
			this.refresh();
		} else if("downloadlog".equals(key)) {
			this.downloadlog();
		} else if("delete".equals(key)) {
			this.delete();
		} else if("close".equals(key)) {
			this.getView().close();
		}
	}

	private void downloadlog() {
		BillList billlist = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
		// Each selected row yields its own download, and the records are loaded in one batch by
		// primary key with the list's entity type.
		if(selectedRows != null && selectedRows.size() >= 1) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, billlist.getEntityType());
			for (DynamicObject dynamicObject : load) {
				this.downloadLog(dynamicObject);
			}
			return;
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "ExecuteRecordPlugin_0", "epm-eb-formplugin", new Object[0]));
		}
	}

	private void downloadLog(DynamicObject doj) {
		String casename = doj.getString("casename");
		// The file name is the localized prefix followed by the case name when one is present;
		// createFileUrl then appends .txt.
		String filename = ResManager.loadKDString("明细日志下载", "ExecuteRecordPlugin_1", "epm-eb-formplugin", new Object[0]);
		if (StringUtils.isNotEmpty(casename)) {
			filename += casename;
		}
		String fileUrl = this.createFileUrl(doj.getString("executelog"), filename);
		this.getClientViewProxy().addAction("download", fileUrl);
	}

	private IClientViewProxy getClientViewProxy() {
		return this.getView().getService(IClientViewProxy.class);
	}

    private String createFileUrl(String log, String fileName) {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			// getBytes() without a charset uses the platform default encoding, and any failure
			// here, including a null log, is rethrown as KDBizException with its message.
			outStream.write(log.getBytes());
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
		} catch (Throwable ex) {
			throw new KDBizException(ex.getMessage());
		}
		// The cache returns a URL, which downloadLog passes to the client's "download" action.
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".txt", inStream, 10000);
	}

	
	private void delete() {
		BillList billlist = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
		if(selectedRows == null || selectedRows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("未选择行", "MetricSettingPlugin_3", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// Deletion waits for the user's answer, and the callback id delete_comfirm must match the
		// check in confirmCallBack.
		this.getView().showConfirm(ResManager.loadKDString("是否删除？", "TemplateListPlugin_21", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		if("delete_comfirm".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(event.getResult())) {
				BillList billlist = (BillList) this.getControl("billlistap");
				ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
				// The selection is read again when the dialog closes, and its primary keys form
				// the "in" filter.
				Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
				QFilter qFilter = new QFilter("id", "in", collect);
				// Records whose executestatus is "0" are left out of the delete, yet the success
				// message is still shown.
				qFilter.and("executestatus", "!=", "0");
				DeleteServiceHelper.delete("eb_executecaserecord", qFilter.toArray());
				this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FieldRegisterList_10", "epm-eb-formplugin", new Object[0]));
				// The selection is cleared before the refresh so that no selection is left
				// pointing at removed rows.
				billlist.clearSelection();
				this.refresh();
			}
		}
	}
	
    private void refresh() {
        BillList billList = (BillList) this.getControl("billlistap");
        billList.refresh();
    }

    private void cancelexecute() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行", "ExecuteRecordPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Messages that the service returns for each row are joined with no separator. If two rows
        // each return one, both appear run together in a single tip, and success is shown only
        // when no row returns text.
        StringBuilder stringBuilder = new StringBuilder();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
			String s = this.getService().setRecordCancelExecute((Long) primaryKeyValue);
			if (StringUtils.isNotEmpty(s)) {
				stringBuilder.append(s);
			}
        }
        if (stringBuilder.length() > 0) {
            this.getView().showTipNotification(stringBuilder.toString());
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("取消执行成功", "ExecuteRecordPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        // The refresh runs on both outcomes, so statuses changed by the service become visible.
        this.refresh();
    }

    private ExecuteRuleServiceImpl getService() {
        return ExecuteRuleServiceImpl.getInstance();
    }

	@Override
	public Long getModelId() {
		// The opener must supply this value under the upper-case key MODELID, and setFilter
		// depends on it.
		return (Long) this.getFormCustomParam("MODELID");
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancels the list's default hyperlink handling; the log page is opened from
		// hyperLinkClick instead.
		args.setCancel(true);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		super.hyperLinkClick(hyperLinkClickEvent);
		BillList control = (BillList) this.getControl("billlistap");
		// The record to show is taken from the list's focused row.
		Long focusRowPkId = (Long)control.getFocusRowPkId();
		this.showLogPage(focusRowPkId);
	}

	private void showLogPage(Long focusRowPkId) {
    	Map<String,Object> openParameter = new HashMap<>(10);
    	openParameter.put("formId", "eb_executecaselog");
    	openParameter.put("executelogid", focusRowPkId);
    	FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(formShowParameter);
	}

}
