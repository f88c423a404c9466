package kd.epm.eb.formplugin.executeanalyse;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {
	private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

	/** 执行分析中展开的数据 */
	private static final String CACHE_EXPAND_KEYS = "expandKeys";

	/**
	 * 获取展开分析数据  避免重复查询
	 */
	private Map<String, Object[]> getAnalyseExpandDataMap(String expandKey) {
		String analyseDataJson = getPageCache().getBigObject(expandKey);
		if (StringUtils.isNotEmpty(analyseDataJson)) {
			return ObjectSerialUtil.parseObject(analyseDataJson, new TypeReference<Map<String, Object[]>>() {
			}, new Feature[0]);
		}
		return null;
	}

	/**
	 * 缓存展开的分析数据
	 */
	private void cacheAnalyseExpandDataMap(Map<String, Object[]> analyseExpandData, String expandKey) {
		//valueMap数据较大，缓存对象时转JSON
		this.getPageCache()
				.putBigObject(expandKey,
						kd.bos.dataentity.serialization.SerializationUtils.toJsonString(analyseExpandData));
		this.cacheExpandKeys(expandKey);
	}

	/**
	 * 缓存展开的分析数据的索引值
	 */
	private void cacheExpandKeys(String expandKey) {
		String expandKeys = this.getCachedExpandKeys();
		if (StringUtils.isNotEmpty(expandKeys)) {
			// Keys are joined with "&", so an expand key that holds "&" cannot be split back
			// apart.
			expandKeys += "&" + expandKey;
		} else {
			expandKeys = expandKey;
		}
		this.getPageCache().put(CACHE_EXPAND_KEYS, expandKeys);
	}

	/**
	 * 获取展开分析数据索引值
	 */
	private String getCachedExpandKeys() {
		return this.getPageCache().get(CACHE_EXPAND_KEYS);
	}

	/**
	 * 更新行维度成员
	 *
	 * @param queryParam     维度取值范围
	 * @param queryParameter 查询参数
	 */
	private void updateRowDims(Map<String, List<String>> queryParam, AnalyseQueryParameter queryParameter,
			List<Dataset> datasets) {
		List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();

		for (Dimension rowDimension : rowDimensions) {
			String number = rowDimension.getNumber();

			List<String> options = queryParam.get(number);
			//保留一级父节点维度成员
			List<String> queryNumbers = retainParents(options, number, queryParameter.getModelCacheHelper());

			//设置不展示数据而未空为True时，排除对应维度下无数据的记录
			if (!queryParameter.isShowEmpty()) {
				// 获取当前维度数据集下存在数据的记录
				Set<String> existDataMembers = getExistDataMembers(queryParameter.getModelCacheHelper(), datasets,
						queryNumbers, number);
				//删除无数据的维度成员
				queryNumbers.retainAll(existDataMembers);
			}
			queryParam.put(number, queryNumbers);
		}
		queryParameter.setQueryParam(queryParam);
	}

	/**
	 * 保留一级父节点维度成员
	 *
	 * @param options          表单范围设置的维度成员范围
	 * @param dimKey           维度编码
	 * @param modelCacheHelper modelCacheHelper
	 * @return 保留的成员编码集合
	 */
	private List<String> retainParents(List<String> options, String dimKey, IModelCacheHelper modelCacheHelper) {
		List<String> dimNumbers = new ArrayList<>(16);
		Map<String, String> numberMap = new HashMap<>(16);

		for (String option : options) {
			Member member = modelCacheHelper.getMember(dimKey, option);
			String memberLongNumber = member.getLongNumber();

			// Keeps only the topmost selected members: a member under an already kept one is
			// skipped, and kept members that sit under this one are removed inside containParent
			// before it is added.
			if (containParent(dimNumbers, memberLongNumber)) {
				continue;
			}

			dimNumbers.add(memberLongNumber);
			numberMap.put(memberLongNumber, member.getNumber());
		}

		// Maps kept long numbers back to plain member numbers in first-seen order; options must
		// not be null, and a member missing from the cache fails with a null dereference.
		return dimNumbers.stream().map(numberMap::get).collect(Collectors.toList());
	}

	/**
	 * 判断是否存在父节点
	 */
	private boolean containParent(List<String> dimNumbers, String number) {
		List<String> toRemoveMembers = new ArrayList<>(16);

		for (String dimNumber : dimNumbers) {
			if (dimNumber.equals(number)) {
				return true;
			} else {
				if (checkLongNumberContain(number, dimNumber)) {
					return true;
				} else if (checkLongNumberContain(dimNumber, number)) {
					toRemoveMembers.add(dimNumber);
				}
			}
		}
		// Removal happens after the loop because the list cannot be changed while it is being
		// iterated.
		toRemoveMembers.forEach(dimNumbers::remove);
		return false;
	}

	/**
	 * 检查父节点是否包含子节点
	 */
	private boolean checkLongNumberContain(String compareFrom, String compareTo) {
		// A match counts only when the rest of compareFrom, once every occurrence of compareTo is
		// removed, starts with "!", so "A!B" sits under "A" while "AB" does not.
		if (compareFrom.contains(compareTo)) {
			String replace = compareFrom.replace(compareTo, "");
			return replace.startsWith("!");
		}
		return false;
	}

	/**
	 * 收集需要填充值的entryKey
	 */
	public void collectInsertRowKey(List<String> insertEntryValues, Set<String> dataKeys,
			AnalyseQueryParameter queryParameter, String[] curRange, int dimSize) {
		//维度ID集合
		List<String> rowDimKeys = queryParameter.getRowDimKeys();
		//除最后一纬度外的维度数量
		int size = rowDimKeys.size() - 1;
		//当前维度ID
		String dimKey = rowDimKeys.get(dimSize);
		//维度从上往下汇集集合
		List<String> memberList = queryParameter.getQueryParam().get(dimKey);
		//是否存在当前维度下的从头展开数据
		boolean isMatch = false;
		//第一次进来需要分配当前范围集合
		if (curRange == null) {
			curRange = new String[rowDimKeys.size()];
		}
		//上次的范围开始点
		String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
		// 临时存储当前rowKey拼接对象
		StringBuilder tmpRange = new StringBuilder();
		// Walks the row dimensions depth first, filling curRange one level per call, so each leaf
		// key is the members of all row dimensions joined with "!".
		for (String memberNumber : memberList) {
			//  是否有断点续加载信息  && !isMatch 第一次需要定位相应范围槽点
			if (nextPageStartRowMembers != null && !isMatch) {
				//同外层的维度成员
				if (AnalyseBudgetQueryService.getInstance().isPreMemberSame(curRange, nextPageStartRowMembers, dimSize)
						&& !nextPageStartRowMembers[dimSize].equals(memberNumber)) {
					continue;
				}

				//	最底层循环，出现与之前值相同时，该索引值后的数据都需要加载
				isMatch = true;
			}

			// 存储当前使用成员编码，用于前缀匹配
			curRange[dimSize] = memberNumber;
			if (!existCurPreFixData(queryParameter, insertEntryValues, dataKeys, curRange, tmpRange, dimSize)) {
				// 未匹配直接跳过
				continue;
			}
			// Recursion stops as soon as the deepest call sets the sign, so no further rows are
			// gathered once a page is full.
			if (dimSize < size) {
				collectInsertRowKey(insertEntryValues, dataKeys, queryParameter, curRange, dimSize + 1);
				if (queryParameter.isSign()) {
					//一页最大行数
					return;
				}
			} else if (dimSize == size) {
				String tmpString = tmpRange.toString();
				// 达到一页最大行数时，记录下一页起始行
				if (insertEntryValues.size() == 10000) {
					cacheNextPageStartRow(tmpString);
					increasePageIndex();
					queryParameter.setSign(true);
					return;
				}
				insertEntryValues.add(tmpString);
			}

		}
	}

	/**
	 * 历史数据集是否存在本次比对的前缀值
	 *
	 * @param queryParameter 核心参数
	 * @param curRange       当前各维度成员
	 * @param dimSize        当前维度索引
	 * @return true：存在，false：不存在
	 */
	private boolean existCurPreFixData(AnalyseQueryParameter queryParameter, List<String> insertEntryValues,
			Set<String> dataKeys, String[] curRange, StringBuilder tmpRange, int dimSize) {
		// tmpRange is shared with the caller and rebuilt here for levels 0 to dimSize; the caller
		// reads it after this returns.
		tmpRange.setLength(0);
		//获取拼接字符串
		for (int i = 0; i <= dimSize; i++) {
			String memberNum = curRange[i];
			if (tmpRange.length() != 0) {
				tmpRange.append("!");
			}
			tmpRange.append(memberNum);
		}

		// At the page limit the filter is bypassed so the next key is still built and can be
		// stored as the next page's start.
		if (insertEntryValues.size() == 10000 || queryParameter.isShowEmpty()) {
			// 已生成最大行模型
			// 不过滤数据
			return true;
		}
		String memberKeyString = tmpRange.toString();
		boolean exist = false;
		// 判断是否存在前缀
		if (dimSize == curRange.length - 1) {
			exist = dataKeys.contains(memberKeyString);
		} else {
			for (String dataKey : dataKeys) {
				// This is a plain string prefix, so "A!B" also matches a key beginning "A!BC".
				if (dataKey.startsWith(memberKeyString)) {
					exist = true;
					break;
				}
			}
		}
		return exist;
	}

	/**
	 * 初始化行信息
	 *
	 * @param dimIndex 从第几个维度开始填充数据
	 */
	private void initRows(Map<String, Object[]> analyseDataMap, AnalyseQueryParameter queryParameter,
			List<String> memberList, int dimIndex, Boolean clearAll, Boolean isExpand) {

		boolean needReCache = false;
		// 校验是否展开过，展开过的优先取展开数据
		String expandKey = this.getExpandKey(memberList, queryParameter, dimIndex);
		// Cached data is keyed by expansion position and page, so paging or expanding the same
		// node again does not query twice.
		Map<String, Object[]> curShowDataMap = this.getAnalyseExpandDataMap(expandKey);

		//初始化过的数据为null
		if (curShowDataMap == null) {
			curShowDataMap = analyseDataMap;
			needReCache = true;
		}
		// 缓存没有查询，则直接查询数据 -- 递归传null进来时
		if (curShowDataMap == null) {
			List<Dataset> datasets = Collections
					.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(this.getDataSetId())));
			curShowDataMap = getAnalyseDataMap(queryParameter, datasets);
		}

		// 减少内存使用，每次仅进行值赋值，其他循环通过keyValue查询Map中赋值
		/*-------------------判断最大展示数start-----------------------*/
		// 根据当前成员范围，计算最大展示量  --- 成员范围较多时，O(n)时间复杂度
		int needToShowSize = curShowDataMap.size();
		log.info("ExecuteAnalyseReportPlugin --- getAnalyseDataMap: " + needToShowSize);

		//查是否超过最大显示数量
		if (checkReachMaxShowEntry(needToShowSize, clearAll)) {
			return;
		}
		/*-------------------判断最大展示数end-----------------------*/

		/*-------------------添加entry行存模型-----------------------*/
		//全部查询，重新批量生成行
		if (clearAll) {
			getModel().deleteEntryData("entryentity1");
		}

		// 存储entryKey的集合，插入时会存在n次循环
		List<String> insertEntryValues = new ArrayList<>(16);
		// 收集当前行的key信息
		// queryParam 定位当前的维度下的行匹配
		collectInsertRowKey(insertEntryValues, curShowDataMap.keySet(), queryParameter, null, 0);
		// 缓存该次查询的详情数据
		if (needReCache) {
			cacheAnalyseExpandDataMap(curShowDataMap, expandKey);
		}

		int insertSize = insertEntryValues.size();
		// 未达到一页最大行数或剩余行已全部加载时，清除断点记录行
		if (insertSize < 10000 || !queryParameter.isSign()) {
			this.clearPageRowCache();
		}
		//第一次进来显示提示信息
		if (clearAll && queryParameter.isSign()) {
			this.getView().showTipNotification(ResManager.loadResFormat(
					"加载的行数超过最大加载行数：%1，如需查看更多信息，请使用[显示更多]查看", "ExecuteAnalyseReportPlugin_29", "epm-eb-formplugin",
					new Object[] { 10000 }));
		}
		//查询结果为0
		if (insertSize == 0) {
			if (!clearAll) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin"));
			}
			return;
		}
		/*-------------------添加entry行存模型-----------------------*/

		// 批量生成行
		getModel().beginInit();
		// 新建行的索引
		int[] newEntryRows = getModel().batchCreateNewEntryRow("entryentity1", insertSize);
		getModel().endInit();

		// 计算开启的线程数
		int groupSize = insertSize / 5000;
		int retainSize = insertSize % 5000;
		if (retainSize == 0) {
			groupSize--;
		}

		// 线程所需参数
		FillRowValueParameter fillRowValueParameter = fillParams(queryParameter, newEntryRows, insertEntryValues,
				curShowDataMap, memberList, dimIndex, isExpand);
		// 异步填充值信息 主线程阻塞等待
		CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
		ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(this.getView(),
				fillRowValueParameter, countDownLatch, groupSize);
		boolean isNotTimeOut = false;
		try {
			// A timeout only logs below; rows not yet filled are still refreshed and shown.
			isNotTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			throw new KDBizException(e.getMessage());
		}

		// 刷新后台缓存
		getModel().updateCache();
		// 更新前端界面
		this.getView().updateView("entryentity1");

		if (!isNotTimeOut) {
			log.info("ExecuteAnalyseReportPlugin --- executing FillRowValueProcessTask is timeout");
		}
	}

	/**
	 * 检查是否超过最大显示数据
	 *
	 * @param needToShowSize need To Show Size
	 * @param clearAll       Clear All
	 */
	private boolean checkReachMaxShowEntry(int needToShowSize, Boolean clearAll) {
		List<String> colKeyList = this.getDynamicKeyMapping().getColKeyList();
		int colSize = colKeyList.size();

		if (clearAll) {
			// 全部查询情况，不需要考虑以前的历史数据
			if (7000000 <= (colSize * needToShowSize)) {
				this.getView().showTipNotification(ResManager.loadResFormat(
						"当次查询加载的单元格数量超过最大限制：%1，请调整选择的成员范围。", "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin",
						new Object[] { 7000000 }));
				return true;
			}
		} else {
			// 增加行，新增显示信息
			int rowCount = getModel().getEntryRowCount("entryentity1");
			// When adding rows, existing rows count too: 10 columns with 500000 existing and
			// 200000 new give 7000000, which is rejected.
			int afterAdd = colSize * (rowCount + needToShowSize);

			if (7000000 <= afterAdd) {
				this.getView().showTipNotification(ResManager.loadResFormat(
						"当次查询加载的单元格数量超过最大限制：%1， 加载前（%2） 加载后（%3），请调整选择的成员范围。",
						"ExecuteAnalyseReportPlugin_31", "epm-eb-formplugin",
						new Object[] { 7000000, colSize * rowCount, afterAdd }));
				return true;
			}
		}

		return false;
	}

	/**
	 * 初始化行线程所需参数
	 *
	 * @param queryParameter    执行分析查询参数
	 * @param newEntryRows      新建行索引
	 * @param insertEntryValues 需要加载的成员数据集合
	 * @param curShowDataMap    查询完数据MAP
	 * @param memberList        成员汇集集合
	 * @param dimIndex          维度索引
	 */
	private FillRowValueParameter fillParams(AnalyseQueryParameter queryParameter, int[] newEntryRows,
			List<String> insertEntryValues, Map<String, Object[]> curShowDataMap, List<String> memberList, int dimIndex,
			boolean isExpand) {
		FillRowValueParameter fillRowValueParameter = new FillRowValueParameter();
		// 批量赋值线程参数
		fillRowValueParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
		// 查询出来的数据 key=维度的值,分隔符的字符串 ，value:{列分析指标1值，列分析指标2值,列分析指标3}
		fillRowValueParameter.setAnalyseDataMap(curShowDataMap);
		// 新建行索引
		fillRowValueParameter.setNewEntryRows(newEntryRows);
		fillRowValueParameter.setInsertEntryKeys(insertEntryValues);
		// queryparam(表单下拉框范围)
		fillRowValueParameter.setQueryParam(queryParameter.getQueryParam());

		fillRowValueParameter.setColKeyList(this.getDynamicKeyMapping().getColKeyList());
		fillRowValueParameter.setColKeys(this.getCurColKeyMap());

		// 显示类型，原值还是单位
		fillRowValueParameter.setShowType(getShowType());
		fillRowValueParameter.setUnit(getUnit());
		fillRowValueParameter.setColSettingMap(getSchemeColSettingMap());
		fillRowValueParameter.setDatasetId(queryParameter.getDatasetId());

		//行展开时设置主维度及成员
		if (memberList != null && isExpand) {
			fillRowValueParameter.setMainDimKey(queryParameter.getRowDimKeys().get(dimIndex));
			fillRowValueParameter.setMainMember(memberList.get(dimIndex));
		}
		return fillRowValueParameter;
	}

	/**
	 * 生成缓存索引值
	 *
	 * @param memberList     展开数据时的成员集合
	 * @param queryParameter 执行分析查询核心参数
	 * @param dimIndex       展开时的行维度索引位置
	 * @return 缓存索引值
	 */
	private String getExpandKey(List<String> memberList, AnalyseQueryParameter queryParameter, int dimIndex) {
		StringBuilder expandKey = new StringBuilder();
		if (memberList != null) {
			// memberList null means a full query, which is keyed with "all!"; the page index
			// always ends the key.
			memberList.forEach(e -> expandKey.append(e).append("!"));
			expandKey.append(dimIndex).append("!");
		} else {
			expandKey.append("all!");
		}

		expandKey.append(queryParameter.getPageIndex());
		return expandKey.toString();
	}

	/**
	 * 获取过滤的维度下的子节点
	 *
	 * @param dimKey           维度ID
	 * @param memberNumber     成员编码
	 * @return 符合条件的子节点集合
	 */
	private List<String> getDirectSortMember(IModelCacheHelper modelCacheHelper, String dimKey, String memberNumber) {
		List<String> directSortMembers = new ArrayList<>(16);
		List<Member> members;

		if (SysDimensionEnum.dimHasView(dimKey)) {
			Long bizModelId = this.getBizModelId();
			Long viewId = ExecuteAnalyseUtil.getInstance().getViewIdByDim(dimKey, bizModelId);

			members = modelCacheHelper.getMemberSort(dimKey, viewId, memberNumber,
					RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
		} else {
			members = modelCacheHelper.getMemberSort(dimKey, memberNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
		}

		members.forEach(e -> directSortMembers.add(e.getNumber()));

		return directSortMembers;
	}

	/**
	 * 获取行维度
	 *
	 * @return List<String>
	 */
	private List<String> getRowDimKeys() {
		SchemeDimension schemeDimension = this.getSchemeDimension();
		List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
		return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
	}

	/**
	 * 维度展示对应的范围
	 *
	 * @param errDimInput    无效的维度
	 * @param queryParameter 查询参数
	 * @return 维度与成员编码集合
	 */
	private Map<String, List<String>> getQueryDimRange(List<String> errDimInput, AnalyseQueryParameter queryParameter) {
		DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
		Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
		Map<String, List<String>> queryInfo = new HashMap<>(16);

		Long modelId = this.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(this.getDataSetId());

		// 首个列维度，其成员数量受限
		Dimension dimension = this.getSchemeDimension().getColDimensions().get(0);
		//获取维度控件与维度的对应关系
		for (Map.Entry<String, String> param : queryParam.entrySet()) {
			String controlKey = param.getKey();
			String dimKey = param.getValue();

			// 判断当前维度是否是系统维度
			boolean isSysDim = true;
			SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimKey);
			// Project is not treated as a system dimension, so choosing its root member is
			// allowed.
			if (sysDimension == null || sysDimension == SysDimensionEnum.Project) {
				isSysDim = false;
			}

			boolean isBPeriod = SysDimensionEnum.BudgetPeriod == sysDimension;
			Object value = getModel().getValue(controlKey);
			// 获取数据权限
			Set<Long> permMemberIds = DimMembPermHelper.getPermMembIds(dimKey, modelId, bizModelId,
					DataPermTypeEnum.READ, true);

			//判断是否为多选
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection dimMembers = (DynamicObjectCollection) value;
				if (dimMembers.size() == 0 || (isSysDim && containsRootMember(dimMembers, dimKey))) {
					//维度范围为空或维度为根节点
					errDimInput.add(dimKey);
					continue;
				}

				List<String> dimMemberNums = new ArrayList<>(16);
				Map<String, String> maxMonthMap = new HashMap<>(16);

				dimMembers.forEach(e -> {
					// 过滤出有数据权限的成员
					if (permMemberIds == null || permMemberIds.contains(e.getLong("fbasedataid.id"))) {
						//该维度的指定数量的成员
						if (!dimKey.equals(dimension.getNumber()) || dimMemberNums.size() < 100) {
							String memberNumber = e.getString("fbasedataid.number");
							dimMemberNums.add(memberNumber);

							if (isBPeriod && queryParameter != null) {
								maxMonthMap.put(memberNumber,
										getMinOrMaxPeriodNumber(e.getDynamicObject("fbasedataid"), modelCacheHelper,
												false));
								// For budget periods each member maps to its period number from
								// getMinOrMaxPeriodNumber with false; the map on the parameter is
								// replaced on each member with the same growing map.
								queryParameter.setMaxMonthMap(maxMonthMap);
							}
						}
					}
				});
				// 校验当前控件是否存在数据
				if (dimMemberNums.size() == 0) {
					errDimInput.add(dimKey);
					continue;
				}
				queryInfo.put(dimKey, dimMemberNums);
			}
			//单选
			else if (value instanceof DynamicObject) {
				DynamicObject dimMember = (DynamicObject) value;
				String memberNumber = dimMember.getString("number");

				//系统维度选了根节点，或者成员无数据权限
				if ((isSysDim && dimKey.equals(memberNumber)) || (null != permMemberIds
						&& !permMemberIds.contains(dimMember.getLong("id")))) {
					errDimInput.add(dimKey);
					continue;
				}

				List<String> members = new ArrayList<>(16);
				members.add(dimMember.getString("number"));
				queryInfo.put(dimKey, members);
				if (isBPeriod && queryParameter != null) {
					Map<String, String> maxMonthMap = new HashMap<>(16);
					maxMonthMap.put(memberNumber, getMinOrMaxPeriodNumber(dimMember, modelCacheHelper, false));
					queryParameter.setMaxMonthMap(maxMonthMap);
				}
			} else {
				// Any other value type, including null when nothing is selected, marks the
				// dimension invalid.
				errDimInput.add(dimKey);
			}
		}
		return queryInfo;
	}
}
