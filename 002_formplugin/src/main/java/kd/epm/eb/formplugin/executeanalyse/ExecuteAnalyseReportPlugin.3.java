package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin{

	private DynamicObject scheme = null;

	//报表设置
	private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
	
	private void expandOrShrinkRow(List<String> rowDimControlKeys, String controlKey, int rowIndex) {
		String showName = this.getModel().getValue(controlKey + "_text").toString();
		showName = showName.trim();
		
		int type = getExpandOrShrinkType(showName);
		if(type == 0) {
			return;
		}
		
		Long modelId = getModelId();
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(modelId, getDataSetId(), getCache("amountPeriods"
				, HashSet.class), getCache("maxMonthMap", HashMap.class), getRowDimKeys(), getPageIndex(), isShowEmpty());
		List<String> rowDimKeys = getRowDimKeys();
		IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
		//判断行的 明细， 合计 情况， 拼接查询条件
		List<String> memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex);
		if(memberList.size() == 0) {
			return;
		}
		
		Map<String, List<String>> curQueryParam = getCache("curQueryParam", HashMap.class);
		// Sign of the row's display text picks the action: 1 is expand, -1 is collapse. Only an
		// expand adds child members and moves the path panel; a collapse narrows the query back to
		// the clicked members alone.
		boolean isExpand = (1 == type);
        int dimIndex = rowDimControlKeys.indexOf(controlKey);
        //替换查询条件
		replaceQueryParam(curQueryParam, modelCacheHelper, rowDimKeys, memberList, dimIndex, isExpand);

		putCache("curQueryParam", curQueryParam);		
	    queryParameter.setQueryParam(curQueryParam);
		
        //展开月，需要重新计算期间范围 到当前点击行的月
        if(isExpand && rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
        	Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
        	if(maxMonthMap == null) {
        		maxMonthMap = new HashMap<>(16);
        		queryParameter.setMaxMonthMap(maxMonthMap);
        	}
    		// Assumes replaceQueryParam has just written a list for the budget period key; that
    		// holds because the key is in rowDimKeys.
    		List<String> bPeriods = (List<String>)curQueryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
    		for(String bPeriod : bPeriods) {
    			maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, modelCacheHelper, false));
    		}
    	}
      		
		//初始化行
		initRows(null, queryParameter, memberList, dimIndex, true, isExpand);
		if(isExpand) {
			String dimKey = rowDimKeys.get(dimIndex);
			// memberList is ordered like rowDimKeys, so dimIndex picks the number of the clicked
			// member in the clicked dimension.
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, memberList.get(dimIndex));
			Member iMember = Member.loadFormCache(member);
			updatePathPanel(iMember, dimKey, memberList, controlKey);
		}
	}
	
	/**
	 * Builds one list per row dimension: the row's member first, and for the expanded dimension
	 * only, its direct children after it. memberList must have at least as many entries as
	 * rowDimKeys or get(i) throws.
	 */
	private void replaceQueryParam(Map<String, List<String>> curQueryParam, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, List<String> memberList, int dimIndex, boolean isExpand) {
		for(int i = 0; i < rowDimKeys.size(); i++) {
			String rowDimKey = rowDimKeys.get(i);
			List<String> tmp = new ArrayList<>(16);
			String member = memberList.get(i);
			tmp.add(member);
			if(dimIndex == i && isExpand) {
				//展开， 展开的维度 的查询条件是 选中成员的直接集合成员
				tmp.addAll(getDirectSortMember(modelCacheHelper, rowDimKey, member));
			}
			curQueryParam.put(rowDimKey, tmp);
		}
	}
	
	/**
	 * Returns 0 for text with no leading "+" or "-", so clicks on plain cells do nothing. The
	 * caller trims the text first; a leading space would otherwise hide the sign.
	 */
	private int getExpandOrShrinkType(String showName) {
		int type = 0;//1：展开  -1：收拢 0：非展开 收拢行
		if(showName.startsWith("+")) {
			//展开 点击行
			type = 1; 
		} else if(showName.startsWith("-")) {
			//折叠 点击行
			type = -1; 
		}
		return type;
	}
	
	/**
	 * Returns an empty list, which callers treat as "do nothing", when any row dimension cell is
	 * empty or the clicked member is a leaf. The result follows the order of rowDimControlKeys,
	 * which must line up with rowDimKeys.
	 */
	private List<String> getRowMemberList(List<String> rowDimControlKeys, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, String controlKey, int rowIndex) {
		List<String> memberList = new ArrayList<>(16);
		for(int i = 0; i < rowDimControlKeys.size(); i++) {
			String rowDimControlKey = rowDimControlKeys.get(i);
			Object value = this.getModel().getValue(rowDimControlKey, rowIndex);
			if(value == null || StringUtils.isEmpty(value.toString()))
			{
				return new ArrayList<>(16);
			}

			String dimKey = rowDimKeys.get(i);
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, ConvertUtils.toLong(value));
			if(controlKey.equals(rowDimControlKey))
			{
				if(member.isLeaf())
				{
					//叶子节点 不需要展开或者折叠
					return new ArrayList<>(16);
				}
			}
			memberList.add(member.getNumber());
		}
		return memberList;
	}
	
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String pathKey = ((Control)evt.getSource()).getKey();

		// Page row state is dropped before any path click, since every branch below rebuilds rows
		// from the first page.
		clearPageRowCache();
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(), getCache("amountPeriods"
				, HashSet.class), getCache("maxMonthMap", HashMap.class), getRowDimKeys(), getPageIndex(), isShowEmpty());

		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		if(instance.isDefaultPathItem(pathKey)) {
			queryParameter.setQueryParam(getCache("initQueryParam", HashMap.class));
			initRows(null, queryParameter, null, 0, true, false);
			updateDefaultPathPanel();
			return;
		}

		// Clicking a breadcrumb item drops every item after it, so the panel and cache end at the
		// clicked level. If getPathItemIndex finds no match and returns a negative index,
		// get(index) would throw.
		List<PathItem> pathItems = getPathItems();
		int index = instance.getPathItemIndex(pathKey, pathItems);
		if(pathItems.size() > index + 1) {
			pathItems.subList(index + 1, pathItems.size()).clear();
		}
		refreshPathPanel(pathItems);
		PathItem pathItem = pathItems.get(index);
		clickPathItem(queryParameter, pathItem);
		cachePathItems(pathItems);
	}
	
	private void clickPathItem(AnalyseQueryParameter queryParameter, PathItem pathItem) {
		String dimKey = pathItem.getDimKey();
		List<String> rowDimKeys = getRowDimKeys();
		// Starts from the initial query, not the current one, so a path jump does not stack
		// narrowing from deeper levels; the result then becomes the new current query.
		Map<String, List<String>> queryParam = getCache("initQueryParam", HashMap.class);
		List<String> memberList = pathItem.getMemberList();
		int dimIndex = rowDimKeys.indexOf(dimKey);
		replaceQueryParam(queryParam, queryParameter.getModelCacheHelper(), rowDimKeys, memberList, dimIndex, true);
		queryParameter.setQueryParam(queryParam);
		putCache("curQueryParam", queryParam);
		//初始化行
		initRows(null, queryParameter, memberList, dimIndex, true, true);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (check(itemKey))
			return;

		switch (itemKey) {
		case "btn_queryanalyse":
			openQueryAnalysePage(null, false);
			break;
		case "btn_savescheme":
			viewSchemePage();
			break;
		case "btn_enjoy":
			selectShareUsers();
			break;
		// The digit after the prefix is the member display type value, e.g. "btn_shownumber2"
		// gives "2". Type and button label are stored only when the grid update reports success.
		case "btn_shownumber0":
		case "btn_shownumber1":
		case "btn_shownumber2":
			String showTypeNumber = itemKey.replace("btn_shownumber", "");
			Boolean success = updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
			if(success) {
				//记录当前选中的 成员显示类型
				setShowType(showTypeNumber);
				String show = ExecuteAnalyseUtil.getInstance().getMemberShowTypeShow(showTypeNumber);
				if(show != null) {
					updateBtnShow("btn_shownumber", show);
				}
			}
			break;
		// Both empty-row buttons act only on a real change of state, so clicking the active option
		// does not reload rows.
		case "btn_showemptyrow":
			if(!isShowEmpty()) {
				setShowEmpty(true);
				showEmptyRowStatusChange();
				updateBtnShow("btn_changeshowepmty", ExecuteAnalyseUtil.getInstance().getEmptyTypeShow(true));
			}
			break;
		case "btn_notshowemptyrow":
			if(isShowEmpty()) {
				setShowEmpty(false);
				showEmptyRowStatusChange();
				updateBtnShow("btn_changeshowepmty", ExecuteAnalyseUtil.getInstance().getEmptyTypeShow(false));
			}
			break;
		case "exportexcel":
			if(!this.existQueryData())
			{
				this.getView().showTipNotification(ResManager.loadKDString("未查询获得数据", "ExecuteAnalyseReportPlugin_7", "epm-eb-formplugin", new Object[0]));
				return;
			}
			else
			{
				DynamicObject curScheme = this.getCurScheme(null);
				String schemeName = curScheme.getString("name");
				
				// Export always uses page 1 and showEmpty false with the initial query, so it
				// covers the whole scheme result and not the paged or drilled view on screen.
				AnalyseQueryParameter queryParameter =new AnalyseQueryParameter(
						this.getModelId(),this.getDataSetId(),getCache("amountPeriods"
						, HashSet.class), getCache("maxMonthMap", HashMap.class), this.getRowDimKeys(), 1, false);
				
				preDealExportParameter(queryParameter);
				
				queryParameter.setQueryParam((Map<String, List<String>>)getCache("initQueryParam", HashMap.class));//当前的查询条件
				AnalyseExportParameter exportParameter =new AnalyseExportParameter(
						queryParameter,
						this.getSchemeDimension(),
						(Map<String, String>)getCache("periodRange", HashMap.class),
						this.getShowType(),schemeName);
				
				JobFormInfo jobFormInfo = getJobFormInfo(exportParameter);
				jobFormInfo.setCloseCallBack(new CloseCallBack(this, "analyseExportData"));
				JobForm.dispatch(jobFormInfo, this.getView());
				// This break sits inside the else block; the if branch leaves by return, so
				// control never falls into the unit cases.
				break;
			}
		case "btn_unit0": //元
		case "btn_unit3": //千元
		case "btn_unit4": //万元
			// The digit after the prefix is the unit code, e.g. "btn_unit4" gives "4". The grid is
			// converted before the unit is stored.
			String unit = itemKey.replace("btn_unit", "");
			this.updateCurEntryEntityData(unit);
			this.setUnit(unit);
			break;
		case "btn_loadmore":
			List<PathItem> pathItems = getPathItems();
			// An empty path list means no query has run yet; an empty next-page start row means
			// every page is already loaded.
			if(pathItems.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请先查询数据。", "ExecuteAnalyseReportPlugin_27", "epm-eb-formplugin", new Object[0]));
				return;
			}
			if(StringUtils.isEmpty(getNextPageStartRow())) {
				getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[0]));
				return;
			}
			try {
				loadMoreRows(pathItems);
			}catch(Exception ex) {
				// Any failure is rethrown as a business exception carrying only the message, so it
				// reaches the user as a notice.
				throw new KDBizException(ex.getMessage());
			}
			break;
		default:
			break;
		}
	}
	
	private JobFormInfo getJobFormInfo(AnalyseExportParameter exportParameter)
	{
		JobInfo jobInfo = new JobInfo();
		
		String name = ResManager.loadResFormat("报表%1导出数据", "ExecuteAnalyseReportPlugin_32", "epm-eb-formplugin", exportParameter.getSchemeName());
		jobInfo.setName(name);
		jobInfo.setTaskClassname("kd.epm.eb.formplugin.executeanalyse.ExecAnalyseExportTask");
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setCanStop(true);
		jobInfo.setCaption(name);
		jobInfo.setFailNotify(true);
		// Job timeout is 30 minutes (30*60*1000 ms); the form's own timeout below is 20000 ms.
		jobInfo.setTimeout(30*60*1000);
		jobInfo.setJobType(JobType.REALTIME);
		
		jobInfo.setRunByUserId(UserUtils.getUserId());
		jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
		jobInfo.setParams(exportParameter.toMapValues());
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
	    jobFormInfo.setJobInfo(jobInfo);
	    jobFormInfo.setTimeout(20000);
	    jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
	    jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
	    return jobFormInfo;
	}
	
	//按钮事件-切换隐藏空值 状态变更
	private void showEmptyRowStatusChange() {
		clearPageRowCache();//每次清除分页缓存
		//重新生成基础的行头，再按当前空值显示状态初始化行
		Map<String, List<String>> queryParam = getCache("baseQueryParam", HashMap.class);
		// An empty base query means no query has run, so there is nothing to rebuild.
		if(queryParam.size() == 0) {
			return;
		}
		long dataSetId = getDataSetId();
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, getCache("amountPeriods"
				, HashSet.class), getCache("maxMonthMap", HashMap.class), getRowDimKeys(), getPageIndex(), isShowEmpty());
		List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
		// Row dimensions are rebuilt from the base query for the new empty-row setting, and both
		// initial and current queries are reset to the result, so drilling restarts from the top.
		updateRowDims(queryParam, queryParameter, datasets);
		putCache("initQueryParam", queryParam);
		putCache("curQueryParam", queryParam);
		initRows(null, queryParameter, null, 0, true, false);
		updateDefaultPathPanel();
	}
	
	private void loadMoreRows(List<PathItem> pathItems) {
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(), getCache("amountPeriods"
				, HashSet.class), getCache("maxMonthMap", HashMap.class), getRowDimKeys(), getPageIndex(), isShowEmpty());
		Map<String, List<String>> queryParam = getCache("curQueryParam", HashMap.class);
		queryParameter.setQueryParam(queryParam);
		List<String> memberList = null;
		int dimIndex = 0;
		// With a single path item (the default root) rows load with no member list at index 0;
		// otherwise the last item's members and dimension carry on the drilled view.
		if(pathItems.size() != 1) {
			PathItem pathItem = pathItems.get(pathItems.size() - 1);
			String dimKey = pathItem.getDimKey();
			memberList = pathItem.getMemberList();
			dimIndex = getRowDimKeys().indexOf(dimKey);
		}
		// false here appends the next page and does not reset rows, unlike the other initRows
		// calls.
		initRows(null, queryParameter, memberList, dimIndex, false, false);
	}
	
	private boolean existQueryData()
	{
		int rowCount = this.getModel().getEntryRowCount("entryentity1");
		if(rowCount==0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	//跳转 报表方案 页面
	private void viewSchemePage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_execanalysescheme");

		DynamicObject curScheme = this.getCurScheme(null);
		
		DynamicObject scheme_copy =BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");
		Set<String> ignoreKeys = new HashSet<>(16);
		ignoreKeys.add("number");
		ignoreKeys.add("name");
		DynamicObjectUtils.copy(curScheme, scheme_copy, ignoreKeys);
		
		String number = curScheme.getString("number");
		String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number,"eb_execschemeentity",this.getModelId());
		
		// The copy gets a fresh suffix on number and name and is never preset. The suffix is
		// appended to the name of the scheme field, not of curScheme.
		scheme_copy.set("number", number+indexStr);
		scheme_copy.set("name", this.scheme.getString("name")+indexStr);
		scheme_copy.set("ispreset", false);
		formShowParameter.setCustomParam("curScheme", SerializationUtils.serializeToBase64(scheme_copy));
		List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings(null);
		formShowParameter.setCustomParam("schemeSettings",SerializationUtils.serializeToBase64(schemeColSettings));
		formShowParameter.setCustomParam("busModel",getDataSetId());
		formShowParameter.setCustomParam("model", this.getModelId());
		if (NewEbAppUtil.isNewEbApp(this.getView())) {
			formShowParameter.setCustomParam("newEbForm", "true");
		}
		addSpecialParam(formShowParameter);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));
		this.getView().showForm(formShowParameter);
	}

	
	//跳转 关联执情况查询 页面
	private void openQueryAnalysePage(String colMember, boolean needReplace) {
		//获取选中的行 生成对应的 维度 成员
		EntryGrid entryGrid = this.getControl("entryentity1");
		if(entryGrid.getSelectRows().length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查数据。", "ExecuteAnalyseReportPlugin_8", "epm-eb-formplugin"));
			return;
		}

		Map<String, List<Long>> queryDimRange = getQueryDimRange();
		//设置 默认的 月份 和 数据版本
		if(needReplace) {
			replaceDimRange(queryDimRange, colMember);
		}
		rebuildRowDimensionRange(queryDimRange, entryGrid.getSelectRows());
		
		//跳转执行金额联查 执行记录页面 
		FormShowParameter formShowParameter = new ReportShowParameter();
        String formId = "eb_relexecuterecord";
        formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("dataset", getDataSetId());
        
        formShowParameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(queryDimRange));
        
        // The new app or new model opens the "_nbg" variant of the form.
        if (NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(getModelId())) {
        	formShowParameter.setCustomParam("newEbForm", "true");
        	formId = formId + "_nbg";
        }

        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_relexecuterecord"));

		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * 联查时 替换 列维度 或 预算期间维度 的成员范围
	 * */
	private void replaceDimRange(Map<String, List<Long>> queryDimRange, String colMember)
	{
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		// A column member narrows the first column dimension to that member; with no column member
		// the budget period is set to the cached amount periods.
		if(StringUtils.isNotEmpty(colMember)) {
			Dimension dimension = (Dimension) getSchemeDimension().getColDimensions().get(0);
    		replaceFixMembers(modelCacheHelper, dimension.getNumber(), queryDimRange, colMember);
    	} else {
    		Set<String> amountRange = this.getCache("amountPeriods", HashSet.class);
    		replaceFixMembers(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(),  queryDimRange, amountRange.toArray(new String[0]));
    	}
	}
	
	/**
	 * Replaces the whole range of dimKey with the given members' ids, in order; with no members
	 * the range becomes an empty list.
	 */
	private void replaceFixMembers(IModelCacheHelper modelCacheHelper, String dimKey, Map<String, List<Long>> queryDimRange, String... members) {
		List<Long> memberIds = new ArrayList<>(16);
		for(String memberNumber : members) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, memberNumber);
			memberIds.add(member.getId());
		}
		queryDimRange.put(dimKey, memberIds);
	}

}
