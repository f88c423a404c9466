/*
 * Lists the examine check reports of one model, narrowed by a condition that is stored
 * Base64-serialized in the page cache or form parameters. setFilter combines that condition with a
 * model filter. A parent page can send "refreshPageData" through dealMsg to replace the cached
 * condition and reload the list. Clicking the number link opens the report's process in a new tab,
 * and clicking the annotation remark link opens the annotation in a modal view. Deleting is
 * blocked when a selected report's process is underway or completed. Exporting first checks
 * permission and then accepts 1 to 100 selected rows.
 */
package kd.epm.eb.formplugin.examine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.formplugin.pageinteraction.SubPage;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.lang3.StringUtils;

public class ExamineCheckReportListPlugin extends AbstractListPlugin implements SubPage {

	@Override
	public void initialize() {
		super.initialize();
		// Points the filter container at eb_examine_report so its filter fields are taken from
		// that entity.
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		if(filterContainer != null){
			filterContainer.getContext();
			filterContainer.setBillFormId("eb_examine_report");
		}
	}
	
	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		this.addItemClickListeners("toolbarap");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getFieldName();

		// Both link columns cancel the default link action and open a custom page instead; other
		// columns keep the default behaviour.
		if ("number".equals(fieldName)) {
			args.setCancel(true);
			openSingleExamineCheckReport();
			return;
		} else if ("examine_annotation_remark".equals(fieldName)) {
			args.setCancel(true);
			openAnnotationPage();
			return;
		}
	}

	private void openAnnotationPage() {
		BillList billList = this.getControl("billlistap");
		// Reads the annotation id of the focused row. The modal opens only when the report row
		// exists and its annotation id is non-empty; otherwise the click does nothing.
		DynamicObject reportData = QueryServiceHelper.queryOne("eb_examine_report", "examine_annotation.id",
				new QFilter("id", QCP.equals, IDUtils.toLong(billList.getFocusRowPkId())).toArray());

		if(reportData != null && !IDUtils.isEmptyLong(reportData.getLong("examine_annotation.id"))){
			// The page id joins this page id and the row key with underscores, so the same row
			// clicked from the same list reuses one page id.
			String pageId = "eb_examine_annotation_" + this.getView().getPageId() + "_" + billList.getFocusRowPkId();

			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setPageId(pageId);
			showParameter.setPkId(reportData.getLong("examine_annotation.id"));
			showParameter.setFormId("eb_examine_annotation");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setShowTitle(true);
			showParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(showParameter);
		}
	}

	private void openSingleExamineCheckReport(){
		BillList billList = this.getControl("billlistap");

		// Unlike the annotation page, the parts are joined with no separator; for example, page
		// "abc" and row 123 give "abc123".
		String pageId = this.getView().getPageId() + billList.getFocusRowPkId();
		Map<String, Object> openParameter = new HashMap(16);
		openParameter.put("formId", "eb_examine_checkreport");
		// If no report row matches, pkId is left out and the form opens without a record id.
		DynamicObject reportData = QueryServiceHelper.queryOne("eb_examine_report", "reportprocess.id", new QFilter("id", QCP.equals, billList.getFocusRowPkId()).toArray());
		if (reportData != null) {
			openParameter.put("pkId", reportData.getString("reportprocess.id"));
		}
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		// The model id is passed under two keys, "modelId" and "KEY_MODEL_ID".
		formShowParameter.setCustomParam("modelId", this.getModelId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		formShowParameter.setPageId(pageId);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (NewEbAppUtil.isNewEbForm(this.getView())) {
			formShowParameter.setCustomParam("newEbForm", "true");
		}
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void dealMsg(CommandParam commandParam) {
		String operation = commandParam.getOperation();
		if ("refreshPageData".equals(operation)) {
			updatePageData(commandParam);
		}
	}

	private void updatePageData(CommandParam commandParam) {
		List<Object> params = commandParam.getParam();
		// Expects the first parameter to be the serialized condition string; an empty list leaves
		// the cache and the list untouched.
		if(params.size() < 1){
			return;
		}

		// The cache is written before the refresh because formParamFilter reads the cache first
		// when setFilter runs.
		getPageCache().put("formCondition", (String) params.get(0));

		BillList list = this.getControl("billlistap");
		// Selection is cleared so that rows chosen under the old condition do not stay selected
		// after the reload.
		list.clearSelection();
		list.refresh();
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent event) {
		super.beforeItemClick(event);
		String itemKey = event.getItemKey();
		if ("btn_delete".equals(itemKey)) {
			// Cancelling the event stops the delete when beforeDeleteReport has found a report
			// whose process is submitted.
			if (beforeDeleteReport()) {
				event.setCancel(true);
			}
		} else if("btn_returnlistpage".equals(itemKey)) {
			// The return button hands its item key back to the parent view as the returned data.
			this.getView().returnDataToParent(itemKey);
		}
	}

	@Override
	public void itemClick(ItemClickEvent event) {
		super.itemClick(event);
		String itemKey = event.getItemKey();
		if ("btn_export".equals(itemKey)) {
			// checkExportPerm throws KDBizException when permission is missing, which ends the
			// click before exportData runs.
			checkExportPerm();
			exportData();
		}
	}

	private void checkExportPerm() {
		Long modelId = getModelId();
		Long userId = UserUtils.getUserId();
		// The check applies only to users without root permission on the model, and only for the
		// REPORT process type. The entity checked depends on whether this is the new form, and a
		// result of 0 means the operation is denied.
		if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId) && ProcessTypeEnum.REPORT == getProcessType()) {
			String entityId = isNewEbForm() ? "eb_rptpreparation_nbg" : "bgm_rptpreparation";
			long checkResult = checkItemPermission(userId, modelId, getBizAppId(), entityId, "2X8BI29NPEZC");
			if (checkResult == 0) {
				throw new KDBizException(ResManager.loadKDString("您没有报表编制的的勾稽报告引出操作权限。", "", "epm-eb-formplugin"));
			}
		}
	}

	private ProcessTypeEnum getProcessType(){
		// A missing processType parameter defaults to REPORT, so the permission check still
		// applies.
		Object processType = getFormCustomParam("processType");
		if (processType != null) {
			return ProcessTypeEnum.getProcessTypeByNumber(processType.toString());
		} else {
			return ProcessTypeEnum.REPORT;
		}
	}

	private void exportData() {
		List<Long> reportIds = getSelectReportIds();
		if (CollectionUtils.isEmpty(reportIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少选中一条数据。", "AnalyseReportTemplateListPlugin_9", "epm-eb-formplugin"));
			return;
		}
		// The selection must hold 1 to 100 rows; for example, 101 selected rows show a tip and
		// nothing is exported.
		if (reportIds.size() > 100) {
			this.getView().showTipNotification(ResManager.loadKDString("最多导出100条勾稽检查报告。", "", "epm-eb-formplugin"));
			return;
		}
		ExamineCheckReportExportPlugin.getInstance().exportDataByReportIds(getView(), reportIds, getModelId());
	}

	private List<Long> getSelectReportIds(){
		BillList list = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		// Returns an empty list, not null, when nothing is selected.
		List<Long> reportIds = new ArrayList<>(selectedRows.size());
		if (CollectionUtils.isNotEmpty(selectedRows)) {
			for (ListSelectedRow selectedRow : selectedRows) {
				reportIds.add(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
			}
		}
		return reportIds;
	}

	private boolean beforeDeleteReport() {
		List<Long> selectReportIds = getSelectReportIds();
		// The map is keyed by report process id; its values supply the number shown in the
		// blocking message.
		Map<Long, DynamicObject> processObjectMap = ExamineCheckReportServiceImpl.getInstance().getProcessMap(getModelId(),
				selectReportIds);
		QFilter filter = new QFilter("id", "in", processObjectMap.keySet());
		DynamicObjectCollection reportProcessDynamicList = QueryServiceHelper
				.query("eb_reportprocess", "id, status", filter.toArray());
		for (DynamicObject reportProcess : reportProcessDynamicList) {
			BgTaskStateEnum status = getBgTaskStateDesc(reportProcess.getString("status"));
			// Only UNDERWAY or COMPLETED block deletion; other states and unknown status codes are
			// skipped. The first blocking process produces the tip and returns true.
			if (null == status || BgTaskStateEnum.UNDERWAY != status && BgTaskStateEnum.COMPLETED != status) {
				continue;
			}
			DynamicObject process = processObjectMap.get(reportProcess.getLong("id"));
			this.getView().showTipNotification(
					ResManager.loadResFormat("勾稽报告[%1]所在的报表已提交，不能删除该勾稽报告。", "", "epm-eb-formplugin", process.getString("number")));
			return true;
		}
		return false;
	}

	//根据编码获取流程状态枚举
	private BgTaskStateEnum getBgTaskStateDesc(String status) {
		// Linear search on the enum's number code, returning null when no value matches.
		for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
			if (StringUtils.equals(value.getNumber(), status)) {
				return value;
			}
		}
		return null;
	}
	
	@Override
	public void setFilter(SetFilterEvent event) {
		List<QFilter> qFilters = event.getQFilters();
		// The condition filters and the model filter are appended to the filters already on the
		// event.
		qFilters.addAll(formParamFilter());
		qFilters.add(modelFilter());
	}
	
	private java.util.List<QFilter> formParamFilter(){
		// The first call reads formCondition from the form parameters and caches it; later calls,
		// and condition updates from refreshPageData, go through the cache.
		String cache = this.getPageCache().get("formCondition");
		if(cache == null){
			cache = (String) this.getFormCustomParam("formCondition");
			this.getPageCache().put("formCondition", cache);
		}
		// The map holds single ids for period, version and datatype, while entity and template are
		// applied with "in".
		Map<String, Long> condition = (Map<String, Long>)SerializationUtils.deSerializeFromBase64(cache);
		
		List<QFilter> qFilters = new ArrayList<QFilter>(10);
	    qFilters.add(new QFilter("reportprocess.period","=", condition.get("period")));
	    qFilters.add(new QFilter("reportprocess.version","=", condition.get("version")));
	    qFilters.add(new QFilter("reportprocess.datatype","=", condition.get("datatype")));
	    
	    if(condition.get("entity") != null){
	    	qFilters.add(new QFilter("reportprocess.entity","in", condition.get("entity")));
	    }
	    
	    if(condition.get("template") != null){
	    	qFilters.add(new QFilter("reportprocess.template","in", condition.get("template")));
	    }

	    // When neither entity nor template is given, every filter is replaced by the always-false
	    // "1 != 1", so the list shows no rows rather than everything matching period, version and
	    // datatype.
	    if(condition.get("entity") == null && condition.get("template") == null){
	    	qFilters.clear();
	    	qFilters.add(new QFilter("1", "!=", 1));
	    }
	    
	    return qFilters;
	}
	
	private QFilter modelFilter(){
		return new QFilter("model","=", getModelId());
	}
	
	@Override
	public Long getModelId() {
		// The model id is cached as a string after the first read, so the "model" form parameter
		// must be present on that first call.
		String model = this.getPageCache().get("model");
		if (model == null) {
			model = this.getFormCustomParam("model").toString();
			this.getPageCache().put("model", model);
		}
		return IDUtils.toLong(model);
	}
}
