package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
		BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
		IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage {

	private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

	private List<ReportProcess> reportProcessList = new ArrayList<>(16);
	private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<>(16);


	/**
	 * 从超链接哪里获取方案分配
	 * */
	private Long getSchemeAssignInHyperLink(){
		DynamicObject schemecondition = (DynamicObject)getModel().getValue("schemecondition");
		if(schemecondition==null){
			return 0L;
		}

		Long rptSchemeId = schemecondition.getLong("id");
		long versionId = this.getVersionId();
		long datatypeId = this.getDataTypeId();
		long periodId = this.getPeriodId();

		QFilter qFilter = new QFilter("scheme", "=", rptSchemeId);
		qFilter.and("version", "=", versionId);
		qFilter.and("datatype", "=", datatypeId);
		qFilter.and("year", "=", periodId);

		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
		if(dynamicObject!=null){
			return dynamicObject.getLong("id");
		}

		return 0L;
	}

	/**
	 * 有效的方案分配
	 * */
	private DynamicObject getSchemeAssignRecord(){
		QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
		filter.and("defaultassign", QCP.equals,"1");

		try {
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray());
			return dynamicObject;
		}catch (Exception e){
			log.error("getListFilter error:");
			log.error(e);
		}
		return null;
	}


	/**
	 * 初始化从抬头发起那边的下拉框的默认值。
	 * */
	private void initSearchValueFromApprove(){
		List<Long> rptProcessIdListFromApprove = this.getRptProcessIdListFromApprove();
		if(CollectionUtils.isEmpty(rptProcessIdListFromApprove)){
			return;
		}
		List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(rptProcessIdListFromApprove));
		if(CollectionUtils.isEmpty(reportProcessList)){
			return;
		}
		ReportProcess reportProcess = reportProcessList.get(0);
		this.getModel().setValue("year", reportProcess.getPeriodId());
		this.getModel().setValue("datatype", reportProcess.getDataTypeId());
		this.getModel().setValue("version", reportProcess.getVersionId());
		this.getModel().setValue("schemecondition",this.getSchemeIdFromApprove());
	}

	/**
	 * 从报表审批发起,获取当前过滤条件中的schemeId。
	 * */
	private Long getSchemeIdFromApprove() {
		String s = this.getPageCache().get("source");
		return IDUtils.toLong(s);
	}


	/**
	 * Maps template id to its "name" and "number". Template ids are de-duplicated before the IN
	 * clause. An empty input returns an empty map without querying.
	 */
	private Map<Long, Map<String, String>> getTemplateNumberMap(List<ReportProcess> reportProcessList) {
		Map<Long, Map<String, String>> templateMap = new HashMap<>(16);

		if (CollectionUtils.isEmpty(reportProcessList)){
			return templateMap;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid, fname,fnumber from t_eb_template where ");
		sqlBuilder.appendIn(" fid",reportProcessList.stream().map(ReportProcess::getTemplateId).distinct().toArray());
		DataSet dataSet = DB.queryDataSet("getTemplateId", DBRoute.of("epm"), sqlBuilder);
		while (dataSet.hasNext()){
			Row next = dataSet.next();
			Long id = next.getLong("fid");
			String name = next.getString("fname");
			String number = next.getString("fnumber");
			Map<String,String> map = new HashMap<>(2);
			map.put("name", name);
			map.put("number", number);
			templateMap.put(id, map);
		}
		return templateMap;
	}

	/**
	 * Collects both the submitter and the last modifier of each process, so one query resolves
	 * every name shown. An empty input returns an empty map without querying.
	 */
	private Map<Long, String> getUserNameMap(List<ReportProcess> reportProcessList) {
		Map<Long, String> userMap = new HashMap<>(16);
		Set<Long> userIdSet = new HashSet<>(16);
		if (CollectionUtils.isEmpty(reportProcessList)){
			return userMap;
		}

		for (ReportProcess reportProcess : reportProcessList) {
			userIdSet.add(reportProcess.getSubmitUser());
			userIdSet.add(reportProcess.getModifier());
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid, ftruename from t_sec_user where ");
		sqlBuilder.appendIn(" fid",userIdSet.toArray());
		DataSet dataSet = DB.queryDataSet("getUserName", DBRoute.of("sys"), sqlBuilder);
		while (dataSet.hasNext()){
			Row next = dataSet.next();
			Long id = next.getLong("fid");
			String name = next.getString("ftruename");
			userMap.put(id, name);
		}
		return userMap;
	}



	/**
	 * Combines the cached filters. Filter-panel conditions are joined with AND. All fast-filter
	 * conditions, across every group, are joined with OR. That OR block is then ANDed onto the
	 * panel conditions. Returns null when neither cache entry holds anything.
	 */
	private QFilter filterReportProcessListByFilter() {
		QFilter qFilter = null;
		String qFilterStr = this.getPageCache().get("qFilters");
		if(StringUtils.isNotEmpty(qFilterStr)){
			List<QFilter> qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);

			for (QFilter filter : qFilters) {
				if(qFilter==null){
					qFilter = filter;
				}else{
					qFilter.and(filter);
				}
			}

		}


		QFilter fastQFilter = null;
		String fastFilterStr = this.getPageCache().get("fastFilters");
		if(StringUtils.isNotEmpty(fastFilterStr)) {
			List<List<QFilter>> fastFilters = (List<List<QFilter>>)SerializationUtils.deSerializeFromBase64(fastFilterStr);

			for (List<QFilter> fastFilter : fastFilters) {
				for (QFilter filter : fastFilter) {
					String cp = filter.getCP();
					// Appends "%" to each like value, so the fast search matches by prefix. The
					// filters are freshly deserialized on every call, so the suffix does not pile
					// up across calls.
					if (StringUtils.equals("like",cp)) {
						filter.__setValue(filter.getValue()+"%");
					}
					if (fastQFilter == null){
						fastQFilter = filter;
					}else {
						fastQFilter.or(filter);
					}
				}
			}
		}

		if(qFilter!=null){
			if(fastQFilter!=null){
				qFilter.and(fastQFilter);
			}
		}else{
			if(fastQFilter!=null){
				qFilter = fastQFilter;
			}
		}

		return qFilter;
	}

	/**
	 * True only when an assignment exists for the current scheme, year, version and data type.
	 */
	private Boolean checkSchemeAssign(){
		QFilter qFilter = new QFilter("scheme", "=", this.getSchemeId());
		qFilter.and("year", "=", this.getPeriodId());
		qFilter.and("version", "=", this.getVersionId());
		qFilter.and("datatype", "=", this.getDataTypeId());

		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());

		return dynamicObject != null;
	}

	private List<ReportProcess> getReportProcessFromApprove(QFilter qFilter){
		List<ReportProcess> result = new ArrayList<>(16);

		List<Long> rptIdList = this.getRptProcessIdListFromApprove();
		if(CollectionUtils.isEmpty(rptIdList)){
			return result;
		}

		// Lists over 10000 ids are split into batches of at most 10000 ids, and each batch is
		// queried with the same extra filter. For example, 25000 ids give three queries of 10000,
		// 10000 and 5000 ids. A list of exactly 10000 ids still takes the single-query branch.
		if(rptIdList.size() > 10000){

			//按每批10000个id分批查询
			Set<Long> part = new HashSet<>(16);
			List<Set<Long>> parts = new ArrayList<>(16);
			parts.add(part);

			int a = 0;
			for (Long rptId : rptIdList) {
				// When the 10001st id of a batch arrives, the counter resets to 0 and a new set is
				// started. The increment below then makes the counter 1, so every batch holds
				// exactly 10000 ids. Duplicate ids fall into the same set and are queried once.
				if(a < 10000){
					part.add(rptId);
				}else{
					a = 0;
					part = new HashSet<>(16);
					part.add(rptId);
					parts.add(part);
				}
				a++;
			}

			for (Set<Long> longs : parts) {
				QFilter filter = new QFilter("id", "in", longs);
				if(qFilter!=null){
					filter.and(qFilter);
				}
				DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill", filter.toArray());
				for (DynamicObject dynamicObject : query) {
					result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
				}
			}

		}else{
			QFilter filter = new QFilter("id", "in", rptIdList);
			if(qFilter!=null){
				filter.and(qFilter);
			}
			DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill", filter.toArray());
			for (DynamicObject dynamicObject : query) {
				result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
			}
		}

		return result;
	}



	/**
	 * Returns 0 when the year field is empty. The two getters below return 0 the same way for
	 * empty data type and version.
	 */
	protected Long getPeriodId() {
		Object year = this.getModel().getValue("year");
		if (year == null) {
			return 0L;
		}
		return ((DynamicObject) year).getLong("id");
	}


	protected Long getDataTypeId() {
		Object datatype = this.getModel().getValue("datatype");
		if (datatype == null) {
			return 0L;
		}
		return ((DynamicObject) datatype).getLong("id");
	}

	protected Long getVersionId() {
		Object version = this.getModel().getValue("version");
		if (version == null) {
			return 0L;
		}
		return ((DynamicObject) version).getLong("id");
	}

	/**
	 * Reads the process ids passed through the page cache as a JSON list. A blank entry gives an
	 * empty list.
	 */
	private List<Long> getRptProcessIdListFromApprove() {
		List<Long> result = new ArrayList<>(16);
		String billProcessId  = this.getPageCache().get("BILL_PROCESSID");
		if(StringUtils.isBlank(billProcessId)){
			return result;
		}

		return SerializationUtils.fromJsonString(billProcessId, List.class);
	}


	private String getFilterListCacheId(){
		return getPageCache().get("filterListCacheId");
	}

	/**
	 * Clears both cached preparation lists so the next render reloads them.
	 */
	private void clearCacheId(){
		this.setReportPreparationListLocal(null);
		this.setReportPreparationListLocalSmall(null);
	}

	/**
	 * Returns the Long ids of the focused tree node plus its descendants. The result is empty when
	 * there is no focus node, or when the node is not in the tab's cached tree.
	 */
	public List<Long> getLeftTreeNodeIds(Boolean isAllNode){
		String focusNodeId = this.getFocusNodeId();
		if(StringUtils.isBlank(focusNodeId)){
			return new ArrayList<>(16);
		}

		String currentTab = this.getCurrentTab();
		List<TreeNode> children = new ArrayList<>(16);
		List<Long> nodeIds = new ArrayList<>(16);

		ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();

		if("orgtab".equals(currentTab)){
			TreeNode rootNode = null;

			Map<String, TreeNode> orgTreeNodesCacheMap = this.getOrgTreeNodesCacheMap();
			if(orgTreeNodesCacheMap==null || orgTreeNodesCacheMap.size()==0){
				this.rebuildOrgTreeCache();
			}

			Map<String, TreeNode> treeNodesMap = this.getOrgTreeNodesCacheMap();
			//缓存中没有任何节点
			if(treeNodesMap==null || treeNodesMap.size()==0){
				// An empty org tree also clears the entry grid, so no rows from an earlier
				// selection remain.
				this.deleteEntryData();
				return nodeIds;
			}

			if(kd.epm.eb.common.utils.StringUtils.isEmpty(focusNodeId)){
				TreeNode entityRootNode = reportPreparationListHelper.getEntityRootNode(this.getModelCacheHelper());
				focusNodeId = entityRootNode.getId();
			}

			rootNode = treeNodesMap.get(focusNodeId);
			if(rootNode==null){
				return nodeIds;
			}

			children.add(rootNode);
			//勾选包含下级或要求全部节点时，才取所有下级
			if (BooleanUtils.isTrue(this.getOrgAllChildChkValue())||isAllNode) {
				this.getAllChildren(rootNode, children);
			}

			for (TreeNode child : children) {
				// Org tree node ids have the form "x#id", and only the part after "#" is the
				// entity id. Nodes whose id has no "#" are skipped.
				String[] split = child.getId().split("#");
				if(split.length < 2){
					continue;
				}
				nodeIds.add(IDUtils.toLong(child.getId().split("#")[1]));
			}

		}else if("templatetab".equals(currentTab)){
			this.rebuildTemplateTreeNodeCache();
			TreeNode rootNode = null;
			Map<String, TreeNode> treeNodesMap = this.getTemplateTreeNodesCacheMap();
			if(treeNodesMap==null || treeNodesMap.size()==0){
				this.rebuildTemplateTreeNodeCache();
			}

			//没有任何节点
			if(treeNodesMap==null || treeNodesMap.size()==0){
				this.deleteEntryData();
				return nodeIds;
			}
			rootNode = treeNodesMap.get(focusNodeId);
			if(rootNode==null){
				return nodeIds;
			}
			children.add(rootNode);
			this.getAllChildren(rootNode, children);

			// Template tree node ids are used directly as numeric ids. This tab always includes
			// every descendant.
			for (TreeNode child : children) {
				nodeIds.add(IDUtils.toLong(child.getId()));
			}
		}

		return nodeIds;
	}

	private void renderRightList() {
		renderList();
	}



	/**
	 * Takes the model's single most recent assignment by assign time. Returns null when the model
	 * has none.
	 */
	private DynamicObject getNewestSchemeAssign(){
		QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
		DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray(), "assigntime desc", 1);

		if(CollectionUtils.isEmpty(assignList)){
			return null;
		}

		return (DynamicObject) assignList.get(0);
	}



	/**
	 * Returns null when no assignment matches the current selection.
	 */
	private DynamicObject getCurrentSchemeAssign(){
		QFilter qFilter = new QFilter("scheme", QCP.equals, this.getSchemeId());
		qFilter.and("year", QCP.equals, this.getPeriodId());
		qFilter.and("version", QCP.equals, this.getVersionId());
		qFilter.and("datatype", QCP.equals, this.getDataTypeId());
		return QueryServiceHelper.queryOne("eb_schemeassign","id,createdate",qFilter.toArray());
	}




	@Override
	public void fireCurrTreeNodeClick(){

	}


	@Override
	public void filterCurrentUser(QFBuilder qb) {}


	/**
	 * Both cache entries are always rewritten, with an empty string when nothing was entered. This
	 * keeps a previous search from leaking into the next one, because the reader skips empty
	 * entries.
	 */
	private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
		FilterParameter filterParameter = searchClickEvent.getFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();

		if(CollectionUtils.isNotEmpty(fastQFilters)){
			List<List<QFilter>> qFilterList = this.translateFastFilter(fastQFilters);
			if(CollectionUtils.isNotEmpty(qFilterList)){
				this.getPageCache().put("fastFilters",  SerializationUtils.serializeToBase64(qFilterList));
			}else{
				this.getPageCache().put("fastFilters",  "");
			}
		}else{
			this.getPageCache().put("fastFilters",  "");
		}
		if(CollectionUtils.isNotEmpty(qFilters)){
			this.getPageCache().put("qFilters",SerializationUtils.serializeToBase64(qFilters));
		}else{
			this.getPageCache().put("qFilters",  "");
		}

		this.renderRightList();
	}

	/**
	 * 快速过滤值格式为"属性1,属性2#值1\b值2"，拆成逐个属性、逐个值的like条件
	 * */
	private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
		List<List<QFilter>> qFilters = new ArrayList<>(10);
		for (QFilter fastQFilter : fastQFilters) {
			List<QFilter> filters = new ArrayList<>(10);
			String valueStr = (String) fastQFilter.getValue();

			if(StringUtils.isNotEmpty(valueStr)){
				String[] split = valueStr.split("#");
				if(split.length == 2){
					String property = split[0];
					String value = split[1];

					if(property.contains(",")){
						String[] propertySplit = property.split(",");
						for (String s : propertySplit) {
							if(value.contains("\b")){
								String[] strings = value.split("\b");
								for (String string : strings) {
									QFilter qFilter = new QFilter(s, QCP.like, string);
									filters.add(qFilter);
								}
							}else{
								QFilter qFilter = new QFilter(s, QCP.like, value);
								filters.add(qFilter);
							}
						}
					}else{
						if(value.contains("\b")){
							String[] strings = value.split("\b");
							for (String string : strings) {
								QFilter qFilter = new QFilter(property, QCP.like, string);
								filters.add(qFilter);
							}
						}else{
							QFilter qFilter = new QFilter(property, QCP.like, value);
							filters.add(qFilter);
						}
					}

				}
			}
			qFilters.add(filters);
		}
		return qFilters;
	}


	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// Limits the F7 choices of the template, entity, submitter and modifier filter fields to
		// the ids cached under matching page-cache keys. When the matching key is empty, no
		// condition is added for that field.
		String fieldName = args.getFieldName();
		List<QFilter> filters = new ArrayList<>(10);
		if(StringUtils.equals("template.name",fieldName)){
			String templateIdStr = this.getPageCache().get("templateIds");
			if(StringUtils.isNotEmpty(templateIdStr)){
				List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(templateIdStr);
				QFilter qFilter = new QFilter("id", "in", templateIds);
				filters.add(qFilter);
			}
		}else if(StringUtils.equals("entity.name",fieldName)){
			String entityStr = this.getPageCache().get("entityIds");
			if(StringUtils.isNotEmpty(entityStr)){
				List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(entityStr);
				QFilter qFilter = new QFilter("id", "in", ids);
				filters.add(qFilter);
			}
		}else if(StringUtils.equals("submituser.name",fieldName)){
			String submitUserIdStr = this.getPageCache().get("submitUserIds");
			if(StringUtils.isNotEmpty(submitUserIdStr)){
				List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(submitUserIdStr);
				QFilter qFilter = new QFilter("id", "in", ids);
				filters.add(qFilter);
			}
		}else if(StringUtils.equals("modifier.name",fieldName)){
			String modifierIdStr = this.getPageCache().get("modifierIds");
			if(StringUtils.isNotEmpty(modifierIdStr)){
				List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modifierIdStr);
				QFilter qFilter = new QFilter("id", "in", ids);
				filters.add(qFilter);
			}
		}
		args.setQfilters(filters);
	}

	/**
	 * The weave description button is shown only when the current template has a weave description
	 * record. It is hidden when no template id is cached.
	 */
	private void setWeaveVisible(){
		boolean exist = false;
		String templateId = getPageCache().get("current_rpt");
		if (kd.bos.util.StringUtils.isNotEmpty(templateId)){
			exist = QueryServiceHelper.exists("eb_weavedescentity",new QFilter[]{ new QFilter("template","=",IDUtils.toLong(templateId))});
		}
		this.getView().setVisible(exist,"btn_weavedesc");
	}

	private void updateModelLables(){
		String modelname = ((DynamicObject)this.getModel()
				.getValue("model")).getString("name");
		((Label)getControl("modellabel")).setText(modelname);
		((Label)getControl("modellabelrpt")).setText(modelname);
	}


	private RptPluginCommonLogic rptPluginCommonLogic = null;
	/**
	 * Created lazily, and at most once per plugin instance.
	 */
	private RptPluginCommonLogic getRptPluginCommonLogic(){
		if(this.rptPluginCommonLogic==null){
			rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
		}
		return rptPluginCommonLogic;
	}


	@Override
	public String getMutexKey() {
		return this.getPageCache().get("mutexKey");
	}

	private void cacheMutexKey(ReportProcess process){
		if(process!=null){
			// The key joins entity, template, version, data type and period in that order, for
			// example "1,2,3,4,5". Readers of "mutexKey" depend on this order.
			String mutexKey = String.format("%s,%s,%s,%s,%s", process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(), process.getPeriodId());
			getPageCache().put("mutexKey", mutexKey);
		}
	}
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		if(isNeedMutexLock()){
			getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
		}
	}
}
