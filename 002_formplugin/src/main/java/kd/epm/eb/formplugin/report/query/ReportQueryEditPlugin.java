/*
 * Drives the dialog in which a report query is created, copied or viewed. When the dialog opens
 * for a new record, it fills the fields from a source record chosen by the "operate" parameter and
 * the parent view's tab cache. afterBindData copies the model, user and template type into the
 * page cache, and the catalog lookup later reads them back to filter its tree. Saving checks the
 * name and number rules and their uniqueness per model and creator. It then rewrites the template
 * model JSON shared through the parent view's page cache with the entered name and number, and
 * stores it in the "data" field. After a successful save the dialog returns "success" to its
 * parent and closes.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 报表查询编辑器
 **/
public class ReportQueryEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Key under which the serialized template model sits in the parent view's page cache; saving
	 * is refused when that entry is empty.
	 */
	private static final String CACHE_TEMPLATEMODEL = "TemplateModel";
	private static final String KEY_REPORTCATALOG = "reportcatalog";
	/**
	 * Action id that routes the catalog picker's close event to the matching case in
	 * closedCallBack.
	 */
	private static final String CALLBACK_REPORTCATALOG = "callback_reportcatalog";
	/**
	 * Confirm button; setEnableStatus hides it when the dialog is opened with operate "shareread".
	 */
	private static final String BAR_SAVE = "btn_ok";

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		this.addClickListeners(BAR_SAVE);

		// The catalog control may not exist on the form, so the F7 listener is attached only when
		// it is found.
		BasedataEdit templateCatalog = this.getView().getControl(KEY_REPORTCATALOG);
		if (templateCatalog != null) {
			templateCatalog.addBeforeF7SelectListener(this::beforeF7Select);
		}
	}

	/**
	 * Turns the catalog lookup into a tree list limited to the cached model and creator, leaving
	 * out the node numbered "share". The chosen node comes back through closedCallBack rather than
	 * being written by the lookup itself.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String key = e.getProperty().getName();
		if (key.equals(KEY_REPORTCATALOG)) {
			// Makes sure the current user has a root catalog for this model before the list opens,
			// so the tree is never empty.
			setDefaultRptCatalogRoot();

			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			List<QFilter> qFilterList = ((BasedataEdit) getControl(KEY_REPORTCATALOG)).getQFilters();
            // getQFilters may return null, in which case a fresh list is used for the conditions
            // added below.
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }

            String model = getPageCache().get("modelid");
            if (!StringUtils.isEmpty(model)) {
				qFilterList.add(new QFilter("model", "=", Long.parseLong(model)));
			} else {
				// An empty cached model falls back to comparing with 0 instead of dropping the
				// condition, so the list stays restricted; the creator filter below does the same.
				qFilterList.add(new QFilter("model", "=", 0));
			}

			String userId = getPageCache().get("user");
            if (!StringUtils.isEmpty(userId)) {
				qFilterList.add(new QFilter("creator", "=", Long.parseLong(userId)));
			} else {
				qFilterList.add(new QFilter("creator", "=", 0));
			}
			// The flag is only written when the show parameter already carries a custom-parameter
			// map.
			if (showParameter.getCustomParams() != null) {
				showParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
			}

			//排除分享节点
            qFilterList.add(new QFilter("number", "!=", "share"));

			// 设置树型列表
			showParameter.setFormId("eb_ltreerlist");
			// May pass null here when the page cache had no model id.
			showParameter.setCustomParam("KEY_MODEL_ID", model);
			showParameter.setCustomParam("formid", "eb_reportcatalog");
			showParameter.setCustomParam("separator", ".");
			showParameter.setShowTitle(true);
			showParameter.setCaption(ResManager.loadKDString("报表分类", "ReportQueryEditPlugin_0", "epm-eb-formplugin"));

			StyleCss css = new StyleCss();
			css.setWidth("800px");
			css.setHeight("600px");

			// Without this callback the selected catalog would not reach closedCallBack and the
			// field would stay unchanged.
			showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_REPORTCATALOG));
			showParameter.getOpenStyle().setInlineStyleCss(css);
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

	/**
	 * Looks for any eb_reportcatalog row with this model and the logged-in user as creator, and
	 * creates the root catalog only when none exists. The cached "modelid" must be numeric,
	 * otherwise Long.parseLong throws NumberFormatException. It uses UserUtils.getUserId, not the
	 * cached "user" value.
	 */
	private void setDefaultRptCatalogRoot() {

		String model = getPageCache().get("modelid");
        long modelId = Long.parseLong(model);
        long userId = UserUtils.getUserId();
		QFilter modleFilter = new QFilter("model", "=", modelId);
		QFilter userFilter = new QFilter("creator", "=", userId);
		QFilter[] filters = new QFilter[] { modleFilter, userFilter };
		Boolean existsFlag = QueryServiceHelper.exists("eb_reportcatalog", filters);
		if (!existsFlag) {
			//新增根节点
            TemplateCataLogTreeBuilder.createRootReportCataLogTree(modelId, userId);
        }
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// New data is filled from the open parameters first, then shareread mode locks the fields.
		super.afterCreateNewData(e);
		this.initValues();
		this.setEnableStatus();
	}

	@Override
	public void afterBindData(EventObject e) {

		// Runs after new data is created; the cached values are the raw show parameters, which may
		// be null, and beforeF7Select reads them back.
		super.afterBindData(e);
		FormShowParameter fromShowParams = getView().getFormShowParameter();
		String modelId = (String) fromShowParams.getCustomParam("modelid");
		String userId = (String) fromShowParams.getCustomParam("user");
		String type = (String) fromShowParams.getCustomParam("templatetype");
		getPageCache().put("modelid", modelId);
		getPageCache().put("user", userId);
		getPageCache().put("templatetype", type);
	}

	/**
	 * Expects a non-null "operate" parameter, since equalsIgnoreCase is called on it directly.
	 */
	private void setEnableStatus() {

		FormShowParameter fromShowParams = getView().getFormShowParameter();
		String operate = (String) fromShowParams.getCustomParam("operate");
		// 共享查看不能编辑
		if (operate.equalsIgnoreCase("shareread")) {
			// 设置字段不可编辑并隐藏保存按钮
			getView().setEnable(false, "number", "name", "description", KEY_REPORTCATALOG);
			getView().setVisible(false, BAR_SAVE);
		}
	}

	/**
	 * The "operate" value picks the source. "saveas" copies from eb_reportquery by id. "shareread"
	 * and "shareadd" copy from eb_reportshare and may set a catalog. Any other value uses
	 * templateid, read according to the parent's "cache_tab". In EDIT status only the number field
	 * is locked.
	 */
	private void initValues() {

		IDataModel model = this.getModel();
		FormShowParameter fromShowParams = getView().getFormShowParameter();
		String id = (String) fromShowParams.getCustomParam("id");
		String templateID = (String) fromShowParams.getCustomParam("templateid");
		String modelId = (String) fromShowParams.getCustomParam("modelid");
		String userId = (String) fromShowParams.getCustomParam("user");
		String type = (String) fromShowParams.getCustomParam("templatetype");
		String operate = (String) fromShowParams.getCustomParam("operate");
		String querySetting = (String) fromShowParams.getCustomParam("querysetting");

		if (fromShowParams.getStatus() == OperationStatus.ADDNEW) {
			// On ADDNEW "operate" must be present, or this call throws.
			if (operate.equalsIgnoreCase("saveas")) {
				DynamicObject rptQueryDy = BusinessDataServiceHelper.loadSingle(id, "eb_reportquery");
				model.setValue("number", rptQueryDy.getString("number"));
				model.setValue("name", rptQueryDy.getString("name"));
				model.setValue("templatetype", rptQueryDy.getString("templatetype"));
				model.setValue("template_id", rptQueryDy.getLong("template_id"));
				model.setValue("description", rptQueryDy.getString("description"));
				model.setValue("dataset_id", rptQueryDy.getLong("dataset_id"));
				model.setValue("querysetting", querySetting);
			} else if (operate.equalsIgnoreCase("shareread") || operate.equalsIgnoreCase("shareadd")) {
				DynamicObject rptQueryDy = BusinessDataServiceHelper.loadSingle(id, "eb_reportshare");
				model.setValue("dataset_id", rptQueryDy.getLong("dataset_id"));
				model.setValue("number", rptQueryDy.getString("number"));
				model.setValue("name", rptQueryDy.getString("name"));
				model.setValue("querysetting", querySetting);

				String catalog = (String) fromShowParams.getCustomParam(KEY_REPORTCATALOG);
				// A missing or empty catalog parameter becomes 0 and skips loading; for example
				// "0" also leaves the catalog field empty.
				Long catalongId = StringUtils.isEmpty(catalog) ? 0L : Long.parseLong(catalog);
				if (catalongId != 0L) {
					DynamicObject rptCatalogDy = BusinessDataServiceHelper.loadSingle(catalongId, "eb_reportcatalog");
					model.setValue(KEY_REPORTCATALOG, rptCatalogDy);
				}

				model.setValue("description", rptQueryDy.getString("description"));
			} else {
				model.setValue("description", "");
				// The meaning of templateid depends on the parent tab: on "tab_rptquery" it is a
				// template id, on "tab_dimset" a dataset id; any other tab leaves the fields unset
				// apart from the empty description.
				if (!StringUtils.isEmpty(templateID)) {
					String tabCache = this.getParentCache().get("cache_tab");
					if (tabCache.equalsIgnoreCase("tab_rptquery")) {
						DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(templateID,
								"eb_templateentity");
						model.setValue("number", templateDy.getString("number"));
						model.setValue("name", templateDy.getString("name"));
						model.setValue("templatetype",
								templateDy.getString("templatetype"));
						model.setValue("template", templateDy);
						model.setValue("description", templateDy.getString("name"));
						model.setValue("dataset_id", templateDy.getLong("dataset_id"));
					} else if(tabCache.equalsIgnoreCase("tab_dimset")) {
						DynamicObject dataSetDy = BusinessDataServiceHelper.loadSingle(templateID, "eb_dataset");
						model.setValue("number", dataSetDy.getString("number"));
						model.setValue("name", dataSetDy.getString("name"));
						model.setValue("description", dataSetDy.getString("description"));
						model.setValue("dataset_id", dataSetDy.getLong("id"));
						model.setValue("querysetting", querySetting);
						// The template type is only overwritten when one was passed; otherwise the
						// field keeps its default.
						if(!StringUtils.isEmpty(type)) {
							model.setValue("templatetype", type);
						}
					}
				} else {
					// Without a template id a new query defaults to template type "1".
					model.setValue("templatetype", "1");
				}

			}

			// Set in every ADDNEW branch; the uniqueness check in checkExistsModel filters on
			// these same model and creator ids.
			model.setValue("model_id", modelId);
			model.setValue("creator_id", userId);
			model.setValue("createtime", TimeServiceHelper.now());
		} else if (fromShowParams.getStatus() == OperationStatus.EDIT) {
			// An existing query cannot change its number.
			getView().setEnable(Boolean.FALSE, "number");
		}

	}

	/**
	 * Copies the form's name and number into the template's base info, and fills its catalog from
	 * the createorg_id field. Nothing changes when the model or its base info is null.
	 */
	private void setModelBaseInfo(ITemplateModel templateModel) {

		IDataModel model = this.getModel();
		if (templateModel != null && templateModel.getTemplateBaseInfo() != null) {
			BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
			templateBaseInfo.setName(model.getDataEntity().getString("name"));
			templateBaseInfo.setNumber(model.getDataEntity().getString("number"));
			templateBaseInfo.setCatalog(model.getDataEntity().getLong("createorg_id"));

		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs evt) {

		IDataModel model = this.getModel();
		super.beforeDoOperation(evt);
		// Only the "save" operation is handled; every other operation passes through unchanged.
		String type = ((AbstractOperate) evt.getSource()).getOperateKey();
		if (type.equals("save")) {
			String number = model.getDataEntity().getString("number");
			String name = model.getDataEntity().getString("name");
			// A name rule or number rule violation throws KDBizException, which stops the
			// operation before the uniqueness query runs.
			String checkName = NumberCheckUtils.checkNameRule(name);
			if (StringUtils.isNotEmpty(checkName)) {
				throw new KDBizException(checkName);
			}
			String checkNumber = NumberCheckUtils.checkNumberRule(number);
			if (StringUtils.isNotEmpty(checkNumber)) {
				throw new KDBizException(checkNumber);
			}
			// A duplicate shows a tip and cancels, rather than throwing.
			String check = checkResult();
			if (!StringUtils.isEmpty(check)) {
				this.getView().showTipNotification(check);
				evt.cancel = true;

				return;
			}

			String templatemodelCache = this.getParentCache().get(CACHE_TEMPLATEMODEL);
			if (StringUtils.isEmpty(templatemodelCache)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先构建报表模板", "ReportQueryEditPlugin_1", "epm-eb-formplugin"));
				evt.cancel = true;

				return;
			}

			// Round trip: parse the cached JSON, overwrite its base info, and serialize it again.
			// The result goes back to the parent cache so the parent sees the new name, and into
			// "data" so it is saved with the record.
			ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodelCache);
			this.setModelBaseInfo(templateModel);

			templatemodelCache = TemplateModelJSONUtil.toJSONString(templateModel);
			this.getParentCache().put(CACHE_TEMPLATEMODEL, templatemodelCache);

			model.setValue("data", templatemodelCache);
		}
	}

	/**
	 * Runs separate number and name queries. For example, a taken number with a free name yields
	 * the "number exists" message. An empty string means no conflict.
	 */
	private String checkResult() {

		Boolean numCheck = checkExistsModel(1);
		Boolean nameCheck = checkExistsModel(2);
		if (numCheck && nameCheck) {
			return ResManager.loadKDString("编码和名称都已存在，请修改后再保存", "ReportQueryEditPlugin_2",
					"epm-eb-formplugin");
		} else if (numCheck) {
			return ResManager.loadKDString("编码已存在，请修改后再保存", "ReportQueryEditPlugin_3",
					"epm-eb-formplugin");
		} else if (nameCheck) {
			return ResManager.loadKDString("名称已存在，请修改后再保存", "ReportQueryEditPlugin_4",
					"epm-eb-formplugin");
		}

		return "";
	}

	/**
	 * checkModel 1 matches the number, 2 the name, 3 either and 4 both; any other value keeps only
	 * the model, creator and id conditions. The current record's id is excluded, so an edited
	 * query does not collide with itself.
	 */
	private Boolean checkExistsModel(int checkModel) {

		Boolean result = false;
		IDataModel model = this.getModel();

		Long modelId = (Long) model.getDataEntity().getLong("model_id");
		Long userId = (Long) model.getDataEntity().getLong("creator_id");
		String number = model.getDataEntity().getString("number");
		String name = model.getDataEntity().getString("name");
		List<QFilter> filters = new ArrayList<>(16);
		filters.add(new QFilter("model", "=", modelId));
		filters.add(new QFilter("creator", "=", userId));

		if (1 == checkModel) {
			QFilter nameOrNum = new QFilter("number", "=", number);
			filters.add(nameOrNum);

		} else if (2 == checkModel) {
			QFilter nameOrNum = new QFilter("name", "=", name);
			filters.add(nameOrNum);

		} else if (3 == checkModel) {
			QFilter nameOrNum = new QFilter("number", "=", number).or(new QFilter("name", "=", name));
			filters.add(nameOrNum);

		} else if (4 == checkModel) {
			QFilter nameOrNum = new QFilter("number", "=", number).and(new QFilter("name", "=", name));
			filters.add(nameOrNum);

		}

		filters.add(new QFilter("id", "!=", model.getDataEntity().getLong("id")));
		result = QueryServiceHelper.exists("eb_reportquery", filters.toArray(new QFilter[0]));

		return result;
	}

	/**
	 * After a save, validation success returns "success" to the parent and closes the dialog;
	 * failure only shows a notification.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {

		super.afterDoOperation(e);
		String type = ((AbstractOperate) e.getSource()).getOperateKey();
		if (type.equals("save")) {
			boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
			if (issuccess) {
				this.getView().returnDataToParent("success");
				this.getView().close();
			} else {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("关注失败", "ReportQueryEditPlugin_5", "epm-eb-formplugin"));
			}
		}
	}

	@Override
	public void click(EventObject evt) {

	}

	/**
	 * The parent view's cache holds the template model and "cache_tab", so this dialog must be
	 * opened from a parent view.
	 */
	private IPageCache getParentCache() {

		return this.getView().getParentView().getService(IPageCache.class);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {

		super.closedCallBack(evt);
		String key = evt.getActionId();
		// The picker may return the chosen row as a DynamicObject or as a selection collection,
		// where the first row's primary key is used; updateView refreshes the control afterwards.
		switch (key) {
		case CALLBACK_REPORTCATALOG:
			if (evt.getReturnData() != null) {
				Object returnData = evt.getReturnData();
				if (returnData instanceof DynamicObject) {
					getModel().setValue(KEY_REPORTCATALOG, (DynamicObject) returnData);
				} else if (returnData instanceof ListSelectedRowCollection) {
					getModel().setValue(KEY_REPORTCATALOG,
							((ListSelectedRowCollection) evt.getReturnData()).getPrimaryKeyValues()[0]);
				}
				this.getView().updateView(KEY_REPORTCATALOG);
			}
			break;
		default:
			break;
		}
	}

}
