package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.report.events.SearchEvent;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportHelper;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {


	private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
	private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

	
	
    
    /**
     * 重新构造行维度的map
     * @param queryDimRange 行维度编码与选中行成员ID列表的映射
     * @param selectRows 选中的行
     */
    private void rebuildRowDimensionRange(Map<String, List<Long>> queryDimRange, int[] selectRows) {
    	List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
    	for (Dimension dimension : rowDimensions) {
    		// 行维度编码
    		String number = dimension.getNumber();
    		List<Long> memberIds = new ArrayList<>();
    		
    		// 循环每个选中的行，获取成员
    		for (int selectRow : selectRows) {
    			// 当前行数据
    			DynamicObject rowEntry = getModel().getEntryRowEntity("entryentity1", selectRow);
    			// 行维度所在实体的成员字段名称，如：entryentity_account
    			String key = "entryentity_" + number.toLowerCase();
    			DataEntityPropertyCollection properties = rowEntry.getDataEntityType().getProperties();
    			// Rows whose entity has no field for this row dimension add nothing for it.
    			if (properties != null && properties.containsKey(key)) {
    				long memberId = 0;
    				String memberJson = rowEntry.getString(key);
    				if (memberJson != null) {
    					// The member field holds the member ID as text. A non-numeric value makes
    					// parseLong throw NumberFormatException.
    					memberId = Long.parseLong(memberJson);
    				}
    				// Empty IDs, including the default 0 used when the field is null, are left
    				// out. A dimension with no usable members in the selected rows still gets an
    				// empty list.
    				if (IDUtils.isNotEmptyLong(memberId)) {
    					memberIds.add(memberId);
    				}
    			}
    		}
    		queryDimRange.put(number, memberIds);
    	}
    }
    
    /**
     * 获取界面的维度范围
     * @return 维度key与成员ID列表的映射
     */
    private Map<String, List<Long>> getQueryDimRange() {
    	DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
    	// 界面控件key和维度key的映射
    	Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
    	Map<String, List<Long>> queryInfo = new HashMap<>(16);
    	for (Map.Entry<String, String> param : queryParam.entrySet()) {
    		// panel控件key
    		String controlKey = param.getKey();
    		// 获取模型维度key
    		String dimKey = param.getValue();
    		Object value = ExecuteAnalyseReportPlugin.this.getModel().getValue(controlKey);
    		if (value instanceof DynamicObjectCollection) {
    			DynamicObjectCollection dimMembers = (DynamicObjectCollection) value;
    			// An empty selection still puts an empty list under the dimension key, so later
    			// lookups find the key instead of null.
    			if (dimMembers.size() == 0) {
    				// 为空的时候
    				queryInfo.put(dimKey, new ArrayList<>());
    			} else {
    				// 存放维度key=成员ID列表
    				List<Long> dimMemberNums = dimMembers.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toList());
    				queryInfo.put(dimKey, dimMemberNums);
    			}
    		} else if (value instanceof DynamicObject) {
    			DynamicObject dimMember = (DynamicObject) value;
    			// A single-select value yields a one-element, unmodifiable list.
    			queryInfo.put(dimKey, Collections.singletonList(dimMember.getLong("id")));
    		}
    	}
    	return queryInfo;
    }
    
    /**
     * @description 更新当前查询可见行的单位
     * 
     * @param unit 目标单位
     */
    private void updateCurEntryEntityData(String unit) {
    	if (unit == null) {
    		return;
    	}
    	// The unit string must be an integer; any other text makes parseInt throw
    	// NumberFormatException.
    	int toUnit = Integer.parseInt(unit);
    	int curUnit = getUnit();
    	
    	if (toUnit == curUnit) {
    		return;
    	}
    	Map<String, String> colKeys = getCurColKeyMap();
    	IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
    	Map<Long, SchemeColSetting> colSettingMap = getSchemeColSettingMap();
    	int rowCount = getModel().getEntryRowCount("entryentity1");
    	// A positive unitChange means the target unit is smaller than the current one. The sign
    	// and size are passed unchanged to the row-update threads.
    	int unitChange = curUnit - toUnit;
    	
    	// Rows are split into 5000-row groups plus one group for the remainder, so the latch
    	// counts groupSize + 1. For example, 12000 rows give groupSize 2 and remainder 2000, which
    	// is 3 groups. With 10000 rows the remainder is 0 and groupSize drops to 1, still 2
    	// groups. With 0 rows groupSize becomes -1 and the latch count is 0, so await returns at
    	// once.
    	int groupSize = rowCount / 5000;
    	int retainSize = rowCount % 5000;
    	// 整除时不存在余数分组
    	if (retainSize == 0) {
    		groupSize --;
    	}
    	
    	// The latch count must equal the number of groups the thread service works on. If the two
    	// disagree, await blocks until the 10-minute timeout or returns before every row is
    	// updated.
    	final CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
    	ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(getView(), countDownLatch, modelCacheHelper, colKeys, colSettingMap, unitChange, rowCount, groupSize, 5000);
    	
    	boolean isNotTimeOut;
    	try {
    		// A timeout is only logged. The method then goes on to refresh the entry cache and
    		// view with whatever rows were updated by then.
    		isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
    	} catch (InterruptedException e) {
    		throw new KDBizException(e.getMessage());
    	}
    	if (!isNotTimeOut) {
    		log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowUnitProcessTask is timeout"); 
    	}
    	DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");	
		getModel().updateEntryCache(entity);
		getView().updateView("entryentity1");
		
		ReportHelper.refreshBtnUnitStyle(toUnit, getView(), "btn_unit");
    }
    
    private Map<Long, SchemeColSetting> getSchemeColSettingMap() {
    	List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
		// toMap throws IllegalStateException if two column settings share an id.
		return schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e));
    }

    /**
     * 切换行显示方式
     * @param showType 显示方式
     */
    private Boolean updateCurEntryEntityMembers(MemberShowType showType) {
    	if (showType == null) {
    		return false;
    	}
    	MemberShowType curShowType = getShowType();
    	if (showType == curShowType) {
    		return false;
    	}

    	// 行维度key与控件key的映射
    	Map<String, String> rowDimKeyMap = AnalyseBudgetQueryService.getInstance().getRowDimControlKeyMap(getRowDimKeys(), getCurColKeyMap());
    	int rowCount = getModel().getEntryRowCount("entryentity1");
    	// This uses the same grouping as the unit update: full 5000-row groups plus one remainder
    	// group. An exact multiple of 5000 does not add an empty group.
    	int groupSize = rowCount / 5000;
    	int retainSize = rowCount % 5000;
    	// 整除时不存在余数分组
    	if (retainSize == 0) {
    		groupSize --;
    	}
    	
    	final CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
    	ExecAnalyseThreadService.getInstance().createUpdateRowShowTypeProcessThread(getView(), ModelCacheContext.getOrCreate(getModelId()), countDownLatch, 
    			rowDimKeyMap, curShowType, showType, rowCount, groupSize, 5000);
    	
    	boolean isNotTimeOut;
    	try {
    		isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
    	} catch (InterruptedException e) {
    		throw new KDBizException(e.getMessage());
    	}
    	if (!isNotTimeOut) {
    		log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowShowTypeProcessTask is timeout"); 
    	}
    	// The entry cache is refreshed and the view redrawn only after the worker threads finish
    	// or time out, so the client sees the rows they changed.
    	DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");	
		getModel().updateEntryCache(entity);
		getView().updateView("entryentity1");
		return true;
    }
    
    /**
     * 获取界面所有F7控件的key集合
     * @return F7控件key集合
     */
    private Set<String> getAllF7Keys() {
    	Set<String> allF7Keys = new HashSet<>(16);
    	
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // 界面控件key和维度key的映射
    	Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
    	allF7Keys.addAll(queryParam.keySet());
    	return allF7Keys;
    }
    
    @Override
    public void search(SearchEvent event) {
    	if (check(null)) {
    		return;
    	}
    	    	
    	long dataSetId = getDataSetId();
    	
    	AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, isShowEmpty());

    	// 错误的维度范围
    	List<String> errDimInput = new ArrayList<>(16);
    	// 获取页面输入参数信息
    	Map<String, List<String>> queryParam = getQueryDimRange(errDimInput, queryParameter);
    	// If any dimension range is invalid, the search stops here, before any cache is written or
    	// any data is queried.
    	if (errDimInput.size() != 0) {
    		getView().showTipNotification(ResManager.loadResFormat("维度[%1]不能为空或含有根成员或成员无权，请重新选择", "ExecuteAnalyseReportPlugin_9", "epm-eb-formplugin", String.join("]、[", errDimInput)));
    		return;
    	}
    	
    	putCache("baseQueryParam", queryParam);
		
		// 获取余额时点
		getAmountPeriods(queryParameter);
		
		// 把最大月份存入缓存
		putCache("maxMonthMap", queryParameter.getMaxMonthMap());
		
    	// 清除上次查询的数据
    	clearCacheAnalyseData();

    	// 更新报表分录
    	updateGridColumns();
    	
    	// 数据集对象
    	List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(Long.valueOf(dataSetId))));
    	
    	// 更新行维度
		updateRowDims(queryParam, queryParameter, datasets);
    	
    	// 当前查询参数信息
    	putCache("initQueryParam", queryParam);
		// The initial and current query parameters both start from the same map object, so a later
		// change made through one key is also seen through the other.
		putCache("curQueryParam", queryParam);
		
		Map<String, Object[]> analyseDataMap = getAnalyseDataMap(queryParameter, datasets);	

    	initRows(analyseDataMap, queryParameter, null, 0, true, false);

    	// 更新钻取路径
    	updateDefaultPathPanel();
	}

    /**
     * 获取分析数据map
     * @param queryParameter 查询参数
     * @param datasets 数据集
     * @return 分析数据map
     */
	private Map<String, Object[]> getAnalyseDataMap(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
		Map<String, Object[]> analyseDataMap;
    	AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
    	
    	// 方案维度
    	SchemeDimension schemeDimension = getSchemeDimension();
    	
    	// 存在数据的成员，需要剔除无数据的成员
    	filterExistData(queryParameter.getQueryParam(), schemeDimension.getPageDimensions(), queryParameter.getModelCacheHelper(), datasets);
    	filterExistData(queryParameter.getQueryParam(), schemeDimension.getColDimensions(), queryParameter.getModelCacheHelper(), datasets);
    			
		preDealParameter(schemeDimension, queryParameter);
		
		// 过滤余额时点上数据
		filterRangeData(queryParameter, datasets);
		
		// If any dimension is left without members, an empty result map is used and the OLAP query
		// is skipped.
		if (!instance.isAllDimExistMember(queryParameter.getQueryParam())) {
			analyseDataMap = new HashMap<>(16);
		} else {
			List<Object[]> analyseData;
			try {
				analyseData = instance.getAnalyseData(queryParameter);
			} catch (Exception ex) {
				String errMessage = ex.getMessage();
				// An OLAP failure whose message ends with #ComputingContext100 is shown as a
				// "query range too large" message. Any other exception passes its own message
				// through. A null message from a non-OLAP exception goes through as is; from an
				// OLAP exception it would throw at endsWith.
				if (ex instanceof OlapServerRuntimeException && errMessage.endsWith("#ComputingContext100")) {
		    		errMessage = ResManager.loadKDString("查询的数据范围过大，请缩小范围后再尝试。", "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", new Object[0]);
		    	}
				log.error(ex);
				throw new KDBizException(errMessage);
			}
			analyseDataMap = instance.convertMap(analyseData, queryParameter);
		}
		
		return analyseDataMap;
	}
	
	/**
	 * 过滤余额时点的数据范围
	 * @param queryParameter 查询参数
	 * @param datasets 数据集
	 */
	private void filterRangeData(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
		Set<String> amountPeriods = queryParameter.getAmountPeriods();
		// Without amount periods there is nothing to narrow, and the parameter stays null.
		if (amountPeriods == null) {
			return;
		}
		// Amount periods are narrowed to the members of the column dimension that have data.
		Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(queryParameter.getModelCacheHelper().getModelobj(), datasets, queryParameter.getColDimKey(), amountPeriods);
		queryParameter.setAmountPeriods(existDataMember);
	}
	
	/**
	 * 查询前的参数预处理
	 * 
	 * @param schemeDimension 方案维度
	 * @param queryParameter 查询参数
	 */
	private void preDealParameter(SchemeDimension schemeDimension, AnalyseQueryParameter queryParameter) {
		List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
		List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
		List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
		
		queryParameter.setRowDimKeys(rowDimKeys);
		queryParameter.setPageDimKeys(pageDimKeys);
		// Only the first column dimension is used as the column key. An empty column dimension
		// list throws here.
		queryParameter.setColDimKey(colDimKeys.get(0));
		queryParameter.setNextPageStartRow(getNextPageStartRow());
		queryParameter.setPageIndex(getPageIndex());
		
		Map<String, String> curColKeyMap = getCurColKeyMap();
		queryParameter.setColKeys(curColKeyMap);
		queryParameter.setSchemeId(getSchemeId());
		queryParameter.setBizModelId(queryParameter.getModelCacheHelper().getBusModelByDataSet(queryParameter.getDatasetId()));

		queryParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
		
		AnalyseColTypeGroup analyseColTypeGroup = AnalyseBudgetQueryService.getInstance().classifyAnalyseColType(queryParameter);
		queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
		
		// 行维度控件key，如：["entryentity_account","entryentity_entity"]
		queryParameter.setRowDimControlKeys(AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, curColKeyMap));
		// 是否拆分查询
		Boolean needSplit = (Boolean) getValue("splitquery", null);
		queryParameter.setNeedSplit(needSplit);
	}
	
	/**
	 * 导出前的参数预处理
	 * 
	 * @param queryParameter 查询参数
	 */
	private void preDealExportParameter(AnalyseQueryParameter queryParameter) {
		// 当前查询参数的列key
		Map<String, String> curColKeyMap = getCurColKeyMap();

		queryParameter.setColKeys(curColKeyMap);
		queryParameter.setSchemeId(getSchemeId());
		queryParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
		// 是否拆分查询
		Boolean needSplit = (Boolean) getValue("splitquery", null);
		queryParameter.setNeedSplit(needSplit);
	}
	
	/**
	 * 分页下一次的开始行
	 * 
	 * @return 缓存的开始行
	 */
	private String getNextPageStartRow() {
		return getPageCache().get("nextPageStartRow");
	}
	
	/**
	 * 缓存分页下一次的开始行
	 * 
	 * @param nextPageStartRow 开始行
	 */
	private void cacheNextPageStartRow(String nextPageStartRow) {
		getPageCache().put("nextPageStartRow", nextPageStartRow);
	}
	
	/**
	 * 页码加一
	 */
	private void increasePageIndex() {
		int index = getPageIndex();
		IPageCache pageCache = getPageCache();
		// The page index is stored as text. With nothing cached the default is 1, so the first
		// call stores 2.
		pageCache.put("pageIndex", String.valueOf(++ index));
	}

	/**
	 * 获取当前页
	 * 
	 * @return 当前页码，默认为1
	 */
	private int getPageIndex() {
		int index = 1;
		String pageIndex = getPageCache().get("pageIndex");
		if (StringUtils.isNotEmpty(pageIndex)) {
			index = Integer.parseInt(pageIndex);
		}
		return index;
	}
	
    private void filterExistData(Map<String, List<String>> queryParam, List<Dimension> pageDimensions, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
    	for (Dimension pageDimension : pageDimensions) {
    		String number = pageDimension.getNumber();
    		List<String> memberList = queryParam.get(number);
    		Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, memberList, number);
    		
    		// retainAll changes the list held in queryParam, so the filtering is visible to every
    		// later reader of that map. An empty selection keeps the list empty.
    		memberList.retainAll(existMembers);
    	}
	}
    
    /**
     * 页面、列存在数据的成员
     * @param modelCacheHelper 模型缓存
     * @param datasets 数据集
     * @param memberList 选中的成员编码
     * @param dimNumber 维度编码
     * @return 存在数据的成员编码
     */
    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper, List<Dataset> datasets, List<String> memberList, String dimNumber) {
    	Model model = modelCacheHelper.getModelobj();
    	Set<String> existDataMembers = new HashSet<>(16);
    	
    	// 选中成员为空的时候
    	if (memberList.size() == 0) {
			return existDataMembers;
		}
    	
    	// 明细成员
		Set<String> detailMembers = new HashSet<>(16);
    	for (String memberNumber : memberList) {   		
    		// The member is expected to exist in the model cache; a null here would throw at
    		// isLeaf.
    		kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber,memberNumber);
    		
			// Leaf members are collected and checked in one batch after the loop. Each parent is
			// checked on its own: it is kept if any of its detail descendants has cube data.
			if (member.isLeaf()) {
				// 明细成员统一在循环后查询有无数据
				detailMembers.add(member.getNumber());
			} else {
				// 父成员
				List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(dimNumber,
						memberNumber, RangeEnum.ALL_DETAIL.getIndex());
				Set<String> collect = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
				if (ShrekOlapServiceHelper.existCubeData(model, datasets, dimNumber, collect)) {
					existDataMembers.add(memberNumber);
				}
    		}
    	}
    	if (detailMembers.size() != 0) {
    		existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, detailMembers));
    	}
    	return existDataMembers;
    }
    
    /**
     * 获取钻取路径信息
     * 
     * @return 钻取路径
     */
    private List<PathItem> getPathItems() {
    	String pathItems = getPageCache().get("pathItems");
    	if (pathItems != null) {
    		// The cached value is a Base64-serialized list written by cachePathItems; any other
    		// content fails to deserialize.
    		return (List<PathItem>) SerializationUtils.deSerializeFromBase64(pathItems);
    	}
    	return new ArrayList<>(16);
    }
    
    /**
     * 缓存钻取路径信息
     * @param pathItems 钻取路径
     */
    private void cachePathItems(List<PathItem> pathItems) {
    	getPageCache().put("pathItems", SerializationUtils.serializeToBase64(pathItems));
    }
    
    /**
     * 更新默认的钻取路径面板
     */
    private void updateDefaultPathPanel() {
    	ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
    	List<PathItem> pathItems = new ArrayList<>(16);
    	pathItems.add(instance.createDefaultPathItem());
    	cachePathItems(pathItems);
    	refreshPathPanel(pathItems);
	}
    
    /**
     * 更新钻取路径面板
     * @param member 钻取成员
     * @param dimKey 钻取维度编码
     * @param memberList 历史页面维度成员列表
     * @param controlKey 控件key
     */
    private void updatePathPanel(Member member, String dimKey, List<String> memberList, String controlKey) {
    	ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
    	List<PathItem> pathItems = getPathItems();
    	int size = pathItems.size();
    	
    	// 默认为空，插入默认展示
    	if (size == 0) {
    		pathItems.add(instance.createDefaultPathItem());
    	} else {
    		String number = member.getNumber();
        	PathItem lastPathItem = pathItems.get(size - 1);
        	// 与最后一级路径一致时无需钻取
        	if (instance.isPathItemEquals(lastPathItem, number, size - 1)) {
        		return;
        	}
        	// 新增路径
        	pathItems.add(instance.createPathItem(member, dimKey, memberList, controlKey, size));
    	}
    	cachePathItems(pathItems);
    	refreshPathPanel(pathItems);
    }
        
    /**
     * 刷新钻取路径面板
     * @param pathItems 钻取路径
     */
    private void refreshPathPanel(List<PathItem> pathItems) {
    	FlexPanelAp flexPanelAp = new FlexPanelAp();
    	flexPanelAp.setKey("pathpanel");
    	flexPanelAp.setId("pathpanel");
    	int size = pathItems.size();
    	for (int i = 0; i < size; i ++) {
    		PathItem pathItem = pathItems.get(i);
    		LabelAp labelAp = new LabelAp();
    		labelAp.setKey(pathItem.getKey());
    		labelAp.setName(new LocaleString(pathItem.getName()));
    		// Every label except the last can be clicked and is shown in blue. The last label is
    		// the current level.
    		if (i != size - 1) {
    			labelAp.setClickable(true);
    			labelAp.setForeColor("blue");
    		}
    		// A ">>" separator goes before each label after the first. Its key is the label key
    		// plus _sign.
    		if (i != 0) {
    			LabelAp labelSignAp = new LabelAp();
	    		labelSignAp.setName(new LocaleString(">>"));
	    		labelSignAp.setKey(labelAp.getKey() + "_sign");
    			flexPanelAp.getItems().add(labelSignAp);
    		}
    		flexPanelAp.getItems().add(labelAp);
    	}
    	// The whole path panel is rebuilt from metadata each time, replacing its previous labels.
    	getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }
    
    /*
     * 查询按钮点击后，清除上次查询数据
     */
    private void clearCacheAnalyseData() {
    	clearExpandDataCache();
    	clearPageRowCache();
    }
    
    /*
     * 清除展开数据
     */
    private void clearExpandDataCache() {
    	String cachedExpandKeys = getCachedExpandKeys();
    	if (cachedExpandKeys == null) {
    		return;
    	}
    	// Cached expand keys are joined with "&". Each one names a big object that has to be
    	// removed on its own before the key list itself.
    	String[] cachedExpandKeyArray = cachedExpandKeys.split("&");
    	for(String cachedExpandKey : cachedExpandKeyArray) {
    		getPageCache().removeBigObject(cachedExpandKey);
    	}
    	getPageCache().remove("expandKeys");
    }
    
    /*
     * 清除小页缓存
     */
    private void clearPageRowCache() {
    	getPageCache().remove("nextPageStartRow");
    	getPageCache().remove("pageIndex");
    }
    
}
