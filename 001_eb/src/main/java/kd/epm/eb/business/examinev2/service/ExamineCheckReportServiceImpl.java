/*
 * Stores and reads examine check reports in the eb_examine_report entity, and their annotation
 * rows in eb_examine_annotation, through one shared instance. Saving builds a header object per
 * report with one child entry per examine, serializes member and item details to JSON, then
 * deletes and rewrites the reports for the same report processes inside a new transaction. Loading
 * reads headers with a fixed field list and converts each one through ExamineCheckReport.of.
 * queryCellRefExamine walks a stored report to find the examine results that touch one cell,
 * passed as a string map, and fills member details and expression panels for display through
 * findRelateExamineRow, createReportShowExamineRow and putInMemberBo.
 */
package kd.epm.eb.business.examinev2.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineRow;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineVo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.domain.report.ExamineReportOtherInfo;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.lang3.StringUtils;

public class ExamineCheckReportServiceImpl {
	public final static Log log = LogFactory.getLog(ExamineCheckReportServiceImpl.class);
	/**
	 * Eager singleton; the private constructor below means every caller shares this instance, so
	 * the class keeps no per-call state in fields.
	 */
	private final static ExamineCheckReportServiceImpl INSTANCE = new ExamineCheckReportServiceImpl();
	/**
	 * Field list for every full load: the header fields plus the checkreportforexamine entry
	 * columns that ExamineCheckReport.of reads. Add a column here before reading it from a loaded
	 * report.
	 */
	private static String selectFields = "id,number,model,dataset,template,reportprocess,checkresult,executetype,checkrange,createdate,creater,examine_annotation,checkreportforexamine,checkreportforexamine.examine,checkreportforexamine.checkresutdetail,checkreportforexamine.otherinfo";
	/**
	 * Day-precision format used only to compare creation days when deciding whether to reuse a
	 * report number.
	 */
	private static SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
	private ExamineCheckReportServiceImpl() {
	}
	public static ExamineCheckReportServiceImpl getInstance() {
		return INSTANCE;
	}
	public void saveCheckReport(ExamineCheckReport examineCheckReport) {
		saveCheckReport(Lists.newArrayList(examineCheckReport));
	}
	/**
	 * Each report's reportProcessId must be distinct. Several maps below are built with
	 * Collectors.toMap, which throws IllegalStateException on a duplicate key, both for the input
	 * ids and for more than one stored report or annotation per report process.
	 */
	public void saveCheckReport(List<ExamineCheckReport> examineCheckReportList) {
		List<Long> reportProcessIds = examineCheckReportList.stream().map(ExamineCheckReport::getReportProcessId).collect(Collectors.toList());
		QFBuilder qfBuilder = QFBuilder.newQFilter();
		// This one filter (reportprocess in ids) is reused for the stored-report query and the
		// annotation query below.
		qfBuilder.add("reportprocess","in",reportProcessIds);
		// Report processes supply the entity, version, data type and period copied onto each new
		// header.
		List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(reportProcessIds);
		Map<Long, ReportProcess> reportProcessMap = reportProcessList.stream().collect(Collectors.toMap(ReportProcess::getId, v -> v));
		// Only id, number, createdate and reportprocess of the old reports are needed, to decide
		// whether the number is reused.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_examine_report","id,number,createdate,reportprocess", qfBuilder.toArray());
		Map<Long,DynamicObject> oldReportMap = query.stream().collect(Collectors.toMap(doj->doj.getLong("reportprocess"),v->v));
		// Stays an empty map when no annotation exists, so the lookup further down yields null and
		// the header is saved with no annotation link.
		Map<Long,Long> reportProcessIdToAnnotationMap = new HashMap<>(0);
		DynamicObjectCollection annotations = QueryServiceHelper.query("eb_examine_annotation","id,reportprocess", qfBuilder.toArray());
		if (CollectionUtils.isNotEmpty(annotations)){
			reportProcessIdToAnnotationMap = annotations.stream().collect(Collectors.toMap(doj->doj.getLong("reportprocess"),v->v.getLong("id")));
		}

		List<DynamicObject> toSave = Lists.newArrayListWithExpectedSize(16);

		for (ExamineCheckReport examineCheckReport : examineCheckReportList) {

			// A new object is always built, even when an old report exists; the old row is removed
			// by the delete inside the transaction below.
			DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_examine_report");
			doj.set("model",examineCheckReport.getModelId());
			doj.set("dataset",examineCheckReport.getDatasetId());
			doj.set("template",examineCheckReport.getTemplateId());
			// 第一次查询编号时，根据审核报告创建时间判断，周期内是否存在编号，如果存在，就用同样的编号，如果超过周期，则重新取号。

			DynamicObject dojOld = oldReportMap.get(examineCheckReport.getReportProcessId());
			if (dojOld!=null){
				Date oldDate = dojOld.getDate("createdate");
				// The number is reused only when the previous report was created on the same
				// calendar day (yyyyMMdd); otherwise it stays empty and a new one is drawn from
				// the code rule below. The shared static SimpleDateFormat is not thread-safe, so
				// every use synchronizes on it.
				synchronized (dataFormat) {
					if(dataFormat.format(new Date()).equals(dataFormat.format(oldDate))){
						doj.set("number",dojOld.getString("number"));
					}
				}
			}
			// Reached with an empty number when there was no old report or it was made on an
			// earlier day. The code rule is given the partly filled object.
			if (StringUtils.isEmpty(doj.getString("number"))){
				String number = CodeRuleServiceUtils.getNumber("eb_examine_report", doj);
				doj.set("number",number);
			}

			ReportProcess reportProcess = reportProcessMap.get(examineCheckReport.getReportProcessId());
			// A missing report process leaves entity, version, data type and period unset rather
			// than failing.
			if (reportProcess!=null) {
				doj.set("entity",reportProcess.getEntityId());
				doj.set("version",reportProcess.getVersionId());
				doj.set("datatype",reportProcess.getDataTypeId());
				doj.set("period",reportProcess.getPeriodId());
			}
			doj.set("reportprocess",examineCheckReport.getReportProcessId());
			// Result enums are stored as the string of their index, both on the header and on each
			// child entry.
			doj.set("checkresult",String.valueOf(examineCheckReport.getExamineCheckResultEnum().getIndex()));
			doj.set("executetype",examineCheckReport.getTargetEvent().getNumber());
			doj.set("checkrange",JsonUtils.getJsonString(examineCheckReport.getCheckRangeList()));
			doj.set("createdate",new Date());
			doj.set("creater",examineCheckReport.getExecutorId());
			doj.set("examine_annotation",reportProcessIdToAnnotationMap.get(examineCheckReport.getReportProcessId()));
			DynamicObjectCollection examineCheckDojs = doj.getDynamicObjectCollection("checkreportforexamine");
			// One child entry per examine result. Its otherinfo JSON packs the examine definition,
			// same members, diff dimensions, member-key dimension map and result items, which the
			// query path later reads back.
			for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckReport.getExamineCheckResultForExamineList()) {
				DynamicObject childDoj = examineCheckDojs.addNew();
				childDoj.set("examine",examineCheckResultForExamine.getExamineId());
				childDoj.set("checkresutdetail",String.valueOf(examineCheckResultForExamine.getExamineCheckResultEnum().getIndex()));
				Map<String, String> sameMembers = examineCheckResultForExamine.getSameMembers();
				List<String> diffDimensions = examineCheckResultForExamine.getDiffDimensions();
				List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
				ExamineDto examineDto = examineCheckResultForExamine.getExamineDto();
				// Results without an attached ExamineDto take it from the examine cache by model
				// and examine id, so otherinfo always carries a definition when the cache has one.
				if (examineDto==null) {
					examineDto = ExamineServiceImpl.getInstance().getExamineFromCache(examineCheckReport.getModelId(), examineCheckResultForExamine.getExamineId());
				}
				ExamineReportOtherInfo examineReportOtherInfo =
						new ExamineReportOtherInfo(examineDto, sameMembers, diffDimensions,examineCheckResultForExamine.getMemberKeyUsedDimMap(), examineCheckResultItemList);
				childDoj.set("otherinfo",JsonUtils.getJsonString(examineReportOtherInfo));
			}
			toSave.add(doj);
		}
		// requiresNew opens a transaction separate from any caller's. The delete must run before
		// the save so each report process ends with only the new header, whose number may have
		// been copied from the row being deleted.
		try (TXHandle tx = TX.requiresNew("ExamineCheckReportServiceImpl.saveResult")) {
			try {
				deleteCheckReport(reportProcessIds);
				if (!toSave.isEmpty()) {
					SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
				}
			} catch (Throwable e) {
				// Marking rollback undoes the delete as well, so a failed save keeps the previous
				// reports. The error is logged and rethrown as KDBizException with the same
				// message.
				tx.markRollback();
				log.error(e.getMessage(),e);
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * Rewrites a report in place by its id. Model, number, report process and check range stay as
	 * stored; result, trigger event, date, creator and annotation are overwritten. The annotation
	 * id comes from the given report rather than being looked up.
	 */
	public void updateCheckReport(ExamineCheckReport examineCheckReport) {

		DynamicObject doj = BusinessDataServiceHelper.loadSingle(examineCheckReport.getId(), "eb_examine_report");
		doj.set("checkresult",String.valueOf(examineCheckReport.getExamineCheckResultEnum().getIndex()));
		doj.set("executetype",examineCheckReport.getTargetEvent().getNumber());
		doj.set("createdate",new Date());
		doj.set("creater",examineCheckReport.getExecutorId());
		doj.set("examine_annotation",examineCheckReport.getExamineAnnotationId());
		DynamicObjectCollection examineCheckDojs = doj.getDynamicObjectCollection("checkreportforexamine");
		// Clearing the entries before adding the new ones replaces the per-examine results instead
		// of appending to them.
		examineCheckDojs.clear();
		for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckReport.getExamineCheckResultForExamineList()) {
			DynamicObject childDoj = examineCheckDojs.addNew();
			childDoj.set("examine",examineCheckResultForExamine.getExamineId());
			childDoj.set("checkresutdetail",String.valueOf(examineCheckResultForExamine.getExamineCheckResultEnum().getIndex()));
			Map<String, String> sameMembers = examineCheckResultForExamine.getSameMembers();
			List<String> diffDimensions = examineCheckResultForExamine.getDiffDimensions();
			List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
			ExamineDto examineDto = examineCheckResultForExamine.getExamineDto();
			if (examineDto==null) {
				examineDto = ExamineServiceImpl.getInstance().getExamineFromCache(examineCheckReport.getModelId(), examineCheckResultForExamine.getExamineId());
			}
			ExamineReportOtherInfo examineReportOtherInfo =
					new ExamineReportOtherInfo(examineDto, sameMembers, diffDimensions,examineCheckResultForExamine.getMemberKeyUsedDimMap(), examineCheckResultItemList);
			childDoj.set("otherinfo",JsonUtils.getJsonString(examineReportOtherInfo));
		}
		SaveServiceHelper.save(new DynamicObject[]{doj});
	}


	/**
	 * Returns null when the report process has no stored report, and otherwise a list, possibly
	 * empty, with at most one entry per examine whose items relate to the cell and which has a
	 * result row matching it.
	 */
	public List<ReportShowExamineVo> queryCellRefExamine(Long modelId, Long datasetId, Long reportProcessId, Map<String, String> cell,Map<String,Map<String,String>> varValues) {
		ExamineCheckReport examineCheckReport = queryCheckReportByReportProcess(reportProcessId);

		if (examineCheckReport == null) {
			return null;
		}

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		List<ReportShowExamineVo> returnLists = Lists.newLinkedList();

		List<ExamineCheckResultForExamine> examineCheckResultForExamineList = examineCheckReport.getExamineCheckResultForExamineList();

		for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
			ExamineDto examineDto = examineCheckResultForExamine.getExamineDto();
			// The examine is rebuilt against the business model of the dataset with the given
			// variable values, so its item list and scopes match this report.
			ExamineBo examineBo = new ExamineBo(examineDto,modelCacheHelper.getBusModelByDataSet(datasetId),varValues);
			List<ExamineItem> examineItemList = examineBo.getExamineItemList();
			// 审核结果维度成员顺序
			List<String> diffDimensions = examineCheckResultForExamine.getDiffDimensions();
			// 审核结果维度成员顺序Map
			Map<String,Integer> diffDimNumMap = Maps.newHashMapWithExpectedSize(diffDimensions.size());
			// Maps each diff dimension to its position; for example ["Entity","Account"] gives
			// Entity to 0 and Account to 1, which are the indexes into each item's itrMemberList.
			for (int i = 0; i < diffDimensions.size(); i++) {
				diffDimNumMap.put(diffDimensions.get(i),i);
			}

			for (ExamineItem examineItem : examineItemList) {
				// Only the first item whose member relates to the cell is examined; the break
				// below leaves the item loop whether or not a matching row is found.
				boolean relate = ExamineReportUtils.checkRelate(cell,examineItem,examineBo.getScopes());
				if (relate) {
					ReportShowExamineVo reportShowExamineVo = new ReportShowExamineVo(examineDto,examineCheckResultForExamine.getExamineCheckResultEnum());

					Map<String, String> sameMembers = examineCheckResultForExamine.getSameMembers();

					List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
					for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList) {
						List<String> itrMemberList = examineCheckResultItem.getItrMemberList();
						List<ExamineCheckResultRow> childRows = examineCheckResultItem.getChildRows();
						ReportShowExamineRow reportShowExamineRow = findRelateExamineRow(cell,modelCacheHelper,examineBo, diffDimNumMap, examineItem, reportShowExamineVo, sameMembers, itrMemberList, childRows, examineCheckResultItem);
						// The first result item with a matching row adds the view object and
						// stops, so an examine is listed once even if several items match.
						if (reportShowExamineRow!=null) {
							returnLists.add(reportShowExamineVo);
							break;
						}
					}
					break;
				}

			}

		}

		return returnLists;
	}

	/**
	 * Depth-first search over result rows and their children. A row matches when its memberKey
	 * equals the item's and its diff members relate to the cell. The first match sets the display
	 * row on the view object as a side effect and returns it; null means no row in this subtree
	 * matched.
	 */
	private ReportShowExamineRow findRelateExamineRow(Map<String, String> cell,IModelCacheHelper modelCacheHelper,ExamineBo examineBo ,Map<String,Integer> diffDimNumMap, ExamineItem examineItem, ReportShowExamineVo reportShowExamineVo, Map<String, String> sameMembers, List<String> itrMemberList, List<ExamineCheckResultRow> rows, ExamineCheckResultItem examineCheckResultItem) {
		if (CollectionUtils.isEmpty(rows)){
			return null;
		}
		for (ExamineCheckResultRow row : rows) {
			String memberKey = row.getMemberKey();
			if (examineItem.getMemberKey().equals(memberKey)) {
				Map<String, String> diffMembers = row.getDiffMembers();
				boolean cellRelate = ExamineReportUtils.checkRelate(cell, sameMembers, diffDimNumMap, itrMemberList, diffMembers);
				if (cellRelate) {
					ReportShowExamineRow reportShowExamineRow = createReportShowExamineRow(examineBo, modelCacheHelper, sameMembers, diffDimNumMap, examineCheckResultItem);
					reportShowExamineVo.setReportShowExamineRow(reportShowExamineRow);
					return reportShowExamineRow;
				}
			}
			// Children are searched even when this row's key matched but the cell check failed.
			List<ExamineCheckResultRow> childRows = row.getChildRows();
			ReportShowExamineRow reportShowExamineRow = findRelateExamineRow(cell, modelCacheHelper, examineBo, diffDimNumMap, examineItem, reportShowExamineVo, sameMembers, itrMemberList, childRows, examineCheckResultItem);
			if (reportShowExamineRow!=null){
				return reportShowExamineRow;
			}
		}
		return null;
	}

	/**
	 * The display row is built from every child row of the whole result item, not only the matched
	 * row, so all members in the item's formula get values.
	 */
	private ReportShowExamineRow createReportShowExamineRow(ExamineBo examineBo, IModelCacheHelper modelCacheHelper, Map<String, String> sameMembers, Map<String, Integer> diffDimNumMap, ExamineCheckResultItem examineCheckResultItem) {
		ReportShowExamineRow reportShowExamineRow = new ReportShowExamineRow();
		List<ExamineCheckResultRow> childRows = examineCheckResultItem.getChildRows();
		List<String> itrMemberList = examineCheckResultItem.getItrMemberList();
		// Must run before the environment is filled, because the panels are built from the member
		// map that putInMemberBo fills.
		putInMemberBo(childRows,examineBo,modelCacheHelper,sameMembers,diffDimNumMap,reportShowExamineRow,itrMemberList);
		PanelEnvironment environment = new PanelEnvironment();
		environment.setRuleKey(examineBo.getExamineDto().getNumber());
		environment.setExamineMemberBoMap(reportShowExamineRow.getExamineMemberBoMap());
		List<ExprPanel> exprPanelList = examineBo.getExpr().toPanel(environment);
		reportShowExamineRow.setExprPanelList(exprPanelList);
		return reportShowExamineRow;
	}

	/**
	 * Walks the row tree recursively and adds one member object per row with a non-empty
	 * memberKey. Rows without a key add nothing, but their children are still visited.
	 */
	private void putInMemberBo(List<ExamineCheckResultRow> childRows, ExamineBo examineBo, IModelCacheHelper modelCacheHelper, Map<String, String> sameMembers, Map<String, Integer> diffDimNumMap, ReportShowExamineRow reportShowExamineRow, List<String> itrMemberList) {
		if (childRows==null){
			return;
		}
		for (ExamineCheckResultRow childRow : childRows) {
			if (StringUtils.isNotEmpty(childRow.getMemberKey())) {
				Map<String, ExamineItem> examineItemMap = examineBo.getExamineItemMap();
				// Every keyed row is expected to have an item in the examine's item map; its
				// dataset picks the dimension list.
				ExamineItem examineItem = examineItemMap.get(childRow.getMemberKey());
				ReportShowExamineMemberBo reportShowExamineMemberBo = new ReportShowExamineMemberBo(childRow.getName(),childRow.getName(), childRow.getMemberKey(), examineItem.getDatasetId());
				// The left value is used when present, otherwise the right value.
				reportShowExamineMemberBo.setValue(childRow.getLeftValue()!=null ? childRow.getLeftValue() : childRow.getRightValue());
				Map<String, String> diffMembers = childRow.getDiffMembers();
				List<Dimension> dimensionList = modelCacheHelper.getDimensionList(examineItem.getDatasetId());
				Map<String, String> dimToMemMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
				for (Dimension dimension : dimensionList) {
					String memNumber = diffMembers.get(dimension.getNumber());
					// Each dimension is resolved in order: diffMembers, then sameMembers, then the
					// item's iteration member at that dimension's diff position. For example
					// Account, absent from both maps with position 1, takes itrMemberList.get(1).
					// Any dimension must resolve through one of these three.
					if (StringUtils.isEmpty(memNumber)) {
						memNumber = sameMembers.get(dimension.getNumber());
						if (StringUtils.isEmpty(memNumber)) {
							Integer index = diffDimNumMap.get(dimension.getNumber());
							memNumber = itrMemberList.get(index);
						}
					}
					dimToMemMap.put(dimension.getNumber(),memNumber);
				}
				reportShowExamineMemberBo.setDimToMemMap(dimToMemMap);
				reportShowExamineRow.addReportShowExamineMemberBo(reportShowExamineMemberBo);
			}
			putInMemberBo(childRow.getChildRows(),examineBo, modelCacheHelper, sameMembers,  diffDimNumMap,reportShowExamineRow,itrMemberList);
		}
	}

	/**
	 * Returns the first loaded report for the process, or null. The order among several stored
	 * reports is whatever the load returns.
	 */
	public ExamineCheckReport queryCheckReportByReportProcess(Long reportProcessId) {
		List<ExamineCheckReport> examineCheckReports = queryCheckReportByReportProcessList(Collections.singletonList(reportProcessId));
		if (CollectionUtils.isNotEmpty(examineCheckReports)){
			return examineCheckReports.get(0);
		}
		return null;
	}

	/**
	 * Returns an empty list, not null, when nothing matches.
	 */
	public List<ExamineCheckReport> queryCheckReportByReportProcessList(Collection<Long> reportProcessIds) {
		QFBuilder qfBuilder = QFBuilder.newQFilter();
		qfBuilder.add("reportprocess","in",reportProcessIds);
		DynamicObject[] doj = BusinessDataServiceHelper.load("eb_examine_report", selectFields, qfBuilder.toArray());
		if (doj == null || doj.length == 0) {
			return Collections.emptyList();
		}
		List<ExamineCheckReport> examineCheckReports = new ArrayList<>(doj.length);
		for (DynamicObject object : doj) {
			examineCheckReports.add(ExamineCheckReport.of(object));
		}
		return examineCheckReports;
	}

	/**
	 * Removes every header tied to the given report processes. saveCheckReport calls it inside its
	 * own transaction before writing.
	 */
	public void deleteCheckReport(List<Long> reportProcessId) {
		QFBuilder qfBuilder = QFBuilder.newQFilter();
		qfBuilder.add("reportprocess","in",reportProcessId);
		DeleteServiceHelper.delete("eb_examine_report",qfBuilder.toArray());
	}
	/**
	 * Returns null when the id is not found.
	 */
	public ExamineCheckReport queryCheckReport(Long checkReportId) {
		List<ExamineCheckReport> examineCheckReports = queryCheckReport(Collections.singletonList(checkReportId));
		if (CollectionUtils.isNotEmpty(examineCheckReports)){
			return examineCheckReports.get(0);
		}
		return null;
	}
	/**
	 * Unlike the report-process and model queries, this returns null instead of an empty list when
	 * no id matches, so callers must check for null.
	 */
	public List<ExamineCheckReport> queryCheckReport(List<Long> checkReportIds) {
		DynamicObject[] doj = BusinessDataServiceHelper.load("eb_examine_report", selectFields, new QFilter("id", "in", checkReportIds).toArray());
		if (doj == null || doj.length == 0) {
			return null;
		}
		List<ExamineCheckReport> examineCheckReports = new ArrayList<>(doj.length);
		for (DynamicObject object : doj) {
			examineCheckReports.add(ExamineCheckReport.of(object));
		}
		return examineCheckReports;
	}

	/**
	 * Loads every report of a model with the full field list; empty list when there are none.
	 */
	public List<ExamineCheckReport> queryCheckReportByModelId(Long modelId) {
		QFBuilder qfBuilder = QFBuilder.newQFilter();
		qfBuilder.add("model","=",modelId);
		DynamicObject[] dojs = BusinessDataServiceHelper.load("eb_examine_report", selectFields, qfBuilder.toArray());
		if (dojs == null || dojs.length == 0){
			return Collections.emptyList();
		}
		List<ExamineCheckReport> reports = Lists.newArrayListWithExpectedSize(dojs.length);
		for (DynamicObject doj : dojs) {
			reports.add(ExamineCheckReport.of(doj));
		}
		return reports;
	}


	/**
	 * Fetches one annotation row, with modifier name and id, modify date and remark, for a model
	 * and report process.
	 */
	public DynamicObject getAnnotationInfo(Long modelId,Long reportProcessId){
		QFilter qFilter = new QFilter("model","=",modelId);
		qFilter.and("reportprocess","=",reportProcessId);
		return QueryServiceHelper.queryOne("eb_examine_annotation","id" +
				",modifier.name,modifier.id,modifydate,remark,reportprocess",qFilter.toArray());
	}

	/**
	 * Maps report process id to annotation id. If several rows share a report process, the last
	 * one put wins.
	 */
	public Map<Long,Long> getAnnotationInfos(Long modelId, Set<Long> reportProcessIds){
		QFilter qFilter = new QFilter("model","=",modelId);
		qFilter.and("reportprocess","in",reportProcessIds);
		DynamicObjectCollection dojs = QueryServiceHelper.query("eb_examine_annotation", "id" +
				",reportprocess", qFilter.toArray());
		Map<Long,Long> maps = Maps.newHashMapWithExpectedSize(dojs.size());
		for (DynamicObject doj : dojs) {
			long reportProcessId = doj.getLong("reportprocess");
			long annotationId = doj.getLong("id");
			maps.put(reportProcessId,annotationId);
		}
		return maps;
	}

	/**
	 * Deletes the annotations of one report process within a model and returns the result of the
	 * delete call.
	 */
	public int delAnnotationInfo(Long modelId,Long reportProcessId){
		QFilter qFilter = new QFilter("model","=",modelId);
		qFilter.and("reportprocess","=",reportProcessId);
		return DeleteServiceHelper.delete("eb_examine_annotation",qFilter.toArray());
	}
	/**
	 * Filters by report process only, with no model condition.
	 */
	public int delAnnotationInfos(List<Long> reportProcessId){
		QFilter qFilter = new QFilter("reportprocess","in",reportProcessId);
		return DeleteServiceHelper.delete("eb_examine_annotation",qFilter.toArray());
	}

	/**
	 * Empty or null input returns an empty map without querying. Examines whose checkinfluence
	 * maps to no ExamineBehaviorEnum are left out, so a missing key means unknown behavior or
	 * unknown number.
	 */
	public Map<String, ExamineBehaviorEnum> getExamineBehavior(List<String> examineNumbers){
		if (CollectionUtils.isEmpty(examineNumbers)){
			return new HashMap<>(0);
		}
		Map<String, ExamineBehaviorEnum> examineBehavior = new HashMap<>(16);
		DynamicObjectCollection examines = QueryServiceHelper.query("eb_examine", "number,checkinfluence", new QFilter("number", "in", examineNumbers).toArray());
		if (CollectionUtils.isNotEmpty(examines)){
			for (DynamicObject examine : examines){
				ExamineBehaviorEnum checkinfluence = ExamineBehaviorEnum.getEnumsByValue(examine.getString("checkinfluence"));
				if(checkinfluence==null){
					continue;
				}
				examineBehavior.put(examine.getString("number"), checkinfluence);
			}
		}
		return examineBehavior;
	}

	/**
	 * The result is keyed by report process id, not by report id, and includes only reports in the
	 * given id list that also belong to the model.
	 */
	public Map<Long,DynamicObject> getProcessMap(Long modelId,List<Long> selectReportIds){
		QFilter qFilter = new QFilter("id", "in", selectReportIds);
		qFilter.and("model", "=", modelId);
		DynamicObjectCollection dojs = QueryServiceHelper.query("eb_examine_report", "id,number,reportprocess", qFilter.toArray());
		Map<Long,DynamicObject> maps = Maps.newHashMapWithExpectedSize(dojs.size());
		for (DynamicObject doj : dojs) {
			long reportProcessId = doj.getLong("reportprocess");
			maps.put(reportProcessId,doj);
		}
		return maps;
	}
}
