/*
 * Edits an analysis report template's settings: the template itself lives only as JSON in the page
 * cache, seeded from the "data" custom parameter when the form is created. Toolbar buttons open
 * child forms (base info and share scheme as modals, variable manager in a new main tab), each
 * carrying the button key as its close-callback action id. closedCallBack routes what a child
 * returns by that id: base info is merged into the cached template, and a share scheme's users
 * replace the shareusers selection. Share users of an already saved template are loaded from the
 * service right after the cache is seeded.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;

/**
 * 分析报告模板设置
 */
public class AnalyseReportTemplateSetPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * These button keys also serve as close-callback action ids, so closedCallBack can tell which
	 * child form returned.
	 */
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_BASE_INFO = "btn_baseinfo";
	private static final String BTN_TEMPLATE_IMPORT = "btn_templateimport";
	private static final String BTN_SHARE_SCHEME = "btn_sharescheme";
	private static final String BTN_SHARE_RANGE = "btn_sharerange";
	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_VAR_MANAGER = "btn_varmanager";
	/**
	 * Page-cache key for the template JSON; getTemplateInfo parses it again on each call, so any
	 * change must be serialized and put back to last.
	 */
	private static final String CACHE_TEMPLATE_INFO = "templateInfoCache";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addItemClickListeners("toolbarap");
		this.addF7SelectListener(this, "shareusers");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// This has to come before loadShareUsers, which reads the template back out of this cache
		// entry.
		getPageCache().put(CACHE_TEMPLATE_INFO, (String) getView().getFormShowParameter().getCustomParam("data"));
		loadShareUsers();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The share range button is hidden, though itemClick still handles its key.
		this.getView().setVisible(Boolean.FALSE, BTN_SHARE_RANGE);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Other toolbar keys, such as save, template import and refresh, do nothing in this
		// switch.
		switch (key) {
			case BTN_BASE_INFO:
				openBaseInfoPage(key);
				break;
			case BTN_SHARE_SCHEME:
				openShareSchemeListPage(key);
				break;
			case BTN_SHARE_RANGE:
				selectShareUsers();
				break;
			case BTN_VAR_MANAGER:
				openVarManager(key);
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A child closed without returning data leaves the cache and the model as they were.
		if (returnData == null)
			return;
		if (BTN_BASE_INFO.equals(actionId)) {
			AnalyseReportTemplate info = (AnalyseReportTemplate) returnData;
			updateBaseInfoCache(info);
		} else if (BTN_SHARE_SCHEME.equals(actionId)) {
			DynamicObject object = (DynamicObject) returnData;
			DynamicObjectCollection user = object.getDynamicObjectCollection("user");
			// Each row of the "user" collection points to a user through fbasedataid, and setValue
			// with the id array replaces the whole selection; for example, rows for users 101 and
			// 102 set shareusers to [101, 102].
			Object[] ids = user.stream().map(d -> d.getLong("fbasedataid.id")).toArray();
			this.getModel().setValue("shareusers", ids);
		}
	}

	/**
	 * 打开基本信息界面
	 */
	private void openBaseInfoPage(String key) {
		Map<String, Object> openParameter = new HashMap<>(4);
		openParameter.put("formId", "eb_analysereporttemplate");
		FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setCustomParam("model", getTemplateInfo().getModelid());
		// The child gets the full cached JSON, so it edits the same template; its result comes
		// back through closedCallBack under this key.
		formShowParameter.setCustomParam("data", getPageCache().get(CACHE_TEMPLATE_INFO));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 打开共享方案
	 */
	private void openShareSchemeListPage(String key) {
		Map<String, Object> openParameter = new HashMap<>(4);
		openParameter.put("formId", "eb_rptshareschemelist");
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		AnalyseReportTemplate templateInfo = getTemplateInfo();
		formShowParameter.setCustomParam("model", templateInfo.getModelid());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 选择共享人员
	 */
	private void selectShareUsers() {
		BasedataEdit shareusers = (BasedataEdit) this.getControl("shareusers");
		shareusers.click();
	}

	private void openVarManager(String key) {
		Map<String, Object> openParameter = new HashMap<>(4);
		openParameter.put("formId", "eb_analyserptvariablelist");
		FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
		formShowParameter.setCustomParam("model", getTemplateInfo().getModelid());
		formShowParameter.setCustomParam("bizmodel", getTemplateInfo().getBizModelid());
		// Unlike the other children, this form opens in a new main tab under app "bgmd" and also
		// receives the business model id.
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setAppId("bgmd");

		this.getView().showForm(formShowParameter);
	}

	/**
	 * 取模板信息
	 */
	private AnalyseReportTemplate getTemplateInfo() {
		// Each call returns a freshly parsed object, so changes to it have no effect until written
		// back to the cache.
		return SerializationUtils.fromJsonString(getPageCache().get(CACHE_TEMPLATE_INFO), AnalyseReportTemplate.class);
	}

	/**
	 * 更新模板基本信息
	 */
	private void updateBaseInfoCache(AnalyseReportTemplate info) {
		// Only number, name, enable flag and description are taken from the returned object; every
		// other field keeps its cached value.
		AnalyseReportTemplate templateInfo = getTemplateInfo();
		templateInfo.setNumber(info.getNumber());
		templateInfo.setName(info.getName());
		templateInfo.setEnable(info.isEnable());
		templateInfo.setDescription(info.getDescription());
		getPageCache().put(CACHE_TEMPLATE_INFO, SerializationUtils.toJsonString(templateInfo));
		// When a Base64-serialized report entity is cached under rptWebOfficeCache, its template
		// is replaced as well, so both cache entries hold the same base info.
		String cache = getPageCache().get("rptWebOfficeCache");
		if (cache != null) {
			AnalyseRptEntity entity = (AnalyseRptEntity) SerializationUtils.deSerializeFromBase64(cache);
			entity.setRptTemp(templateInfo);
			getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(entity));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if ("shareusers".equals(name)) {
		}
	}

	/**
	 * 载入共享人员
	 */
	private void loadShareUsers() {
		AnalyseReportTemplate templateInfo = this.getTemplateInfo();
		// A null or zero id means the template has not been saved yet, so no stored share users
		// exist to query.
		if (templateInfo.getId() == null || templateInfo.getId() == 0) {
			return;
		}
		Set<Long> userids = AnalyseRptTemplateService.queryShareUserIdsFromTemp(templateInfo.getId());
		this.getModel().setValue("shareusers", userids.toArray());
	}
}
