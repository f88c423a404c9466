/*
 * Manages registration records of eb_registmappingbill, each holding a base data entity number
 * (basedatafield) and name (basename). Deleting is intercepted. For each selected row the record
 * is looked up and checked for use by eb_dimmembermapping. Only unused records are deleted, and
 * the names of the kept ones are shown in a tip. The add button opens a modal single-select lookup
 * of BaseFormModel entities. Its close callback hands the first chosen row to saveData. saveData
 * rejects duplicates and entities that cannot be queried or have no rows, then saves and logs
 * inside a transaction.
 */
package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * @Description 基础资料注册
 *
 */
public class MappingReigstListPlugin extends AbstractBaseListPlugin {
	
	/**
	 * Toolbar item keys handled by itemClick.
	 */
	private static final String BTN_ADD = "btn_add";
	private static final String CLOSE = "close";
	/**
	 * Action id of the lookup's close callback; openReigstBaseData passes the same literal, so
	 * closedCallBack recognizes it.
	 */
	private static final String MAPPING = "MappingReigs";
	private static final String SUCCESS = "success";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener on "toolbarap", itemClick would never receive the btn_add, close
		// or refresh keys.
		this.addItemClickListeners("toolbarap");		// 按钮添加监听，
	}

	/*
	 * 删除数据校验
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = null;
		QFilter qf = null;
		DynamicObject numberDoj = null;
		ListSelectedRowCollection delData = args.getListSelectedData();
		Set<String> deleteSet = new HashSet<String>();
		Set<String> removeSet = new HashSet<String>();
		// Only the Delete operation is intercepted; any other operation keeps its standard
		// handling.
		if(args.getSource() instanceof Delete){				//	删除校验
			// Cancelling the standard delete lets this method decide row by row; the actual
			// removal is the DeleteServiceHelper call below.
			args.setCancel(true);
			for (ListSelectedRow row : delData) {
				key = row.getPrimaryKeyValue().toString();
				qf= new QFilter("id", "=", IDUtils.toLong(key));
				numberDoj= QueryServiceHelper.queryOne("eb_registmappingbill", "basedatafield,basename", new QFilter[] { qf });
				// A record counts as referenced when any eb_dimmembermapping row has
				// businessbasedata equal to its basedatafield. For example, with rows A
				// (referenced) and B (not), A's basename goes to removeSet and only B's id is
				// deleted.
				if (QueryServiceHelper.exists("eb_dimmembermapping", new QFilter[] { new QFilter("businessbasedata", "=", numberDoj.getString("basedatafield")) })) {
					removeSet.add(numberDoj.getString("basename"));
				} else {
					deleteSet.add(key);
				}
				
			}

			/*
			 * 应用删除操作
			 */
			DeleteServiceHelper.delete("eb_registmappingbill", new QFilter[] { new QFilter("id", "in", IDUtils.toLongs(deleteSet)) });
			// Clearing the selection before refreshing keeps deleted or kept rows from staying
			// selected after the reload.
			BillList billList = (BillList) this.getControl("billlistap");
			billList.setClearSelection(true);
			billList.refresh();
			// The success message appears only when no row was kept back; otherwise the tip names
			// every kept record once, because removeSet is a set.
			if (removeSet != null && removeSet.size() > 0) {	
				String errInfo = "";
				// 提示数据清单
				for (String removeData : removeSet) {
					// The join has no separator, so names X and Y build "“X” “Y” ". The order
					// follows the HashSet, not the selection.
					errInfo = StringUtils.join(new String[] { errInfo, "“", removeData, "” " });
				}
				// 提示消息
				this.getView().showTipNotification(StringUtils.join(new String[] { errInfo,	ResManager.loadKDString("存在引用，未能正常删除。", "MappingReigstListPlugin_0", "epm-eb-formplugin") }));// 提示错误信息
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "MappingReigstListPlugin_1", "epm-eb-formplugin"));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case BTN_ADD:
				openReigstBaseData();
				break;
			case CLOSE:
				// The parent receives SUCCESS through its own close callback before this view
				// closes.
				getView().returnDataToParent(SUCCESS);
				getView().close();
			case "refresh":
				refreshData();
				break;
			default:
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Only the lookup opened by openReigstBaseData carries this action id.
		if (actionId.equals(MAPPING)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			// Null return data means the lookup was closed without confirming, so nothing happens;
			// an empty confirmed selection is reported as an error instead.
			if (returnData == null) {
				return;
			}
			if (returnData.size() == 0) {
				throw new KDBizException(ResManager.loadKDString("请选择数据", "MappingReigstListPlugin_2", "epm-eb-formplugin"));
			}
			// The lookup is single-select, so the first row is the whole selection.
			ListSelectedRow selectedRow = returnData.get(0);
			saveData(selectedRow);
			getView().updateView();
		}
	}
	/**
	 * 刷新表格
	 */
	protected void refreshData() {
		BillList list = this.getControl("billlistap");
		if (list != null) {
			// Selection is cleared first so rows from before the reload do not stay selected.
			list.clearSelection();
			list.refreshData();
		}
	}

	/*
	 * 保存数据
	 */
	private void saveData(ListSelectedRow selectedRow) {
		// The new record stores the row's number as basedatafield and its name as basename.
		// Nothing is saved when the key is null. The duplicate check below compares BASEDATAFIELD
		// with the row number.
		Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
		String number = selectedRow.getNumber();
		String name = selectedRow.getName();
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_registmappingbill");
		dynamicObject.set("basedatafield", number);
		dynamicObject.set("basename", name);
		if (primaryKeyValue != null) {
			// 判断注册两次
			if (QueryServiceHelper.exists("eb_registmappingbill", new QFilter[] { new QFilter("BASEDATAFIELD", "=", number) })) {
				throw new KDBizException(ResManager.loadKDString("该单据已存在", "MappingReigstListPlugin_3", "epm-eb-formplugin"));
			}
			// 判断单据是否存在
			try {
				// The chosen entity's number is used as the query target. The always-true filter
				// "1 = 1" with a limit of 1 fetches at most one id, which is just enough to tell
				// whether the entity has any data.
				DynamicObjectCollection query = QueryServiceHelper.query(number, "id", new QFilter[] { new QFilter("1", "=", 1) }, "", 1);
				if (query == null || query.size() == 0) {
					throw new KDBizException(ResManager.loadKDString("该基础资料的没有数据，请重新选择", "MappingReigstListPlugin_4", "epm-eb-formplugin"));
				}
			} catch (KDBizException ex) {
				// Rethrown as is, so the "no data" message is not replaced by the generic one
				// below. Any other failure of the probe query becomes the "table or view missing"
				// message.
				throw ex;
			} catch (Exception ex) {
				throw new KDBizException(ResManager.loadKDString("不存在表或者视图，请联系管理员修改", "MappingReigstListPlugin_5", "epm-eb-formplugin"));
			}
			// The save runs inside a transaction handle. On any exception, markRollback undoes it
			// before the failure is logged and rethrown as a business exception.
			try (TXHandle tx = TX.required()) {
				try {
					SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
					writeLog(ResManager.loadKDString("保存", "MappingReigstListPlugin_6", "epm-eb-formplugin"),ResManager.loadKDString("保存成功", "MappingReigstListPlugin_7", "epm-eb-formplugin"));
					// The parent receives "save" and is refreshed before this view closes.
					getView().returnDataToParent("save");
					getView().getParentView().updateView();
					getView().close();
				} catch (Exception e) {
					tx.markRollback();
					writeLog(ResManager.loadKDString("保存", "MappingReigstListPlugin_6", "epm-eb-formplugin"),ResManager.loadKDString("保存失败", "MappingReigstListPlugin_8", "epm-eb-formplugin"));
					throw new KDBizException(ResManager.loadKDString("保存失败", "MappingReigstListPlugin_8", "epm-eb-formplugin"));
				}
			}
		}
	}

	/*
	 * 弹出基础资料选择框
	 */
	private void openReigstBaseData() {

		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The lookup lists bos_entityobject entries in the bos_treelistf7 form. The single filter
		// limits it to modeltype BaseFormModel.
		formShowParameter.setBillFormId("bos_entityobject");
		formShowParameter.setFormId("bos_treelistf7");
		List<QFilter> qFilterList = new ArrayList<QFilter>(16);
		QFilter qcf = new QFilter("modeltype", "=", "BaseFormModel");
		List<QFilter> modelQFilters = new ArrayList<QFilter>(16);
		modelQFilters.add(qcf);
		qFilterList.addAll(modelQFilters);
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setHeight("580"); // 设置高度
		css.setWidth("960"); // 设置宽度
		formShowParameter.getOpenStyle().setInlineStyleCss(css);
		formShowParameter.setMultiSelect(false);// 是否多选
		formShowParameter.setLookUp(true);// 以选择方式打开
		// This action id matches MAPPING, so closedCallBack receives the chosen row.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "MappingReigs"));
		formShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public Long getModelId() {
		// Always reports model id 0.
		return 0L;
	}

	@Override
	public void writeLog(String opName, String opDescription) {
		// Logs under the app id and entity number supplied by the base class.
		OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
	}
}
