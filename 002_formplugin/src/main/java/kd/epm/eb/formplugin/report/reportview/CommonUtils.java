/*
 * Holds static helpers that report plugins use to vet selected spreadsheet cells before opening a
 * budget adjustment page. The dimension members of a cell are read from the spread manager.
 * checkDimDatas and checkDimsLeafAndLoadValue then run ordered checks; each check sends a message
 * through a Consumer and returns true to stop the caller. Granularity locks are taken per
 * dimension combination and stay held until unlock receives the keys collected through addLockKey.
 * The pending amount is summed from detail cells by account aggregation sign. dealDefaultValue,
 * dealAdjustParameter and loadDynamicDimenData pack rows and maps into serialized form parameters
 * and the page cache, which checkConfirmCallBack later reads back.
 */
package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.business.decompose.entity.BgNumberCell;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.AdjustDecomposeUtil;
import kd.epm.eb.common.decompose.BasedataEnum;
import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.decompose.utils.BasedataUtil;
import kd.epm.eb.formplugin.decompose.utils.Fn;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * 共用方法类
 *
 */
public class CommonUtils {

	private static final Log LOGGER = LogFactory.getLog(CommonUtils.class);
	/**
	 * Page cache key under which dealAdjustParameter stores the serialized custom parameters and
	 * from which checkConfirmCallBack reads them back; both sides must use this constant.
	 */
	public static final String TMP_FORM_SHOW_PARAMETER = "tmp_form_show_parameter";
	public static final String MODEL_COLLECTION_KEY = "modelCollection";
	/**
	 * Custom parameter holding the serialized list of selected dimension maps; written by
	 * dealAdjustParameter and read by checkRecordFlag and checkConfirmCallBack.
	 */
	public static final String SELECTED_DIMENSIONS_KEY = "selectedDimensions";
	public static final String DYNAMIC_OBJECT_COLLECTION_KEY = "dynamicObjectCollection";

	private static final String ID = "id";
	/**
	 * Base integer pattern with grouping; transBigDecimalToStr appends one '#' per decimal digit
	 * the value actually has.
	 */
	private static final String DECIMAL_FORMAT_STR = "#,###";

	// 可以调整影响分析视图的维度。
	private static final Set<String> ANALYSIS_VIEW_DIMENS = new HashSet<>();

	// 允许调整的指标数据类型
	private static final Set<String> ALLOW_ADJUST_METRIC_TYPE = new HashSet<>();

	static {
		// Metric datatype indices checkMetric accepts; any other index, including a null datatype
		// when no metric record is found, makes checkMetric block the adjustment.
		ALLOW_ADJUST_METRIC_TYPE.add(MetricDataTypeEnum.CURRENCY.getIndex());
		ALLOW_ADJUST_METRIC_TYPE.add(MetricDataTypeEnum.NONMONETARY.getIndex());
		ALLOW_ADJUST_METRIC_TYPE.add(MetricDataTypeEnum.RATE.getIndex());

		// System dimensions whose views isNeedCheckView always checks; custom dimensions are
		// checked as well, by the fallback in that method.
		ANALYSIS_VIEW_DIMENS.add(SysDimensionEnum.Entity.getNumber());
		ANALYSIS_VIEW_DIMENS.add(SysDimensionEnum.InternalCompany.getNumber());
		ANALYSIS_VIEW_DIMENS.add(SysDimensionEnum.ChangeType.getNumber());
	}

	/**
	 * 是否影响下钻
	 *
	 * @param modelId
	 * @param datasetId
	 * @param dimenData
	 * @param putCheckResult
	 * @return
	 */
	public static boolean checkRules(Long modelId, Long datasetId, Map<String, String> dimenData,
									 Consumer<String> putCheckResult) {
		// The rule service decides whether any rule touches the cell's detail; on a hit the
		// message at index 8 is reported and true is returned so checkDimDatas stops at step 7.
		boolean flag = RuleFindService.getInstance().checkCellDetailHasRule(modelId, datasetId, dimenData);
		if (flag) {
			String msg = new Fn().ADJUST_CHECK_MSG.get(8);
			putCheckResult.accept(msg);
		}
		return flag;
	}

	/**
	 * 判断是否都是叶子
	 *
	 * @param allDimNum
	 * @param iModelCacheHelper
	 * @param busModelByDataSet
	 * @return
	 */
	public static boolean cellIsLeaf(Map<String, String> allDimNum, IModelCacheHelper iModelCacheHelper,
									 Long busModelByDataSet) {
		// Each member is resolved through the view that the business model uses for its dimension.
		// Members that cannot be resolved are skipped, so they count as leaves; an empty map
		// returns true.
		for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
			Long viewByBusModelAndDimNumber = iModelCacheHelper.getViewByBusModelAndDimNumber(busModelByDataSet,
					entry.getKey());
			Member member = iModelCacheHelper.getMember(entry.getKey(), viewByBusModelAndDimNumber, entry.getValue());
			if (member == null) {
				continue;
			}
			if (!member.isLeaf()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 组装提示消息
	 *
	 * @param checkMap
	 * @param preMsg   前置的明细
	 * @return
	 */
	public static String dealTipMsg(Map<String, String> checkMap, String preMsg) {
		// Groups the keys of checkMap by their message so each distinct message is printed once.
		// Example: {A1="x", B2="x", C3="y"} with preMsg "p" gives "A1、B2:p,x" and "C3:p,y", each
		// followed by the system line separator. Lines follow the order in which each message was
		// first met while iterating checkMap.
		StringBuilder tipMsg = new StringBuilder();
		Map<String, String> msgMap = new LinkedHashMap<>();
		checkMap.forEach((key, val) -> {
			// msgMap is keyed by the message text, and its value is the growing list of keys
			// joined with "、".
			String indexName = msgMap.get(val);
			if (StringUtils.isBlank(indexName)) {
				msgMap.put(val, key);
			} else {
				msgMap.put(val, indexName + "、" + key);
			}
		});

		msgMap.forEach((val, key) -> {
			tipMsg.append(key);
			// The colon is written only when the joined keys are non-blank, so a blank key
			// produces a line that starts with the message.
			if (StringUtils.isNotBlank(key)) {
				tipMsg.append(":");
			}
			if (StringUtils.isNotBlank(preMsg)) {
				tipMsg.append(preMsg);
				tipMsg.append(",");
			}
			tipMsg.append(val);
			// Every line, the last included, ends with the platform line separator taken from the
			// system properties.
			tipMsg.append(System.getProperty("line.separator"));
		});
		return tipMsg.toString();
	}

	/**
	 * 校验当前选中的维度是否是调整记录控件
	 *
	 * @param customParams
	 * @return
	 */
	public static boolean checkRecordFlag(Map<String, Object> customParams) {
		// Returns true only when the parameter is a serialized string that deserializes to null or
		// to an empty list. A missing or non-string parameter returns false.
		Object dimensions = customParams.get(SELECTED_DIMENSIONS_KEY);
		if (dimensions != null && dimensions instanceof String) {
			List<Map<String, String>> selectedDimensions = (List<Map<String, String>>) ObjectSerialUtil
					.deSerializedBytes((String) dimensions);
			if (selectedDimensions == null) {
				return true;
			} else if (selectedDimensions.size() == 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkDataLock(Long modelId, Long bizModelId, Map<String, String> dimenData,
										Consumer<String> putCheckResult, String msg) {
		// Lock state is cached per model and business model. When the combination is locked, msg
		// is reported and true is returned.
		IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId);
		boolean dataLock = dataLockCache.isDataLock(dimenData);
		if (dataLock) {
			putCheckResult.accept(msg);
			return true;
		}
		return false;
	}

	/**
	 * 判断父成员是否有调整（明细）。
	 *
	 * @param dimenData
	 * @param modelCacheHelper
	 * @param modelId
	 * @param bizModelId
	 * @param datasetId
	 * @return
	 */
	public static boolean checkParentRecord(Map<String, String> dimenData, IModelCacheHelper modelCacheHelper,
											Long modelId, Long bizModelId, Long datasetId, Consumer<String> putCheckResult, String msg) {

		// Delegates the parent-member search to AdjustUtil with the flag set to false. Only the
		// boolean result is used here, and msg is reported on a hit.
		boolean exist = AdjustUtil.checkParentRecord(dimenData, modelCacheHelper, modelId, false);
		if (exist) {
			putCheckResult.accept(msg);
			return true;
		}
		return false;
	}

	/**
	 * 获取所有的父成员维度组合
	 *
	 * @param dimenData        维度成员
	 * @param modelCacheHelper 缓存
	 * @return 包含所有父成员的维度组合
	 */
	public static List<Map<String, String>> loadAllParentDimens(Map<String, String> dimenData,
																IModelCacheHelper modelCacheHelper) {
		// For every dimension a candidate list is built, and the Cartesian product of all lists
		// gives every ancestor combination. The audit trail dimension contributes only its own
		// member. Members that cannot be resolved drop their dimension from every produced map.
		List<List<Member>> detailMemberList = new ArrayList<>(30);
		for (Iterator<Map.Entry<String, String>> iterator = dimenData.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, String> next = iterator.next();
			String key = next.getKey();
			String memberNumber = next.getValue();
			Member member = modelCacheHelper.getMember(key, memberNumber);
			if (member == null) {
				continue;
			}
			// 本身
			List<Member> tmpList = new ArrayList<>(10);
			if (SysDimensionEnum.AuditTrail.getNumber().equals(key)) {
				tmpList.add(member);
				detailMemberList.add(tmpList);
				continue;
			}
			// 父
			Queue<Long> parentIdQueue = new LinkedList<>();
			// The climb starts from the member's own id, so the member itself is the first
			// candidate unless it is a level-1 member.
			parentIdQueue.offer(member.getId());
			while (!parentIdQueue.isEmpty()) {
				Long poll = parentIdQueue.poll();
				if (IDUtils.isNull(poll)) {
					continue;
				}
				Member parentMember = modelCacheHelper.getMember(key, poll);
				// Level-1 members end the climb and are never added. A selected member at level 1
				// therefore leaves an empty candidate list, and the whole product becomes empty.
				if (parentMember == null || parentMember.getLevel() == 1) {
					continue;
				}
				tmpList.add(parentMember);
				Long memberParentId = parentMember.getParentId();
				if (IDUtils.isNull(memberParentId)) {
					continue;
				}
				parentIdQueue.offer(memberParentId);
			}
			detailMemberList.add(tmpList);
		}
		// Guava's product has as many combinations as the product of the list sizes. Example:
		// Entity [E3, E2] and Account [A2] give {E3,A2} and {E2,A2}.
		List<List<Member>> lists = Lists.cartesianProduct(detailMemberList);
		List<Map<String, String>> list = new ArrayList<>(30);
		for (List<Member> members : lists) {
			Map<String, String> collect = new HashMap<>(members.size() * 2);
			members.forEach(member -> collect.put(member.getDimension().getNumber(), member.getNumber()));
			// Map equality compares entries only. The unchanged input combination, such as {E3,A2}
			// in the example, is dropped so that only combinations with at least one ancestor
			// remain.
			if (collect.equals(dimenData)) {
				continue;
			}
			list.add(collect);
		}
		return list;
	}

	/**
	 * Localized tip texts loaded from the epm-eb-formplugin resource bundle by key, with the
	 * Chinese text as fallback.
	 */
	public static String getEditingWithUserTip() {
		return ResManager.loadKDString("当前维度组合的报表正在被编辑，编辑人：", "DynamicReportProcess_21",
				"epm-eb-formplugin");
	}

	public static String getEditingTip() {
		return ResManager.loadKDString("当前维度组合的报表正在被编辑", "DynamicReportProcess_20", "epm-eb-formplugin");
	}

	public static String getNoRecordCn() {
		return ResManager.loadKDString("无调整记录", "DynamicReportProcess_22", "epm-eb-formplugin");
	}

	public static boolean checkDecomposeStatus(Map<String, String> dimensionData, Long modelId, Long datasetId,
											   Consumer<String> putCheckResult, String msg) {
		// AdjustUtil decides the decompose status for the combination within the dataset; a true
		// result is reported with msg and stops checkDimDatas at step 3.5.
		boolean checkDecomposeStatus = AdjustUtil.checkDecomposeStatus(dimensionData, modelId, datasetId);
		if (checkDecomposeStatus) {
			putCheckResult.accept(msg);
			return true;
		}
		return false;
	}

	// 判断工作流审批情况
	public static boolean checkWorkFlowHandler(Long userId, IFormView formView, Consumer<String> putCheckResult,
											   String msg) {
		// Returns true when there is no view, no parent view, a null id or a non-Long id. Returns
		// false when the parent entity has no id property or when the user is among the workflow
		// approvers. Otherwise it reports msg and returns true.
		if (formView == null) {
			return true;
		}
		IFormView parentView = formView.getParentView();
		if (parentView == null) {
			return true;
		}
		// Collects the property names of the parent form's entity type so the id lookup below runs
		// only when such a property exists.
		List<String> collect = parentView.getModel().getDataEntityType().getProperties().stream()
				.map(IDataEntityProperty::getName).collect(Collectors.toList());
		if (!collect.contains(ID)) {
			return false;
		}
		Object idObj = parentView.getModel().getValue(ID);
		if (idObj == null) {
			return true;
		}
		if (idObj instanceof Long) {
			Long businessKey = (Long) idObj;
			// Approvers are looked up with the parent record's id, converted to a string, as the
			// workflow business key.
			List<Long> approverIds = WorkflowServiceHelper.getApproverByBusinessKey(String.valueOf(businessKey));
			if (!CollectionUtils.isEmpty(approverIds) && approverIds.contains(userId)) {
				return false;
			} else {
				putCheckResult.accept(msg);
			}
		} else {
			return true;
		}
		return true;
	}

	/**
	 * Only the ChangeType member matters here. Blank or absent members pass; the three listed
	 * member numbers are rejected with msg.
	 */
	public static boolean checkChangeType(Map<String, String> dimenData, Consumer<String> putCheckResult, String msg) {
		if (dimenData == null) {
			return false;
		}
		String changeTypeMemberNumber = dimenData.get(SysDimensionEnum.ChangeType.getNumber());
		if (StringUtils.isBlank(changeTypeMemberNumber)) {
			return false;
		}
		List<String> noAdjust = Arrays.asList("EBChanges", "Occupation", "Execute");
		if (noAdjust.contains(changeTypeMemberNumber)) {

			putCheckResult.accept(msg);
			return true;
		}
		return false;
	}

	/**
	 * True for the listed system dimensions and for any number that matches no SysDimensionEnum
	 * entry, ignoring case. Other system dimensions are not checked.
	 */
	public static boolean isNeedCheckView(String dimensionNumber) {
		if (ANALYSIS_VIEW_DIMENS.contains(dimensionNumber)) {
			return true;
		}
		if (SysDimensionEnum.getEnumByNumberIgnoreCase(dimensionNumber) == null) {
			return true;
		}
		return false;
	}

	public static boolean checkViewNotAllowAdjust(Long modelId, Long dimensionId) {

		// 用途为 '1' 的维度视角不允许调整
		String entityName = "eb_dimensionview";
		// Counts a match only for a view of this model with the given id whose usage field equals
		// the character '1'; exists avoids loading the row.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and(new QFilter("id", "=", dimensionId));
		qFilter.and(new QFilter("usage", "=", Character.valueOf('1')));
		return QueryServiceHelper.exists(entityName, qFilter.toArray());
	}

	/**
	 * 校验所选择的维度视角是否是引用多视角
	 *
	 * @param modelId
	 * @param dimemsionViews
	 * @param putCheckResult
	 * @param msg            报错提示
	 * @return
	 */
	public static boolean checkDimensionViewIsAllowAdjust(Long modelId, Map<String, Long> dimemsionViews,
														  Consumer<String> putCheckResult, String msg) {
		// Returns true when a view does not allow adjustment. The first offending dimension is
		// reported, with msg formatted using that dimension's Chinese name, so msg must contain
		// one %s placeholder.
		if (dimemsionViews == null || dimemsionViews.size() == 0) {
			return false;
		}
		for (Iterator<Map.Entry<String, Long>> iterator = dimemsionViews.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, Long> next = iterator.next();
			String dimenNumber = next.getKey();
			if (!isNeedCheckView(dimenNumber)) {
				continue;
			}
			Long dimensionId = next.getValue();
			// Dimensions with no view id selected are skipped without querying.
			if (IDUtils.isNull(dimensionId)) {
				continue;
			}

			boolean notAllowAdjust = checkViewNotAllowAdjust(modelId, dimensionId);
			if (notAllowAdjust) {
				String cnName = getCnName(dimenNumber);
				putCheckResult.accept(String.format(msg, cnName));
				return true;
			}
		}
		return false;
	}

	/**
	 * Custom dimensions, meaning numbers that match no system enum, all share one localized label
	 * instead of a per-dimension name.
	 */
	private static String getCnName(String dimenNumber) {
		String cnName;
		SysDimensionEnum anEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimenNumber);
		if (anEnum == null) {
			cnName = ResManager.loadKDString("自定义维度", "DimMemberMappingPlugin_6", "epm-eb-formplugin");
		} else {
			cnName = anEnum.getChineseName();
		}
		return cnName;
	}

	/**
	 * 校验指标 是否为不汇总
	 *
	 * @param dimenData        维度组合
	 * @param modelCacheHelper 缓存
	 * @param putCheckResult   消息
	 * @param msg              消息提示，填入指标名称
	 * @return
	 */
	public static boolean checkMeticHasAgg(Map<String, String> dimenData, IModelCacheHelper modelCacheHelper,
										   Consumer<String> putCheckResult, String msg) {

		// Returns true, and blocks the adjustment, when the metric member has no aggregation; msg
		// is formatted with the member name. A missing metric or an unresolved member passes.
		if (dimenData == null || dimenData.size() == 0) {
			return false;
		}
		String memberNumber = dimenData.get(SysDimensionEnum.Metric.getNumber());
		if (StringUtils.isBlank(memberNumber)) {
			return false;
		}

		Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), memberNumber);
		if (member == null) {
			return false;
		}
		if (!member.hasAgg()) {
			putCheckResult.accept(String.format(msg, member.getName()));
			return true;
		}
		return false;
	}

	/**
	 * 校验维度成员是否不允许调整（系统成员、部分追溯维度成员）
	 *
	 * @param dimenData   维度
	 * @param dimenCnName 维度的中文名
	 * @return
	 */
	public static boolean checkDimenIsNotAdjust(Map<String, String> dimenData, IModelCacheHelper modelCacheHelper,
												Consumer<String> putCheckResult, Map<String, String> dimenCnName) {
		// Entries are checked in map order and the first failure returns true. Blank keys or
		// members and unresolved members are skipped.
		for (Iterator<Map.Entry<String, String>> iterator = dimenData.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, String> entry = iterator.next();
			String dimKey = entry.getKey();
			String memberNumber = entry.getValue();
			if (StringUtils.isBlank(dimKey) || StringUtils.isBlank(memberNumber)) {
				continue;
			}
			Member member = modelCacheHelper.getMember(dimKey, memberNumber);
			if (member == null) {
				continue;
			}
			//系统成员（层级不大于1）非法
			if (member.getLevel() <= 1) {
				// A dimension missing from dimenCnName formats its name as "null" in the message.
				String cnName = dimenCnName.get(dimKey);
				putCheckResult.accept(String.format(new Fn().ADJUST_CHECK_MSG.get(21), cnName));
				return true;
			}
			// 只针对追溯维度的统计。
			if (SysDimensionEnum.AuditTrail.getNumber().equals(dimKey)) {
				// cusoccupation 实际上会报这里的错误提示。加一个特殊提示。
				if (("BudgetOccupation").equals(member.getNumber())) {
					putCheckResult.accept(new Fn().ADJUST_CHECK_MSG.get(20));
					return true;
				}
				// Loads only the use field of the audit trail member by its id, which costs one
				// query per audit trail entry that reaches this point.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(member.getId(),
						SysDimensionEnum.AuditTrail.getMemberTreemodel(), "use");
				if (dynamicObject == null) {
					continue;
				}
				String code = dynamicObject.getString("use");
				// 溯源使用类别
				AuditTrailUseEnum trailUseEnum = AuditTrailUseEnum.loadAuditTrailUseEnumByCode(code);
				if (trailUseEnum == null) {
					continue;
				}
				switch (trailUseEnum) {
					case AUTO_OFFSET:
					case DECOMPOSE:
						putCheckResult.accept(
								String.format(new Fn().ADJUST_CHECK_MSG.get(0), trailUseEnum.getDesc()));
						return true;
					default:
						// This continue applies to the enclosing for loop, so other audit trail
						// uses pass and the remaining dimensions are still checked.
						continue;
				}
			}
		}
		return false;
	}

	/**
	 * 颗粒度锁定
	 *
	 * @param modelId
	 * @param lockKey
	 * @param putCheckResult
	 * @param addLockKey
	 * @return
	 */
	public static boolean trylock(Long modelId, String lockKey, Consumer<String> putCheckResult,
								  Consumer<String> addLockKey) {
		// Returns true when the lock is blocked and false when the key is held by the caller. The
		// lock description stores the holder's user id, which is what lets another user's holder
		// be named in the message.
		String msg = new Fn().ADJUST_CHECK_MSG.get(17);
		DLockInfo lockInfo = DLock.getLockInfo(lockKey);
		Long operator = UserUtils.getUserId();
		if (lockInfo != null && lockInfo.getDesc() != null) {
			String desc = lockInfo.getDesc();
			// The description is expected to be a numeric user id; any other text throws
			// NumberFormatException.
			Long userId = Long.parseLong(desc);
			long createTime = lockInfo.getCreateTime().getTime();
			long nowTime = System.currentTimeMillis();
			long diff = nowTime - createTime;//ms
			// 1,800,000 ms is 30 minutes. Another user's lock younger than that blocks the
			// request; an older lock, or one held by the current user, is force-cleared and taken
			// again below.
			long timeout = 1800000;//ms
			if (diff < timeout && !operator.equals(userId)) {
				// If IDUtils rejects the stored id, nothing is reported or cleared, and control
				// falls through to the acquisition attempt.
				if (IDUtils.isNotNull(userId)) {
					String username = UserServiceHelper.getUsernameByUserid(userId);
					msg = String.format(new Fn().ADJUST_CHECK_MSG.get(18), username);
					putCheckResult.accept(msg);
					return true;
				}
			} else {
				//超时或当前用户持有,强制解锁
				DLock.forceClear(new String[]{lockKey});
			}
		}
		// The operator's id becomes the lock description, which is what the parsing above and in
		// checkLock relies on.
		DLock dLock = DLock.createReentrant(lockKey, operator.toString()).fastMode();
		long lockTime = 3000;
		// Waits at most 3000 ms for the reentrant lock before treating it as held by someone else.
		boolean lock = dLock.tryLock(lockTime);
		if (!lock) {
			//锁定失败
			lockInfo = DLock.getLockInfo(lockKey);
			if (lockInfo != null && lockInfo.getDesc() != null) {
				String desc = lockInfo.getDesc();
				Long userId = Long.parseLong(desc);
				// Another path already gave the key to the current user, so the lock counts as
				// held; the key is not passed to addLockKey again.
				if (operator.equals(userId)) {
					// 当前用户已持有该颗粒度锁
					return false;
				}
				String username = UserServiceHelper.getUsernameByUserid(userId);
				msg = String.format(new Fn().ADJUST_CHECK_MSG.get(18), username);
			}
			// Without readable lock info, the generic message at index 17 prepared at the top is
			// reported.
			putCheckResult.accept(msg);
			return true;
		} else {
			//dLock不进行自动释放
			addLockKey.accept(lockKey);
			return false;
		}
	}

	/**
	 * 解锁
	 *
	 * @param dLockList
	 */
	public static void unlock(List<String> dLockList) {
		// All keys are force-unlocked in one call. Null or empty lists return at once, and any
		// exception is logged rather than thrown, so unlocking never breaks the caller.
		try {
			if (CollectionUtils.isEmpty(dLockList)) {
				return;
			}
			DLock.forceUnlock(dLockList.toArray(new String[dLockList.size()]));
		} catch (Exception e) {
			LOGGER.error("reportview.CommonUtils.unlock error:", e);
		}
	}

	public static void unlock(Long modelId, List<Map<String, String>> selectedDimensions) {
		if (selectedDimensions == null || selectedDimensions.size() == 0) {
			return;
		}
		// Keys are rebuilt with the same AdjustUtil function that trylocks uses, so each selected
		// combination maps to the key it was locked under.
		List<String> collect = selectedDimensions.stream()
				.map(dimension -> AdjustUtil.loadUpperDimenMd5LockKey(modelId, dimension))
				.collect(Collectors.toList());
		unlock(collect);
	}

	/**
	 * 获取维度的所有成员维度组合
	 *
	 * @param modelCacheHelper 缓存
	 * @param dimenData        维度
	 * @param hasSelf          是否包含当前维度
	 * @return 维度组合
	 */
	public static Set<String> loadAllChildrens(IModelCacheHelper modelCacheHelper, Map<String, String> dimenData,
											   boolean hasSelf) {
		// Breadth-first walk that returns "dimension:member" strings for all descendants, plus the
		// member itself when hasSelf is true, for every dimension in one set. Example: member E1
		// with children E11 and E12, where E11 has child E111, gives D:E11, D:E12 and D:E111 when
		// hasSelf is false.
		Set<String> sets = new HashSet<>();
		Set<Map.Entry<String, String>> entries = dimenData.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			String dimenNumber = entry.getKey();
			String memberNumber = entry.getValue();
			Member member = modelCacheHelper.getMember(dimenNumber, memberNumber);
			if (member == null) {
				continue;
			}
			Queue<Member> queue = new LinkedList<>();
			if (hasSelf) {
				queue.offer(member);
			} else {
				List<Member> children = member.getChildren();
				queue.addAll(children);
			}
			while (!queue.isEmpty()) {
				Member poll = queue.poll();
				if (poll == null) {
					continue;
				}
				sets.add(String.join(":", dimenNumber, poll.getNumber()));

				queue.addAll(poll.getChildren());
			}
		}
		return sets;
	}

	/**
	 * 查看颗粒度
	 *
	 * @param modelId
	 * @param dimenData
	 * @param tip
	 * @return
	 */
	public static boolean checkLock(Long modelId, Map<String, String> dimenData, Consumer<String> tip) {
		// Returns true only when the combination's lock exists and belongs to the current user. A
		// lock held by someone else, a missing lock or an expired lock reports a tip and returns
		// false, which is the opposite polarity to trylock.
		String lockKey = AdjustUtil.loadUpperDimenMd5LockKey(modelId, dimenData);

		DLockInfo lockInfo = DLock.getLockInfo(lockKey);
		String username;
		if (lockInfo != null && lockInfo.getDesc() != null) {
			String desc = lockInfo.getDesc();
			Long userId = Long.parseLong(desc);
			// 先判断是否为当前用户，如果是则放行
			Long operator = UserUtils.getUserId();
			if (operator != null && operator.equals(userId)) {
				return true;
			}
			username = UserServiceHelper.getUsernameByUserid(userId);
			tip.accept(ResManager.loadResFormat(
					"操作中止，当前调整界面被用户%1占用，请在该用户操作完成后重新进入调整界面", "CommonUtils_0",
					"epm-eb-formplugin", username));
			return false;
		}
		tip.accept(ResManager.loadKDString("操作中止，当前调整操作未锁定维度或维度锁已超时，请重新进入调整界面",
				"CommonUtils_1", "epm-eb-formplugin"));
		return false;
	}

	/**
	 * 获取数据汇总值
	 *
	 * @param modelCacheHelper
	 * @param datasetId
	 * @param dimenDataMulti
	 * @return
	 */
	public static Object getValue(IModelCacheHelper modelCacheHelper, Long datasetId,
								  Map<String, String> dimenDataMulti) {
		// The zero passed into BgNumberCell is only a seed value. The detail cells found for the
		// combination are summed by account aggregation sign.
		Object value = BigDecimal.valueOf(0L);
		DataDecomposeService instance = DataDecomposeService.getInstance();
		BgNumberCell bgNumberCell = new BgNumberCell(datasetId, dimenDataMulti, (BigDecimal) value);
		List<IKDCell> ikdCells = instance.queryPortionDetailCell(bgNumberCell, modelCacheHelper, false);
		// Position of the Account dimension in the dataset's dimension order, used to read each
		// cell's account number. If Account is absent it is -1, and any returned cell would make
		// the array access throw.
		int indexOf = Arrays.asList(modelCacheHelper.getDimensionNums(datasetId))
				.indexOf(SysDimensionEnum.Account.getNumber());
		return getBigDecimalFromIkdCells(modelCacheHelper, indexOf, ikdCells);
	}

	/**
	 * 获取待调整数
	 *
	 * @param modelCacheHelper
	 * @param modelId
	 * @param datasetId
	 * @param dimenDataMulti
	 * @return 待调整
	 */
	public static Object loadPendingTrial(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
										  Map<String, String> dimenDataMulti, String adjustTrail) {
		// Queries go through the cache for modelId, while aggregation signs come from the
		// modelCacheHelper passed in. dimenDataMulti must carry an AuditTrail member that
		// resolves; otherwise isLeaf throws on null.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		DataDecomposeService instance = DataDecomposeService.getInstance();
		BgNumberCell bgNumberCell = new BgNumberCell(datasetId, dimenDataMulti, BigDecimal.ZERO);
		List<IKDCell> ikdCells = instance.queryPortionDetailCell(bgNumberCell, modelCache, false);

		String memberNumber = dimenDataMulti.get(SysDimensionEnum.AuditTrail.getNumber());
		Member auditTrailMember = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), memberNumber);
		//追溯维度为末级成员
		boolean trailMemberLeaf = auditTrailMember.isLeaf();
		// Only a leaf audit trail member adds a second query, in which the audit trail is replaced
		// by adjustTrail, and its cells are appended to the first result before summing.
		if (trailMemberLeaf) {
			Map<String, String> auditTrailMultiDimens = deepCopyMultiDimens(dimenDataMulti,
					SysDimensionEnum.AuditTrail.getNumber(), adjustTrail);
			BgNumberCell auditTrailCells = new BgNumberCell(datasetId, auditTrailMultiDimens, BigDecimal.ZERO);
			List<IKDCell> auditTrailCellList = instance.queryPortionDetailCell(auditTrailCells, modelCache, false);
			if (CollectionUtils.isNotEmpty(auditTrailCellList)) {
				ikdCells.addAll(auditTrailCellList);
			}
		}
		int indexOf = Arrays.asList(modelCache.getDimensionNums(datasetId))
				.indexOf(SysDimensionEnum.Account.getNumber());
		return getBigDecimalFromIkdCells(modelCacheHelper, indexOf, ikdCells);
	}


	/**
	 * Sums cell values by account sign and skips null cells and values. Example: 100 on an ADD
	 * account, 30 on a SUBSTRACT account and 50 on a SKIP account give 70. Without an Account
	 * dimension every value is added.
	 */
	private static BigDecimal getBigDecimalFromIkdCells(IModelCacheHelper modelCacheHelper, int indexOf,
														List<IKDCell> ikdCells) {
		BigDecimal bigDecimal = BigDecimal.ZERO;
		if (CollectionUtils.isNotEmpty(ikdCells)) {
			Dimension helperDimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
			for (IKDCell ikdCell : ikdCells) {
				if (ikdCell == null) {
					continue;
				}
				IKDValue value = ikdCell.getValue();
				if (value == null) {
					continue;
				}
				String accountNumber = ikdCell.getMeta().getNumber()[indexOf];
				String aggType = helperDimension == null ? AggOprtEnum.ADD.getSign()
						: helperDimension.getMember(accountNumber).getAggType();
				AggOprtEnum aggOprtEnum = AggOprtEnum.getAggOprtEnumBySign(aggType);
				switch (aggOprtEnum) {
					case SKIP:
						break;
					case SUBSTRACT:
						bigDecimal = bigDecimal.subtract(value.getDecimal());
						break;
					default:
						bigDecimal = bigDecimal.add(value.getDecimal());
						break;
				}
			}
		}
		return bigDecimal;
	}

	/**
	 * 深拷贝维度组合，并且加入追溯维度的具体值（包含父成员的）
	 *
	 * @param dimenData
	 * @param trailCacheKey
	 * @param adjustTrail   追溯维度成员组合
	 * @return
	 */
	public static Map<String, String> deepCopyMultiDimens(Map<String, String> dimenData, String trailCacheKey,
														  String adjustTrail) {
		// Returns a new insertion-ordered map; the input is not modified. Callers pass the
		// AuditTrail dimension number as the key, so the trail value replaces the original audit
		// trail member.
		Map<String, String> dimenDataMulti = new LinkedHashMap<>(dimenData.size() * 2);
		dimenDataMulti.putAll(dimenData);
		dimenDataMulti.put(trailCacheKey, adjustTrail);
		return dimenDataMulti;
	}

	/**
	 * 维度父子关系
	 *
	 * @param datasetId
	 * @param spreadSelector
	 * @param modelCacheHelper
	 * @param abstractReportPlugin
	 * @return true 存在父子关系
	 */
	public static boolean checkRelationShip(Long datasetId, SpreadSelector spreadSelector,
											IModelCacheHelper modelCacheHelper, AbstractReportPlugin abstractReportPlugin) {
		// Both passes walk the selected rectangle row by row. The plugin must be a
		// FixReportProcess; any other plugin is cast to DynamicReportProcess.
		boolean isFix = abstractReportPlugin instanceof FixReportProcess;
		int startCol = spreadSelector.getStartCol();
		int endCol = spreadSelector.getEndCol();
		int startRow = spreadSelector.getStartRow();
		int endRow = spreadSelector.getEndRow();
		Map<String, Set<String>> allChildrens = new LinkedHashMap<>(20);
		// 选择的区域放到缓存中。
		for (int i = startRow; i <= endRow; i++) {
			for (int j = startCol; j <= endCol; j++) {
				// The first pass maps each cell's index name to the strict descendants of all its
				// members.
				String indexName = BasedataUtil.loadIndexName(j, i);
				abstractReportPlugin.setIndexName(indexName);
				Map<String, String> dimenData = isFix ? ((FixReportProcess) abstractReportPlugin).getDimenDataLocalCache(datasetId, i, j)
						: ((DynamicReportProcess) abstractReportPlugin).getDimenDataLocalCache(datasetId, i, j);
				Set<String> strings = CommonUtils.loadAllChildrens(modelCacheHelper, dimenData, false);
				allChildrens.put(indexName, strings);
			}
		}
		List<String> repeatCheck = new ArrayList<>();
		for (int i = startRow; i <= endRow; i++) {
			for (int j = startCol; j <= endCol; j++) {
				abstractReportPlugin.setIndexName(BasedataUtil.loadIndexName(j, i));
				Map<String, String> dimenData = isFix ? ((FixReportProcess) abstractReportPlugin).getDimenDataLocalCache(datasetId, i, j)
						: ((DynamicReportProcess) abstractReportPlugin).getDimenDataLocalCache(datasetId, i, j);
				Set<Map.Entry<String, String>> entries = dimenData.entrySet();
				// A member of one cell that appears among the descendants of any selected cell
				// means two selected cells stand in a parent-child relation.
				for (Map.Entry<String, String> entry : entries) {
					String dimenNumber = entry.getKey();
					String memberNumber = entry.getValue();
					String repeatKey = String.join(":", dimenNumber, memberNumber);
					if (repeatCheck.contains(repeatKey)) {
						continue;
					}
					for (Iterator<Map.Entry<String, Set<String>>> iterator = allChildrens.entrySet().iterator(); iterator
							.hasNext(); ) {
						Map.Entry<String, Set<String>> next = iterator.next();
						String otherIndexName = next.getKey();
						if (next.getValue().contains(repeatKey)) {
							abstractReportPlugin.putCheckResult(new Fn().ADJUST_CHECK_MSG.get(9));
							// The index name is switched between the two putCheckResult calls, so
							// the same message at index 9 is attached to both the child cell and
							// the ancestor cell.
							abstractReportPlugin.setIndexName(otherIndexName);
							abstractReportPlugin.putCheckResult(new Fn().ADJUST_CHECK_MSG.get(9));
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static boolean checkMetric(Long modelId, Map<String, String> dimenData, IPageCache pageCache,
									  Consumer<String> putCheckResult) {
		// The datatype comes first from the page cache under "Metric number_modelId_metric". On a
		// miss it is loaded from the metric member table, and the loaded value is not written back
		// to the cache.
		String metricKey = SysDimensionEnum.Metric.getNumber();
		String datatype;
		String metric = dimenData.get(metricKey);
		String key = String.join("_", SysDimensionEnum.Metric.getNumber(), modelId.toString(), metric);
		datatype = pageCache.get(key);
		if (StringUtils.isBlank(datatype)) {
			QFilter[] qFilters = new QFilter[]{new QFilter("model", "=", modelId),
					new QFilter("number", "=", metric)};
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(SysDimensionEnum.Metric.getMemberTreemodel(),
					"datatype", qFilters);
			if (dynamicObject != null) {
				datatype = dynamicObject.getString("datatype");
			}
		}
		// A datatype outside the allowed set, including null, reports message 5 followed by the
		// datatype alias and blocks the adjustment.
		if (!ALLOW_ADJUST_METRIC_TYPE.contains(datatype)) {
			String alias = MetricDataTypeEnum.getAliasByIndex(datatype);
			putCheckResult.accept(new Fn().ADJUST_CHECK_MSG.get(5) + alias);
			return true;
		}
		return false;
	}

	public static String loadTrail(Long modelId, Map<String, String> dimenData, Map<String, String> trailCache) {
		String dimenKey = SysDimensionEnum.AuditTrail.getNumber();
		// Results are cached per audit trail member, for example "AuditTrail number:member". A
		// blank result is stored too, but the blank check means it is recomputed on the next call.
		String trailCacheKey = String.join(":", dimenKey, dimenData.get(dimenKey));
		String adjustTrail = trailCache.get(trailCacheKey);
		// adjustTrail 包含子成员组合。
		if (StringUtils.isBlank(adjustTrail)) {
			String number = dimenData.get(dimenKey);
			adjustTrail = AdjustDecomposeUtil.loadAdjustAndDecomposeTrail(ModelCacheContext.getOrCreate(modelId), number);
			trailCache.put(trailCacheKey, adjustTrail);
		}
		return adjustTrail;
	}

	/**
	 * 追溯维度其本身和子成员存在调整单
	 *
	 * @param dimenData
	 * @param trailCache
	 * @param putCheckResult
	 * @return
	 */
	public static boolean checkIsHasAdjustTrail(Long modelId, Map<String, String> dimenData,
												Map<String, String> trailCache, Consumer<String> putCheckResult) {
		// A blank trail means the member and its children have no adjustment trail; message 1 is
		// reported and true stops checkDimDatas at step 4.
		String adjustTrail = loadTrail(modelId, dimenData, trailCache);
		if (StringUtils.isBlank(adjustTrail)) {
			putCheckResult.accept(new Fn().ADJUST_CHECK_MSG.get(1));
			return true;
		}
		return false;
	}

	/**
	 * 判断是否有过调整数据
	 *
	 * @param modelCacheHelper
	 * @param dimenData
	 * @param putCheckResult
	 */
	public static void checkIsAlreadyAdjust(Long modelId, IModelCacheHelper modelCacheHelper,
											List<Integer> hashcodeList, Map<String, String> dimenData, Consumer<String> putCheckResult) {
		// Only combinations whose map hash is in hashcodeList are queried. Map hashes depend on
		// entries alone, so order does not matter, but unequal maps can share a hash. The message
		// only warns: nothing is returned, and checkDimDatas continues.
		int hashCode = dimenData.hashCode();
		if (hashcodeList.contains(hashCode)) {
			boolean exist = AdjustUtil.isExist(modelId, modelCacheHelper, dimenData, AadType.ADJUST);
			if (exist) {
				putCheckResult.accept(new Fn().ADJUST_CHECK_MSG.get(4));
			}
		}
	}

	/**
	 * 校验滚动预算判断，期间终止时间是否小于起始时间
	 *
	 * @param modelId
	 * @param dimenData
	 * @param putCheckResult
	 * @return
	 */
	public static boolean checkRollBudget(Long modelId, Map<String, String> dimenData, Consumer<String> putCheckResult) {
		DynamicObject dataType = BasedataUtil.getDynamicObjectByNumber(modelId,
				dimenData.get(SysDimensionEnum.DataType.getNumber()),
				SysDimensionEnum.DataType.getMemberTreemodel());

		String bizModelKey = "bizmodel";
		// The rule applies only when the data type member links to the ROLLBUDGET business model;
		// any missing link passes.
		if (dataType == null || dataType.get(bizModelKey) == null) {
			return false;
		}

		DynamicObject bizmodel = dataType.getDynamicObject(bizModelKey);
		if (bizmodel == null || bizmodel.get("number") == null) {
			return false;
		}
		String bizModelNumber = bizmodel.getString("number");
		if (!ApplicationScenarioEnum.ROLLBUDGET.getNumber().equals(bizModelNumber)) {
			return false;
		}
		// 数据类型的初始时间
		Date rollDateStart = dataType.getDate("datestart");

		// 期间的截止时间
		DynamicObject budgetPeriod = BasedataUtil.getDynamicObjectByNumber(modelId, dimenData.get(SysDimensionEnum.BudgetPeriod.getNumber()),
				SysDimensionEnum.BudgetPeriod.getMemberTreemodel());
		// The budget period member must exist and the data type must have a start date. Otherwise
		// getDate or before throws on null.
		Date enddate = budgetPeriod.getDate("enddate");
		// Blocks when the period ends before the roll budget start, for example an enddate in
		// March against a datestart in April.
		if (enddate != null && enddate.before(rollDateStart)) {
			putCheckResult.accept(new Fn().ADJUST_CHECK_MSG.get(7));
			return true;
		}
		return false;
	}

	/**
	 * 权限控制
	 *
	 * @param modelId
	 * @param bizModelId
	 * @param dimenData
	 * @param dimenCnName     维度对应的中文名称
	 * @param dimenEntityName 维度对应的基础资料表名
	 * @param putCheckResult
	 * @return true 有权限控制。
	 */
	public static boolean checkPermission(Long modelId, Long bizModelId, Map<String, String> dimenData,
										  Map<String, String> dimenCnName, Map<String, String> dimenEntityName, Consumer<String> putCheckResult) {
		for (Iterator<Map.Entry<String, String>> iterator = dimenData.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, String> next = iterator.next();
			String key = next.getKey();
			String cnName = dimenCnName.get(key);
			String entityName = dimenEntityName.get(key);
			// A dimension with no base-data table name is rejected with message 2 followed by its
			// Chinese name.
			if (entityName == null) {
				putCheckResult.accept(new Fn().ADJUST_CHECK_MSG.get(2) + cnName);
				return true;
			}
			Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(key, modelId, bizModelId, DataPermTypeEnum.READ,
					Boolean.TRUE);
			// A null permission set means the dimension is not permission-controlled, so it is
			// skipped and the remaining dimensions are still checked.
			if (permMembIds == null) {
				continue;
			}

			// An empty permission set means no member is readable, so the dimension is rejected
			// before any lookup.
			if (permMembIds.size() == 0) {
				putCheckResult.accept(new Fn().ADJUST_CHECK_MSG.get(3) + cnName);
				return true;
			}

			// The selected member is loaded by number from the dimension's own table so its id can
			// be matched against the permitted ids.
			DynamicObject number = BasedataUtil.getDynamicObjectByNumber(modelId, next.getValue(), entityName);
			Long id = number.getLong("id");
			if (!permMembIds.contains(id)) {
				putCheckResult.accept(new Fn().ADJUST_CHECK_MSG.get(3) + cnName);
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验选中的维度是否是末级
	 *
	 * @param modelCacheHelper
	 * @param datasetId
	 * @param dimenData
	 * @param checkAllowLeaf
	 * @return true 全部为末级
	 */
	public static boolean checkSelectedIsLeaf(IModelCacheHelper modelCacheHelper, Long datasetId,
											  Map<String, String> dimenData, Consumer<String> checkAllowLeaf) {
		// Throws KDBizException for a blank member or for a member that cannot be resolved. The
		// first non-leaf member sends its dimension number to checkAllowLeaf and returns false;
		// all leaves return true.
		for (Iterator<Map.Entry<String, String>> iterator = dimenData.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, String> next = iterator.next();
			String dimenNumber = next.getKey();
			String memberNumber = next.getValue();

			// 判断维度是否缺失
			if (StringUtils.isBlank(memberNumber)) {

				throw new KDBizException(ResManager.loadResFormat("维度(%1)数据不完整", "CommonUtils_2",
						"epm-eb-formplugin", dimenNumber));
			}

			// Members are resolved through the view the dataset uses for the dimension, so leaf
			// status follows that view.
			Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(datasetId, dimenNumber);
			Member member = modelCacheHelper.getMember(dimenNumber, viewId, memberNumber);
			if (member == null) {
				throw new KDBizException(ResManager.loadResFormat("维度(%1)组合信息加载失败",
						"CommonUtils_3", "epm-eb-formplugin", dimenNumber));
			}
			boolean leaf = member.isLeaf();
			if (!leaf) {
				checkAllowLeaf.accept(dimenNumber);
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断选中的单元格是否符合要求
	 *
	 * @param isRecord         是否是调整的调整记录
	 * @param modelCacheHelper
	 * @param datasetId
	 * @param dimenData        维度组合
	 * @param dimenDataMulti   包含追溯维度的维度组合（追溯维度为下面所有成员的溯源组合）
	 * @param value            待调整金额
	 * @param leafDimenNames   非末级的成员存放的位置
	 * @param trailCache       追溯维度缓存
	 * @return true 不符合要求
	 */
	public static boolean checkDimsLeafAndLoadValue(boolean isRecord, IModelCacheHelper modelCacheHelper,
													Long datasetId, Map<String, String> dimenData, Map<String, String> dimenDataMulti, Object[] value,
													Set<String> leafDimenNames, Map<String, String> trailCache, Consumer<String> putCheckResult,
													Consumer<String> checkAllowLeaf, IEbSpreadManager spreadManager, IFormView view) {
		// Adjustment records skip everything and return false. Otherwise a non-leaf selection is
		// blocked only by a non-aggregating metric, and an all-leaf selection is blocked only by a
		// failed dimension relation check.
		if (!isRecord) {
			Long modelId = modelCacheHelper.getModelobj().getId();
			boolean selectedIsLeaf = checkSelectedIsLeaf(modelCacheHelper, datasetId, dimenData, checkAllowLeaf);
			if (!selectedIsLeaf) {
				if (checkMeticHasAgg(dimenData, modelCacheHelper, putCheckResult, new Fn().ADJUST_CHECK_MSG.get(16))) {
					return true;
				}
			} else {
				if (checkDimsRelation(view, modelCacheHelper, dimenData, spreadManager, putCheckResult, new Fn().ADJUST_CHECK_MSG.get(22))) {
					return true;
				}
			}

			// 统一处理添加追溯维度。
			String loadTrail = loadTrail(modelId, dimenData, trailCache);
			// dimenDataMulti receives the full combination with the audit trail member replaced by
			// the loaded trail.
			dimenDataMulti.putAll(deepCopyMultiDimens(dimenData, SysDimensionEnum.AuditTrail.getNumber(), loadTrail));

			// The base combination is passed, so the first query uses the original audit trail
			// member; if that member is a leaf, the trail combination is also summed. value[0] is
			// filled even when the check below returns true.
			value[0] = loadPendingTrial(modelCacheHelper, modelId, datasetId, dimenData, loadTrail);

			// 如果存在非末级组合，则进行提示。
			if (leafDimenNames.size() > 0) {
				// The placeholder is replaced with the set's toString. Example: {Entity, Account}
				// gives "[Entity, Account]". The set is filled by the caller and cleared here
				// after reporting.
				String msg = new Fn().ADJUST_CHECK_MSG.get(6)
						.replace("***", leafDimenNames.toString());
				putCheckResult.accept(msg);
				leafDimenNames.clear();
				return true;
			}
		}
		return false;
	}

	private static boolean checkDimsRelation(IFormView view, IModelCacheHelper modelCache,
											 Map<String, String> dimMemberMap, IEbSpreadManager ebSpreadManager,
											 Consumer<String> putCheckResult, String msg) {
		Long reportProcessId = ebSpreadManager.getReportProcessId();
		Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMap = ReportHelper
				.getDimMemRelationMap(view, reportProcessId);
		Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
		// 校验维度组合是否符合维度关系
		boolean isInvalid = !DimensionRelationUtils.isInvalidMemberMap(modelCache, dimMemberMap, dimRelationMap,
				dimMemRelationMap);
		if (isInvalid) {
			putCheckResult.accept(msg);
		}
		return isInvalid;
	}

	/**
	 * 汇总维度处理
	 *
	 * @param isRecord
	 * @param modelCacheHelper
	 * @param bizModelId
	 * @param datasetId
	 * @param hashcodeList
	 * @param dimenData
	 * @param trailCache
	 * @param dimenCnName
	 * @param dimenEntityName
	 * @param putCheckResult
	 */
	public static boolean checkDimDatas(boolean isRecord, IModelCacheHelper modelCacheHelper, Long bizModelId,
										Long datasetId, List<Integer> hashcodeList, Map<String, String> dimenData, IPageCache pageCache,
										Map<String, String> trailCache, Map<String, String> dimenCnName, Map<String, String> dimenEntityName,
										Consumer<String> putCheckResult) {

		// Runs the checks in the numbered order; the first one that returns true stops the chain.
		// Adjustment records pass once they have at least one member.
		if (dimenData == null || dimenData.size() == 0) {
			// 未选择任何维度成员
			putCheckResult.accept(new Fn().ADJUST_CHECK_MSG.get(19));
			return true;
		}
		if (isRecord) {
			return false;
		}

		// 1.校验数据维度是否完整
		if (checkDimensSize(modelCacheHelper, datasetId, dimenData, putCheckResult)) {
			return true;
		}
		Long modelId = modelCacheHelper.getModelobj().getId();

		// 2.判断是否有过调整数据
		checkIsAlreadyAdjust(modelId, modelCacheHelper, hashcodeList, dimenData, putCheckResult);

		// 3.顺序校验是否关于调整
		// 3.1.维度成员是否为系统成员等不允许调整的成员
		if (checkDimenIsNotAdjust(dimenData, modelCacheHelper, putCheckResult, dimenCnName)) {
			return true;
		}

		// 3.2.变动类型存在限制
		if (checkChangeType(dimenData, putCheckResult, new Fn().ADJUST_CHECK_MSG.get(14))) {
			return true;
		}

		// 3.5判断拆分状态
		if (checkDecomposeStatus(dimenData, modelId, datasetId, putCheckResult,
				new Fn().ADJUST_CHECK_MSG.get(12))) {
			return true;
		}

		// 3.6.判断数据锁
		if (checkDataLock(modelId, bizModelId, dimenData, putCheckResult,
				new Fn().ADJUST_CHECK_MSG.get(10))) {
			return true;
		}

		// 3.7.判断父成员是否有调整
		if (checkParentRecord(dimenData, modelCacheHelper, modelId, bizModelId, datasetId, putCheckResult,
				new Fn().ADJUST_CHECK_MSG.get(11))) {
			return true;
		}

		// 4. 追溯维度存在调整
		if (checkIsHasAdjustTrail(modelId, dimenData, trailCache, putCheckResult)) {
			return true;
		}

		// 5.校验开启滚动预算控制
		if (checkRollBudget(modelId, dimenData, putCheckResult)) {
			return true;
		}

		// 6.校验所选成员的权限
		if (checkPermission(modelId, bizModelId, dimenData, dimenCnName, dimenEntityName, putCheckResult)) {
			return true;
		}

		// 7.判断是否影响下钻。
		if (checkRules(modelId, datasetId, dimenData, putCheckResult)) {
			return true;
		}
		// 8.指标数据类型不允许调整时，无法做预算调整录入
		if (CommonUtils.checkMetric(modelId, dimenData, pageCache, putCheckResult)) {
			return true;
		}
		return false;
	}

	/**
	 * 初始化 SELECTED_DIMENSIONS 时需要对所有维度进行校验 SELECTED_DIMENSIONS_MULTI 不需要校验
	 *
	 * @param modelCacheHelper
	 * @param datasetId
	 * @param dimenData
	 * @param putCheckResult
	 * @return
	 */
	private static boolean checkDimensSize(IModelCacheHelper modelCacheHelper, Long datasetId,
										   Map<String, String> dimenData, Consumer<String> putCheckResult) {
		// Passes when the dataset has no dimension list or when the sizes match; names are
		// compared only on a mismatch. Only the first dataset dimension missing from dimenData is
		// reported.
		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
		if (dimensionList == null || dimenData.size() == dimensionList.size()) {
			return false;
		}
		List<String> collect = dimenData.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toList());
		for (Dimension dimenKey : dimensionList) {
			String number = dimenKey.getNumber();
			if (!collect.contains(number)) {
				String loadResFormat = ResManager.loadResFormat("缺失维度(%1)", "CommonUtils_5",
						"epm-eb-formplugin", dimenKey.getName());
				putCheckResult.accept(loadResFormat);
				return true;
			}
		}
		return false;
	}

	/**
	 * 初始化默认处理
	 *
	 * @param dynamicObjectCollection
	 * @param selectedDimensions
	 * @param selectedDimensionsMulti
	 * @param dimenData
	 * @param dimenDataMulti
	 * @param value
	 */
	public static void dealDefaultValue(List<LinkedHashMap<String, Object>> dynamicObjectCollection,
										List<Map<String, String>> selectedDimensions, List<Map<String, String>> selectedDimensionsMulti,
										Map<String, String> dimenData, Map<String, String> dimenDataMulti, Object[] value, String dataUnit, IModelCacheHelper modelCacheHelper) {
		// The maps are added by reference, so later changes to dimenData or dimenDataMulti appear
		// in these lists.
		selectedDimensions.add(dimenData);
		selectedDimensionsMulti.add(dimenDataMulti);

		// 如果是非空是一行数据。
		LinkedHashMap<String, Object> dataMap = new LinkedHashMap<>();
		//当前指标是否进行单位换算
		String metric = dimenData.get(SysDimensionEnum.Metric.getNumber());
		// The metric member must resolve, or getDatatype throws. Only datatype "1" is rescaled by
		// dataUnit before formatting.
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), metric);
		boolean needRecalc = "1".equals(member.getDatatype());
		// value[0] must hold a BigDecimal, as loadPendingTrial produces. Pending and fixed amounts
		// start equal, and the adjustment starts at zero.
		dataMap.put("pendingtrial", transBigDecimalToStr((BigDecimal) value[0], dataUnit, needRecalc));
		dataMap.put("fixtrial", transBigDecimalToStr((BigDecimal) value[0], dataUnit, needRecalc));
		dataMap.put("adjusttrial", BigDecimal.valueOf(0L));
		dataMap.put("adjustexplain", "");
		dataMap.put(BasedataEnum.USER.getKey(), UserUtils.getUserId());
		dataMap.put("modifytime", new Date(System.currentTimeMillis()));
		dynamicObjectCollection.add(dataMap);
	}

	/**
	 * 调整的参数信息集合处理
	 *
	 * @param pageCache
	 * @param parameter
	 * @param dynamicObjectCollection
	 * @param selectedDimensions
	 * @param rowAndCol
	 * @param dimenCnName
	 * @param unit
	 */
	public static void dealAdjustParameter(IPageCache pageCache, FormShowParameter parameter,
										   List<LinkedHashMap<String, Object>> dynamicObjectCollection, List<Map<String, String>> selectedDimensions,
										   List<Map<String, String>> selectedDimensionsMulti, Map<String, List<String>> rowAndCol,
										   Map<String, String> dimenCnName, Map<String, String> dimenEntityName, String unit) {
		// Each collection is stored as a byte-serialized string so it can travel as a form custom
		// parameter; unit is stored as plain text.
		parameter.setCustomParam(DYNAMIC_OBJECT_COLLECTION_KEY,
				kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(dynamicObjectCollection));
		parameter.setCustomParam(SELECTED_DIMENSIONS_KEY,
				kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(selectedDimensions));
		parameter.setCustomParam("selectedDimensionsMulti",
				kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(selectedDimensionsMulti));
		parameter.setCustomParam("dimenCnName", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(dimenCnName));
		parameter.setCustomParam("dimenEntityName",
				kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(dimenEntityName));
		parameter.setCustomParam("rowAndCol", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(rowAndCol));
		parameter.setCustomParam("unit", unit);
		// Copies the parameters without formId and appid into the page cache, where
		// checkConfirmCallBack reads them back after the user confirms.
		Map<String, Object> customParams = new HashMap<>(parameter.getCustomParams().size() * 2);
		customParams.putAll(parameter.getCustomParams());
		customParams.remove("formId");
		customParams.remove("appid");
		pageCache.put(TMP_FORM_SHOW_PARAMETER, kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(customParams));
	}


	public static void transDimCollectionLowerCase(Set<String> set, Map<String, List<String>> rowAndCol, String key) {
		List<String> arrayList = new ArrayList<>(10);
		for (String dimenKey : set) {
			// Locale.ENGLISH keeps lowercasing independent of the server's default locale. Any
			// list already stored under key is replaced.
			arrayList.add(dimenKey.toLowerCase(Locale.ENGLISH));
		}
		rowAndCol.put(key, arrayList);
	}

	public static void loadDynamicDimenData(FormShowParameter parameter, Long modelId, BgTemplate bgTemplate) {
		// The model is always included; the business model and dataset are added, and also set as
		// separate parameters, only when a template is given.
		Map<String, Long> notDimenMa = new LinkedHashMap<>();
		notDimenMa.put(BasedataEnum.MODEL.getKey(), modelId);

		if (bgTemplate != null) {
			Long bizModelId = bgTemplate.getBizModel();
			notDimenMa.put(BasedataEnum.BUSINESSMODEL.getKey(), bizModelId);
			parameter.setCustomParam("bizModelId", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(bizModelId));
			Long datasetId = bgTemplate.getDatasetID();
			notDimenMa.put(BasedataEnum.DATASET.getKey(), datasetId);
			parameter.setCustomParam("datasetId", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(datasetId));
		}
		parameter.setCustomParam("KEY_MODEL_ID", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(modelId));

		parameter.setCustomParam(MODEL_COLLECTION_KEY,
				kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(notDimenMa));
	}

	public static String tipMsg(String msg) {
		if (msg == null) {
			msg = "";
		}
		// A null message becomes an empty string before being passed through the "%1" resource
		// format.
		return ResManager.loadResFormat("%1", "CommonUtils_4", "epm-eb-formplugin", msg);
	}

	public static void checkConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent, IPageCache pageCache,
											AbstractReportPlugin reportPlugin) {
		// Only a Yes answer proceeds. A missing cache entry returns silently, while an unusable or
		// empty selection clears the entry and shows a tip.
		if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
			String cacheParam = pageCache.get(CommonUtils.TMP_FORM_SHOW_PARAMETER);
			if (!StringUtils.isNotBlank(cacheParam)) {
				return;
			}
			Map<String, Object> customParams = (Map<String, Object>) kd.epm.eb.common.utils.ObjectSerialUtil
					.deSerializedBytes(cacheParam);
			Object selectedDimensions = customParams.get(CommonUtils.SELECTED_DIMENSIONS_KEY);
			if (selectedDimensions == null || !(selectedDimensions instanceof String)) {
				pageCache.remove(CommonUtils.TMP_FORM_SHOW_PARAMETER);
				reportPlugin.tip(
						ResManager.loadKDString("所选单元格不符合预算调整要求，请重新选择", "DynamicReportProcess_38", "epm-eb-formplugin"));
				return;
			}
			List<Map<String, String>> paramList = (List<Map<String, String>>) kd.epm.eb.common.utils.ObjectSerialUtil
					.deSerializedBytes((String) selectedDimensions);
			if (paramList.size() == 0) {
				pageCache.remove(CommonUtils.TMP_FORM_SHOW_PARAMETER);
				reportPlugin.tip(
						ResManager.loadKDString("所选单元格不符合预算调整要求，请重新选择", "DynamicReportProcess_38", "epm-eb-formplugin"));
				return;
			}
			// On success the cache entry is kept, and the adjustment page is opened on the
			// plugin's concrete type; other plugin types do nothing.
			if (reportPlugin instanceof DynamicReportProcess) {
				((DynamicReportProcess) reportPlugin).showAdjustTrialPage(false, false);
			} else if (reportPlugin instanceof FixReportProcess) {
				((FixReportProcess) reportPlugin).showAdjustTrialPage(false, false);
			}
		}
	}

	/**
	 * 选中单元格的所有维度
	 *
	 * @param rowIndex               当前行
	 * @param colIndex               当前列
	 * @param dynamicReportProcess
	 * @return
	 */
	public static Map<String, String> loadDimenDataByCell(int rowIndex, int colIndex,
														  DynamicReportProcess dynamicReportProcess) {
		// Row, column and page dimensions are merged in that order, so for a shared key a column
		// member overrides a row member and a page member overrides both. Without a spread manager
		// an empty map is returned.
		Map<String, String> result = Maps.newHashMapWithExpectedSize(16);
		IEbSpreadManager ebSpreadManager = dynamicReportProcess.getSpreadManager();
		if (ebSpreadManager == null) {
			return result;
		}
		// 行维度成员
		Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(rowIndex);
		if (rowdims != null && rowdims.size() > 0) {
			for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
				CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
				String key = stringCellDimMemberEntry.getKey();
				result.put(key, cellDimMember.getDimMemberNumber());
			}
		}
		// 列维度成员
		Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(colIndex);
		if (coldims != null && coldims.size() > 0) {
			for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
				CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
				String key = stringCellDimMemberEntry.getKey();
				result.put(key, cellDimMember.getDimMemberNumber());
			}
		}
		// 页面级维度成员
		for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
			String key = pageviewdim.getKey();
			PageViewDimMember viewDimMember = pageviewdim.getValue();
			result.put(key, viewDimMember.getNumber());
		}
		return result;
	}

	/**
	 * 填报表中指定单元格的所有维度
	 *
	 * @param rowIndex
	 * @param colIndex
	 * @param fixReportProcess
	 * @return
	 */
	public static Map<String, String> loadDimenDataByCell(int rowIndex, int colIndex,
														  FixReportProcess fixReportProcess) {
		Map<String, String> allDimMap = new LinkedHashMap<>(16);
		IEbSpreadManager ebSpreadManager = fixReportProcess.getSpreadManager();
		if (ebSpreadManager == null) {
			return allDimMap;
		}
		// Absolute spreadsheet coordinates are mapped to an area; a missing area or a negative
		// relative row or column yields an empty map.
		AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(rowIndex, colIndex);
		if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
			return allDimMap;
		}
		// 填写表的行 列 维度
		Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager()
				.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
		if (rowMems != null) {
			rowMems.entrySet().forEach(entry -> putDimens(allDimMap, entry));
		}

		Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager()
				.getColpartitionDimMemsByCol(areaInfo.getRelativecol());
		if (colMems != null) {
			colMems.entrySet().forEach(entry -> putDimens(allDimMap, entry));
		}

		// 多栏目共享页面级维度
		Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
		if (pageViewDimMemberMap != null) {
			pageViewDimMemberMap.entrySet().forEach(entry -> {
				if (entry != null && entry.getValue() != null) {
					allDimMap.put(entry.getKey(), entry.getValue().getNumber());
				}
			});
		}
		return allDimMap;
	}

	/**
	 * Null entries or null members are skipped so partial area data does not put null values into
	 * the map.
	 */
	private static void putDimens(Map<String, String> allDimMap, Map.Entry<String, CellDimMember> entry) {
		if (entry == null) {
			return;
		}
		CellDimMember value = entry.getValue();
		if (value == null) {
			return;
		}
		allDimMap.put(entry.getKey(), value.getDimMemberNumber());
	}

	/**
	 * 分别对选中数据域进行颗粒度判断
	 *
	 * @param modelId
	 * @param dimenData
	 * @param putCheckResult
	 * @param addLockKey
	 * @return
	 */
	public static boolean trylocks(Long modelId, List<Map<String, String>> dimenData, Consumer<String> putCheckResult,
								   Consumer<String> addLockKey) {
		// Keys are deduplicated, so combinations sharing a key are locked once. On the first
		// blocked key the caller's list is cleared and true is returned; keys acquired before it
		// stay held and were already passed to addLockKey.
		if (dimenData == null || dimenData.size() == 0) {
			return false;
		}
		// 按维度组合生成颗粒度锁
		Set<String> collect = dimenData.stream()
				.map(data -> AdjustUtil.loadUpperDimenMd5LockKey(modelId, data)).collect(Collectors.toSet());
		for (String lockKey : collect) {
			boolean trylock = trylock(modelId, lockKey, putCheckResult, addLockKey);
			if (trylock) {
				dimenData.clear();
				return true;
			}
		}
		return false;

	}

	/**
	 * Example: 1234567.50 with unit "4" and rescaling gives 123.45675 and the pattern
	 * "#,###.#####"; without rescaling it gives "1,234,567.5". The pattern carries exactly as many
	 * decimals as the stripped value, so nothing is rounded. A non-numeric unit throws
	 * NumberFormatException, and a negative one makes pow throw.
	 */
	public static String transBigDecimalToStr(BigDecimal number, String unit, boolean needRecalc) {
		BigDecimal divide = number;
		if (needRecalc) {
			// Dividing by a power of ten always terminates, so this exact divide cannot fail on a
			// non-terminating result.
			divide = number.divide(BigDecimal.TEN.pow(Integer.parseInt(unit)));
		}
		StringBuilder format = new StringBuilder(DECIMAL_FORMAT_STR);
		String plainString = divide.stripTrailingZeros().toPlainString();
		int indexOf = plainString.indexOf(".");
		if (indexOf > -1) {
			int len = plainString.length() - 1 - indexOf;
			for (int i = 0; i < len; i++) {
				if (i == 0) {
					format.append(".");
				}
				format.append("#");
			}
		}
		DecimalFormat decimalFormat = new DecimalFormat(format.toString());
		return decimalFormat.format(divide);
	}

	public static String getMetricDataType(Long modelId, String number) {
		// A null or zero model id, or a metric number that does not resolve, returns an empty
		// string instead of throwing.
		if (modelId == null || modelId == 0) {
			return "";
		}
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		Member member = orCreate.getMember(SysDimensionEnum.Metric.getNumber(), number);
		if (member != null)
			return member.getDatatype();
		return "";
	}
}
