/*
 * Shows which business rule produces a report cell's value, and lets the user follow the rule's
 * inputs back through further rules. On new data the cell's dimension-to-member map is matched to
 * the first rule whose left side covers it. The resulting display object has its metric values
 * formatted and is then rendered as several parts: rule number and name labels, a clickable path
 * of rules, a formula panel of member and operator pieces, and an entry row naming the selected
 * member's dimension members. Clicking a traceable right-side value repeats the lookup for that
 * member's coordinates and links the new rule to the shown one, forming a backward chain. The page
 * cache keys "ReportShowBizRuleBo" (chain end) and "CurrentReportShowBizRuleBo" (shown rule) hold
 * that state as JSON, and dynamically created labels get click listeners in onGetControl.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.utils.rule.FunctionServiceHelper;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 业务规则公式展示插件
 *
 */
public class ReportShowBizRulePlugin2 extends AbstractFormPlugin {
	private static final Log log = LogFactory.getLog(ReportShowBizRulePlugin2.class);
	// 规则编号 Tab
	private static final String rulenumbertap = "rulenumbertap";
	// 规则名称 Tab
	private static final String rulenametap = "rulenametap";
	// 关闭按钮
	private static final String btn_closeruleshow = "btn_closeruleshow";
	// 路径规则名称前缀
	private static final String showpath_pre = "showpath-name";
	// 展示规则成员实体
	private static final String bizrulemembshowentity = "bizrulemembshowentity";
	/**
	 * Prefix of the entry columns bizruledim1 to bizruledim20; column i+1 shows the member of the
	 * dataset's i-th dimension.
	 */
	private static final String entity_col_pre = "bizruledim";
	// 业务规则展示路径面板
	private static final String bizshowpathpanel = "bizshowpathpanel";
	// 公式展示面板
	private static final String formulashowpanel = "formulashowpanel";
	// 规则公式展示成员 唯一标从前缀
	private static final String fromultMemb_pre = "formult`";
	/**
	 * Loaded lazily by getMetricCellStyleInfoList from the "metricCellStyleInfo" form parameter
	 * and then reused for every later lookup.
	 */
	public List<MetricCellStyleInfo> metricCellStyleInfoList;

	@Override
	public void registerListener(EventObject e) {
		// Only controls that exist in the form layout are registered here; path and formula labels
		// built at run time get their listener in onGetControl instead.
		this.addItemClickListeners("toolbarap");
		this.addClickListeners(rulenumbertap,
				btn_closeruleshow,
				"relation_graph",
				"relation_data_tracking");
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The map holds the clicked report cell's dimension number to member number pairs; it is
		// passed with an empty member key and isFromReport true, so any earlier chain in the cache
		// is replaced.
		Map<String, String> allDimNums = (Map<String, String>) this.getView().getFormShowParameter()
				.getCustomParam("allDimNum");

		this.viewComputeProcess4BizRuleMem("", allDimNums, this.getModelId(), true);
	}

	/**
	 * 模型id
	 *
	 * @return
	 */
	@Override
	public Long getModelId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
	}

	/**
	 * 数据集id
	 *
	 * @return
	 */
	public Long getDataSetId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("dataSetId");
	}

	/**
	 * 报表模板id
	 *
	 * @return
	 */
	public Long getTemplateId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("templateId");
	}

	public Long getAnalysisCanvasId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("analysisCanvasId");
	}

	private Long getAnalysisBoxId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("analysisBoxId");
	}

	/**
	 * Returns a context only when both the canvas id and the box id were passed; otherwise null,
	 * which callers treat as "not opened from an analysis".
	 */
	public AnalysisContext getAnalysisContext() {
		Long canvasId = this.getAnalysisCanvasId();
		Long boxId = this.getAnalysisBoxId();
		if (canvasId != null && boxId != null) {
			return new AnalysisContext(canvasId, boxId);
		}
		return null;
	}

	@Override
	public void click(EventObject evt) {

		Control source = (Control) evt.getSource();
		String controlKey = source.getKey();

		// Keys with this prefix come from createRuleMembPanel as "<memberKey>-names" or
		// "<memberKey>-val"; the member key is the text before the first hyphen, and only the
		// "names" label fills the entry while the value label starts a trace.
		if (controlKey.startsWith(fromultMemb_pre)) {
			if (controlKey.endsWith("names")) {
				String ruleMembKey = controlKey.substring(0, controlKey.indexOf("-"));
				this.showBizRuleMembInfo2Entity(ruleMembKey);
			} else {
				String ruleMembKey = controlKey.substring(0, controlKey.indexOf("-"));
				this.showBizRuleMembFormultInfo(ruleMembKey);
			}
		} else if (controlKey.equals(rulenumbertap)) {
			this.showBizRuleInfoForm();
		} else if (btn_closeruleshow.equals(controlKey)) {
			//关闭
			this.getView().close();
		} else if (controlKey.startsWith(showpath_pre)) {
			//获取规则编号
			String ruleNum = controlKey.substring(controlKey.indexOf("_") + 1);
			// Path label keys are "showpath-name_<number>"; the prefix has no underscore, so
			// everything after the first underscore is the rule number, even if it contains
			// underscores itself.
			this.showBizRuleInfoFromPath(ruleNum);
		} else if ("relation_graph".equals(controlKey)) {
			//单规则关系图
			ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
			// A null or zero id is treated as a rule with no stored record, so no graph is opened.
			if (reportShowBizRuleBo != null && reportShowBizRuleBo.getId() != null && reportShowBizRuleBo.getId() != 0) {
				//打开关系图
				RelationGraphService.openRelationGraphByRuleIdLong(this.getView(), reportShowBizRuleBo.getId());
			}
		} else if ("relation_data_tracking".equals(controlKey)) {
			//打开规则链关系图
			AnalysisContext analysisContext = this.getAnalysisContext();
			if (analysisContext != null) {
				// The analysis context is left in the page cache as JSON only when both ids exist;
				// the chain graph is then opened for the root of the shown rule's chain.
				this.getView().getPageCache().put("AnalysisContext", JSON.toJSONString(analysisContext));
			}
			RelationGraphService.openRelationGraphByReportShowBizRuleBo(this.getView(),
					getRootReportShowBizRuleBo(this.getCurrentReportShowBizRuleBoFromCache()),
					this.getModelId());
		}
	}

	/**
	 * 获取规则链条中的root bo (ReportShowBizRuleBo)
	 *
	 * @param reportShowBizRuleBo
	 * @return
	 */
	public static ReportShowBizRuleBo getRootReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
		// Follows the before links until a rule has none; for A<-B<-C, passing C returns A, and
		// null returns null.
		if (reportShowBizRuleBo != null && reportShowBizRuleBo.getBeforeReportShowBizRuleBo() != null) {
			return getRootReportShowBizRuleBo(reportShowBizRuleBo.getBeforeReportShowBizRuleBo());
		} else {
			return reportShowBizRuleBo;
		}
	}

	/**
	 * 显示业务规则成员信息2实体
	 *
	 * @param ruleMembKey
	 */
	public void showBizRuleMembInfo2Entity(String ruleMembKey) {

		ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();

		if (reportShowBizRuleBo == null) {
			return;
		}
		// Right members are searched first; the left member is checked only when no right member
		// key matches.
		List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
		for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
			if (ruleMembKey.equals(rightMember.getMemberKey())) {
				//刷新成员信息实体
				this.showBizRuleMembInfo2Entity(rightMember);
				return;
			}
		}
		// 如果不是右边的，就是左边的
		ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
		if (ruleMembKey.equals(leftMember.getMemberKey())) {
			this.showBizRuleMembInfo2Entity(leftMember);
		}
	}

	/**
	 * 显示规则信息展示从路径(递归缓存中规则对象)
	 *
	 * @param ruleNum
	 */
	public void showBizRuleInfoFromPath(String ruleNum) {
		// Searches backward from the cached chain end, so any rule shown in the path can be found
		// by its number.
		ReportShowBizRuleBo reportShowBizRuleBoFromCache = getReportShowBizRuleBoFromCache();
		ReportShowBizRuleBo reportShowBizRuleBo =
				getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache, ruleNum);
		if (reportShowBizRuleBo == null) {
			this.getView().showTipNotification(ResManager.loadKDString("获取该公式失败",
					"ReportShowBizRulePlugin_1", "epm-eb-formplugin"));
			return;
		}
		// The rule is shown and made current, but the chain end stays unchanged, so the later
		// rules keep their place in the path.
		this.showFlexPanelAp(reportShowBizRuleBo);
		//设置当前的 规则对象
		this.cacheCurrentReportShowBizRuleBo(reportShowBizRuleBo);
	}

	/**
	 * 获取 递归结构存储的 规则对象
	 *
	 * @param reportShowBizRuleBoFromCache
	 * @param ruleNum
	 * @return
	 */
	public static ReportShowBizRuleBo getBeforeReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBoFromCache,
	                                                               String ruleNum) {
		if (reportShowBizRuleBoFromCache == null) {
			return null;
		}
		// Rule numbers are compared ignoring case; when no rule in the chain matches, the
		// recursion reaches a null predecessor and returns null.
		if (reportShowBizRuleBoFromCache.getNumber().equalsIgnoreCase(ruleNum)) {
			return reportShowBizRuleBoFromCache;
		} else {
			return getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), ruleNum);
		}

	}

	/**
	 * 显示业务规则信息form
	 */
	public void showBizRuleInfoForm() {
		ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
		if (reportShowBizRuleBo == null) {
			return;
		}
		OpenRulePojo openRulePojo = new OpenRulePojo();
		// The rule opens read-only by its id, so nothing can be edited from this view.
		openRulePojo.setReadonlyBoolean(true);
		openRulePojo.singleRuleIdLong(reportShowBizRuleBo.getId());
		RuleUtils.openRule(this.getView(), openRulePojo);
	}

	/**
	 * 显示业务规则成员 公式明细(走规则取数逻辑)
	 *
	 * @param ruleMembKey
	 */
	public void showBizRuleMembFormultInfo(String ruleMembKey) {
		ReportShowBizRuleBo reportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();
		if (reportShowBizRuleBo == null) {
			return;
		}
		// Only right members can be traced; every right member whose key matches is handled, and
		// tracing is allowed only when the member is flagged as traceable.
		List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
		for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
			if (!ruleMembKey.equals(rightMember.getMemberKey())) {
				continue;
			}
			//是否可以继续追溯
			if (rightMember.isCanTraceBack()) {

				//拼成坐标，走计算过程找规则的过程
				this.viewComputeProcess4BizRuleMem(ruleMembKey, rightMember.getDimNumberToMemberNumber(), this.getModelId(), false);
			} else {
				//该成员不可继续追溯
				this.getView().showTipNotification(ResManager.loadKDString("该成员不可继续追溯",
						"ReportShowBizRulePlugin_3", "epm-eb-formplugin"));
			}
		}

	}


	/**
	 * 根据成员编码 维度 找到 该坐标 的业务规则 且 业务规则公式
	 *
	 * @param ruleMembKey
	 * @param cellDimNumberToMemberNumberPair
	 */
	public void viewComputeProcess4BizRuleMem(String ruleMembKey,
	                                          Map<String, String> cellDimNumberToMemberNumberPair,
	                                          long modelId,
	                                          boolean isFromReport) {
		// When no rule matches, the tip is shown on the parent page and sent to it; a form opened
		// from the report then closes itself, while a trace attempt leaves the current display in
		// place.
		ReportShowBizRuleBo targetBizObj = getBizRuleObjByDimMembs(cellDimNumberToMemberNumberPair, modelId);
		if (targetBizObj == null) {
			IFormView parentView = this.getView().getParentView();
			parentView.showTipNotification(ResManager.loadKDString("没有匹配上规则",
					"ReportShowBizRulePlugin_4", "epm-eb-formplugin"));
			//没有匹配的规则：在父页面提示，从报表打开时关闭自己
			this.getView().sendFormAction(parentView);
			if (isFromReport) {
				this.getView().close();
			}
			return;
		}
		//值格式处理
		handleValueFormat(targetBizObj);

		// From the report the new rule starts a fresh chain; when tracing, it is linked after the
		// current rule and kept as the chain end unless the same step is already in the cached
		// chain.
		if (isFromReport) {
			//从报表打开时重置缓存中的规则链起点
			this.cacheReportShowBizRuleBo(targetBizObj);
		} else {
			ReportShowBizRuleBo reportShowBizRuleBoFromCache = this.getReportShowBizRuleBoFromCache();
			ReportShowBizRuleBo currentReportShowBizRuleBo = this.getCurrentReportShowBizRuleBoFromCache();

			// 如果是再次点击 添加之前规则对象
			if (currentReportShowBizRuleBo != null) {
				// Records which right member of the previous rule led here; checkContains compares
				// this key to detect a step that was already taken.
				targetBizObj.setBeforeRightMemberKey(ruleMembKey);
				targetBizObj.setBeforeReportShowBizRuleBo(currentReportShowBizRuleBo);
			}
			// Example: the chain is A<-B<-C, the user jumps back to A through the path and then
			// traces the same member of A to B again; checkContains finds B, so C stays the chain
			// end and the path still reads A>B>C. If the step is new, the new rule becomes the
			// chain end and the rules after the current one drop out of the path.
			boolean contained = checkContains(
					reportShowBizRuleBoFromCache, currentReportShowBizRuleBo, targetBizObj);
			if (!contained) {
				this.cacheReportShowBizRuleBo(targetBizObj);
			}
		}

		//显示flexpanelap
		this.showFlexPanelAp(targetBizObj);
		//设置当前的 规则对象
		this.cacheCurrentReportShowBizRuleBo(targetBizObj);
	}


	/**
	 * 值格式处理
	 *
	 * @param targetBizObj
	 */
	public void handleValueFormat(ReportShowBizRuleBo targetBizObj) {
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

		ReportShowBizRuleMemberBo leftMember = targetBizObj.getLeftMember();
		List<ReportShowBizRuleMemberBo> rightMembers = targetBizObj.getRightMembers();
		// Copying into a new list lets the left member be added without changing the rule's own
		// right-member list.
		LinkedList<ReportShowBizRuleMemberBo> needHandleValueBo = Lists.newLinkedList(rightMembers);
		needHandleValueBo.add(leftMember);

		for (ReportShowBizRuleMemberBo memberBo : needHandleValueBo) {
			Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
			Set<String> metricNumbers = dimToMemMap.get(SysDimensionEnum.Metric.getNumber());
			if (CollectionUtils.isEmpty(metricNumbers)) {
				continue;
			}
			// Only the first member of the metric dimension decides the data type and format;
			// members without a metric are left untouched.
			String metricNum = metricNumbers.iterator().next();
			Object olapValue = memberBo.getValue();
			memberBo.setOriginValueObject(olapValue);

			// Non-numeric values keep their raw value; numbers are scaled and formatted into a
			// string.
			if (olapValue instanceof Number) {
				//如果是币别，根据数据表的单位进行转化
				String dataUnit = this.getDataUnit();
				Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), metricNum);
				Object dataUnitValue = olapValue;
				// Currency values are divided by ten to the power of the data unit; for example
				// dataunit "4" turns 123456 into 12.3456, and a missing unit leaves the value as
				// it is.
				if (MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype()) && dataUnit != null) {
					BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
					dataUnitValue = ConvertUtils.toDecimal(dataUnitValue).divide(changebigdecimal);
				}
				//格式化

				MetricCellStyleInfo metricCellStyleInfo = this.getMetricCellStyleInfo(metricNum);
				if (metricCellStyleInfo == null) {
					metricCellStyleInfo = getDefaultMetricStyle(member);
				}
				if (metricCellStyleInfo != null) {
					String fm = metricCellStyleInfo.getFm();
					DecimalFormat decimalFormat = new DecimalFormat(fm);
					// Half-up rounding, so with "#,##0.00" the value 12.345 becomes "12.35" and
					// 1234567.891 becomes "1,234,567.89".
					decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
					dataUnitValue = decimalFormat.format(dataUnitValue);
				}
				memberBo.setValue(dataUnitValue);
			}
		}
	}

	public MetricCellStyleInfo getMetricCellStyleInfo(String metricNum) {
		if (metricNum == null) {
			return null;
		}
		List<MetricCellStyleInfo> metricCellStyleInfoList = this.getMetricCellStyleInfoList();
		if (metricCellStyleInfoList != null) {
			for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfoList) {
				// Returns the first style whose metric number equals the given one exactly.
				if (metricCellStyleInfo.getMetricNumber().equals(metricNum)) {
					return metricCellStyleInfo;
				}
			}
		}
		return null;
	}

	public List<MetricCellStyleInfo> getMetricCellStyleInfoList() {
		// When the parameter is missing, an empty list is stored, so later calls do not read the
		// parameter again and simply find no style.
		if (metricCellStyleInfoList == null) {
			String metricCellStyleInfo = (String) getCustomFormParam("metricCellStyleInfo");
			if (metricCellStyleInfo != null) {
				metricCellStyleInfoList = JsonUtils.readValue(metricCellStyleInfo, new TypeReference<List<MetricCellStyleInfo>>() {
				});
			} else {
				metricCellStyleInfoList = new ArrayList<>(1);
			}
		}
		return metricCellStyleInfoList;
	}

	/**
	 * 默认格式
	 *
	 * @param member
	 * @return
	 */
	public MetricCellStyleInfo getDefaultMetricStyle(Member member) {
		//默认格式化字符串
		String datatype = member.getDatatype();
		// Currency uses two decimals with grouping, non-monetary values use whole numbers, and
		// rate uses a percent pattern that multiplies by 100, so 0.1234 shows as "12.34%". Any
		// other data type gets null.
		if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)) {
			return new MetricCellStyleInfo(member.getNumber(), 1, "#,##0.00");
		} else if (MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
			return new MetricCellStyleInfo(member.getNumber(), 1, "#,##0");

		} else if (MetricDataTypeEnum.RATE.getIndex().equals(datatype)) {
			return new MetricCellStyleInfo(member.getNumber(), 1, "#,##0.00%");
		}
		return null;
	}


	/**
	 * 递归检查缓存中是否含有
	 *
	 * @param reportShowBizRuleBoFromCache
	 * @param nextReportShowBizRuleBo
	 */
	public static boolean checkContains(ReportShowBizRuleBo reportShowBizRuleBoFromCache,
	                                    ReportShowBizRuleBo currentReportShowBizRuleBo,
	                                    ReportShowBizRuleBo nextReportShowBizRuleBo) {
		// The walk stops at a rule without a predecessor, so the first rule of the chain never
		// counts as a match and any null argument gives false.
		if (reportShowBizRuleBoFromCache == null
				|| currentReportShowBizRuleBo == null
				|| nextReportShowBizRuleBo == null
				|| reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo() == null) {
			return false;
		}
		// A match needs the same rule id, the same originating right-member key and a predecessor
		// with the same id as the currently shown rule.
		if (reportShowBizRuleBoFromCache.getId().equals(nextReportShowBizRuleBo.getId())
				&& reportShowBizRuleBoFromCache.getBeforeRightMemberKey().equals(nextReportShowBizRuleBo.getBeforeRightMemberKey())
				&& reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo().getId().equals(currentReportShowBizRuleBo.getId())) {
			return true;
		} else {
			return checkContains(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, nextReportShowBizRuleBo);
		}
	}

	/**
	 * 获取当前规则对象缓存
	 *
	 * @return
	 */
	public ReportShowBizRuleBo getCurrentReportShowBizRuleBoFromCache() {

		// Every call builds a new object from JSON, so changes to the returned object are kept
		// only by caching it again; with no current entry the chain end is used.
		String reportShowBizRuleBo = this.getPageCache().get("CurrentReportShowBizRuleBo");
		if (StringUtils.isNotEmpty(reportShowBizRuleBo)) {
			return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
		} else {
			return this.getReportShowBizRuleBoFromCache();
		}
	}

	/**
	 * 设置当前的业务规则对象缓存
	 *
	 * @param reportShowBizRuleBo
	 */
	public void cacheCurrentReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
		this.getPageCache().put("CurrentReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
	}

	/**
	 * 获取当前递归链中 第一个规则对象缓存
	 *
	 * @return
	 */
	public ReportShowBizRuleBo getReportShowBizRuleBoFromCache() {
		// Holds the last rule of the chain; earlier rules are reached through the before links
		// serialized inside it.
		String reportShowBizRuleBo = this.getPageCache().get("ReportShowBizRuleBo");
		if (StringUtils.isNotEmpty(reportShowBizRuleBo)) {
			return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
		}
		return null;
	}

	/**
	 * 设置当前递归 第一个规则对象缓存
	 *
	 * @param reportShowBizRuleBo
	 */
	public void cacheReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
		this.getPageCache().put("ReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
	}

	/**
	 * 根据维度和成员，取第一个与该坐标相关的业务规则
	 *
	 * @param cellDimNumberToMemberNumberPair
	 * @return
	 */
	public ReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, String> cellDimNumberToMemberNumberPair,
	                                                   long modelIdLong) {

		//过滤无效的单元格成员，为 _ 的，一般为不存在的事项
		if (cellDimNumberToMemberNumberPair.get(SysDimensionEnum.BudgetPeriod.getNumber()).equals("_")) {
			return null;
		}


		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

		// Rules are listed for the business model that the form's dataset belongs to, not for the
		// whole model.
		Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(this.getDataSetId());

		List<RuleDto> ruleDtos = RuleService.getInstance().listRuleFromCache2(busModelByDataSet);

		// 判定cell是否是叶子节点
		boolean cellIsLeaf = ShowBizRuleUtils.leafBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper, busModelByDataSet);
		// 虚拟成员判定
		boolean containsVirtualMember = ShowBizRuleUtils.containVirtualMemberBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper);


		// The first rule in list order whose left side relates to the cell is used, and no later
		// rule is tried after that.
		for (RuleDto ruleDto : ruleDtos) {
			Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
			boolean hasRelationBoolean = ShowBizRuleUtils.hasRelationBoolean(cellDimNumberToMemberNumberPair, leftMembers, cellIsLeaf, ruleDto.getLeafFeature());
			if (hasRelationBoolean) {
				// A cell with a virtual member matched by a rule restricted to leaf cells yields
				// no rule at all instead of falling through to later rules.
				if (containsVirtualMember && ruleDto.getLeafFeature() == LeafFeature.LEAF) {
					return null;
				} else {
					return getBizRuleObjByDimMembs(modelIdLong, cellDimNumberToMemberNumberPair, ruleDto, getAnalysisContext());
				}
			}
		}

		return null;
	}

	/**
	 * 根据规则创建规则展示对象
	 *
	 * @param modelIdLong
	 * @param cellDimNumberToMemberNumberPair
	 * @param ruleDto
	 * @return
	 */
	public ReportShowBizRuleBo getBizRuleObjByDimMembs(long modelIdLong,
	                                                   Map<String, String> cellDimNumberToMemberNumberPair,
	                                                   RuleDto ruleDto,
	                                                   AnalysisContext analyContext) {

		// The template id and the analysis context are passed along so that member values are read
		// in the same context as the report.
		ReportShowBizRuleBo reportShowBizRuleBo = ShowBizRuleUtils
				.createReportShowBizRuleBo(modelIdLong, getTemplateId(),
						cellDimNumberToMemberNumberPair, ruleDto, analyContext);

		return reportShowBizRuleBo;
	}

	/**
	 * 显示flex panel ap
	 *
	 * @param reportShowBizRuleBo
	 */
	public void showFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
		// 业务规则编号
		Label label = (Label) this.getControl(rulenumbertap);
		// Display order: number and name labels, then the path, then the formula panel, and
		// finally the entry row filled from the left member.
		label.setText(reportShowBizRuleBo.getNumber());

		//业务规则名称
		label = (Label) this.getControl(rulenametap);
		label.setText(reportShowBizRuleBo.getName());

		//业务规则展示路径
		this.showBizRowShowPath(reportShowBizRuleBo);

		//主流程图展示
		showMainFlexPanelAp(reportShowBizRuleBo);

		//获取左侧的成员信息
		this.showBizRuleMembInfo2Entity(reportShowBizRuleBo.getLeftMember());

	}

	/**
	 * 显示业务规则成员信息
	 *
	 * @param reportShowBizRuleMemberBo
	 */
	public void showBizRuleMembInfo2Entity(ReportShowBizRuleMemberBo reportShowBizRuleMemberBo) {
		if (reportShowBizRuleMemberBo == null) {
			return;
		}
		Long dataSetId = reportShowBizRuleMemberBo.getDataSetId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext
				.getOrCreate(this.getModelId());
		// The dimensions come from the member's own dataset, so a traced member from another
		// dataset can relabel the columns.
		String[] dimensionNums = modelCacheHelper.getDimensionNums(dataSetId);

		Map<String, String> dimNumberToMemberNumber = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();

		// Writes into the first entry row, which is rebuilt for each member shown rather than
		// appended to.
		DynamicObject row = this.getModel().getEntryRowEntity(ReportShowBizRulePlugin2.bizrulemembshowentity, 0);
		for (int i = 0; i < dimensionNums.length; i++) {
			String dimensionNum = dimensionNums[i];
			String colKey = ReportShowBizRulePlugin2.entity_col_pre + (i + 1);
			// A member found in the model cache shows as "number(name)", for example "1001(Cash)";
			// an unknown member shows "-".
			String memberNumber = dimNumberToMemberNumber.get(dimensionNum);
			Member member = modelCacheHelper.getMember(dimensionNum, memberNumber);
			if (member != null) {
				row.set(colKey, member.getNumber() + "(" + member.getName() + ")");
			} else {
				row.set(colKey, "-");
			}

			// Each used column is captioned with its dimension's name and made visible, since an
			// earlier member may have hidden it.
			TextEdit textEdit = (TextEdit) this.getControl(colKey);
			textEdit.setCaption(new LocaleString(
					modelCacheHelper
							.getDimension(dimensionNum)
							.getName()));
			textEdit.setVisible(null, true);
		}

		//动态设置触发字段显示
		if (dimensionNums.length < 20) {
			List<String> colKeys4hide = new ArrayList<>(16);
			for (int i = dimensionNums.length + 1; i <= 20; i++) {
				colKeys4hide.add(ReportShowBizRulePlugin2.entity_col_pre + i);
			}
			this.getView().setVisible(false, colKeys4hide.toArray(new String[0]));
		}
		this.getView().updateView(ReportShowBizRulePlugin2.bizrulemembshowentity);
	}

	/**
	 * 显示业务规则展示路径
	 */
	public void showBizRowShowPath(ReportShowBizRuleBo reportShowBizRuleBo) {
		// The path panel's metadata is rebuilt on every display and replaces the old panel.
		FlexPanelAp pathAp = new FlexPanelAp();
		pathAp.setKey(ReportShowBizRulePlugin2.bizshowpathpanel);
		ReportShowBizRuleBo reportShowBizRuleBoFromCache = getReportShowBizRuleBoFromCache();

		List<LabelAp> labelAps = new ArrayList<>(10);
		// Labels are collected from the chain end backward and then reversed, so the first rule of
		// the chain is shown first.
		addLabelAp(reportShowBizRuleBoFromCache, reportShowBizRuleBo, labelAps);
		Collections.reverse(labelAps);

		// 修改最后一个label
		if (labelAps.size() > 0) {
			LabelAp labelAp = labelAps.get(labelAps.size() - 1);
			LocaleString name = labelAp.getName();
			String localeValue = name.getLocaleValue();
			name.setLocaleValue(localeValue.substring(0, localeValue.length() - 1));
			labelAp.setName(name);
		}

		pathAp.getItems().addAll(labelAps);
		this.getView().updateControlMetadata(pathAp.getKey(), pathAp.createControl());
	}

	/**
	 * 递归获取
	 *
	 * @param reportShowBizRuleBo
	 * @param labelApList
	 */
	public void addLabelAp(ReportShowBizRuleBo reportShowBizRuleBo,
	                       ReportShowBizRuleBo currentReportShowBizRuleBo,
	                       List<LabelAp> labelApList) {
		if (reportShowBizRuleBo != null) {
			LabelAp labelAp = createLabelAp(reportShowBizRuleBo,
					!reportShowBizRuleBo.getId().equals(currentReportShowBizRuleBo.getId()));
			labelApList.add(labelAp);
			addLabelAp(reportShowBizRuleBo.getBeforeReportShowBizRuleBo(),
					currentReportShowBizRuleBo, labelApList);
		}
	}

	/**
	 * 生成一个Label
	 *
	 * @return
	 */
	public static LabelAp createLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, boolean canClick) {
		LabelAp labelAp = new LabelAp();
		// This key format is parsed back in click and also given a listener in onGetControl
		// through the prefix.
		labelAp.setKey(ReportShowBizRulePlugin2.showpath_pre + "_" + reportShowBizRuleBo.getNumber());
		labelAp.setClickable(canClick);
		if (canClick) {
			labelAp.setForeColor("#007fff");
		} else {
			labelAp.setForeColor("black");
		}

		labelAp.setName(new LocaleString(reportShowBizRuleBo.getNumber() + ">"));

		return labelAp;
	}

	/**
	 * 显示主公式面板
	 *
	 * @param reportShowBizRuleBo
	 */
	public void showMainFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {

		//获取公式 面板
		List<ExprPanel> exprPanels = getExprPanels(reportShowBizRuleBo);

		FlexPanelAp ap = new FlexPanelAp();
		ap.setKey(ReportShowBizRulePlugin2.formulashowpanel);

		for (ExprPanel exprPanel : exprPanels) {

			// Member pieces become name-and-value panels; every other piece (operators, constants
			// and the like) becomes a single text label.
			if (exprPanel.getType() == ExprPanelTypeEnum.Member) {
				ap.getItems().add(createRuleMembPanel(exprPanel.getKey(),
						exprPanel.getShowString(), exprPanel.getValue(), exprPanel.isCanClick()));
			} else {
				ap.getItems().add(createFormulaPartPanel(exprPanel.getKey(), exprPanel.getShowString()));
			}
		}
		this.getView().updateControlMetadata(ap.getKey(), ap.createControl());

	}


	/**
	 * 获取公式展示面板
	 *
	 * @param reportShowBizRuleBo
	 * @return
	 */
	public List<ExprPanel> getExprPanels(ReportShowBizRuleBo reportShowBizRuleBo) {
		//公式函数字符串
		Parse2RPN parse2RPN = new Parse2RPN(reportShowBizRuleBo.getFormulaString());
		// The formula string is parsed into an expression tree, which toPanel then turns into
		// display pieces using the members and functions placed in the environment.
		parse2RPN.parse();

		IExpress expr = parse2RPN.getExpr();

		PanelEnvironment env = new PanelEnvironment();
		env.setModelCache(this.getIModelCacheHelper());
		env.setRuleKey(reportShowBizRuleBo.getNumber());

		//成员放入环境
		ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
		List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();

		// Right member keys must be unique for toMap; the left member is added afterwards and
		// replaces a right member that has the same key.
		Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = rightMembers.stream()
				.collect(Collectors.toMap(ReportShowBizRuleMemberBo::getMemberKey, v -> v));
		ruleMemberMap.put(leftMember.getMemberKey(), leftMember);

		env.setRuleMemberMap(ruleMemberMap);

		// 函数放入环境
		List<RuleFunction> function = reportShowBizRuleBo.getFunction();
		Map<String, RuleFunction> functionMap = function.stream()
				.collect(Collectors.toMap(IRuleFunction::getFunctionKey, v -> v));
		// A separate copy is filled with nested functions so that the map being iterated is not
		// changed during the loop.
		Map<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);

		//将子查询函数也放入环境中

		for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
			RuleFunction value = entry.getValue();
			putInChildFun(newFunctionMap, value);
		}
		env.setFunctionMap(newFunctionMap);

		return expr.toPanel(env);
	}

	/**
	 * 将子函数放入map中
	 *
	 * @param newFunctionMap map
	 * @param ruleFunction   此时的函数
	 */
	public void putInChildFun(Map<String, RuleFunction> newFunctionMap, RuleFunction ruleFunction) {
		Map<String, Object> allValues = ruleFunction.getAllValues();
		// A function flagged with "childIsFun" carries nested function JSON in "dimmember" and/or
		// "dimmemberrange"; each is parsed, added under its own key and searched again for deeper
		// nesting.
		if (allValues.containsKey("childIsFun")) {
			String funStr = (String) allValues.get("dimmember");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) {
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				newFunctionMap.put(childFun.getFunctionKey(), childFun);
				putInChildFun(newFunctionMap, childFun);
			}
			String rangeFunStr = (String) allValues.get("dimmemberrange");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(rangeFunStr)) {
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(rangeFunStr);
				newFunctionMap.put(childFun.getFunctionKey(), childFun);
				putInChildFun(newFunctionMap, childFun);
			}
		}
	}

	/**
	 * 规则成员面板生成
	 *
	 * @param ruleMembKey
	 * @param ruleMembShowName
	 * @return
	 */
	public static FlexPanelAp createRuleMembPanel(String ruleMembKey,
	                                              String ruleMembShowName,
	                                              String val,
	                                              boolean canClick) {
		FlexPanelAp membAp = new FlexPanelAp();
		membAp.setKey(ruleMembKey);

		LabelAp labelAp = new LabelAp();
		// The name label is always clickable so its dimension members can be shown; the value
		// label is clickable only when the piece is marked as traceable.
		labelAp.setClickable(true);
		labelAp.setFontSize(14);
		labelAp.setForeColor("#007fff");
		labelAp.setKey(ruleMembKey + "-names");
		labelAp.setName(new LocaleString(ruleMembShowName));

		LabelAp valueLabelAp = new LabelAp();
		if (canClick) {
			valueLabelAp.setClickable(true);
			valueLabelAp.setForeColor("#007fff");
		}
		valueLabelAp.setFontSize(14);
		valueLabelAp.setKey(ruleMembKey + "-val");
		// A non-function member with no value shows "0"; function keys keep their null value.
		if (!FunctionServiceHelper.isFunctionKey(ruleMembKey) && val == null) {
			val = "0";
		}
		valueLabelAp.setName(new LocaleString(val));
		membAp.getItems().add(labelAp);
		membAp.getItems().add(valueLabelAp);

		// Column direction stacks the name above the value, centred, with the same padded style as
		// the formula parts.
		membAp.setDirection("column");
		membAp.setWrap(false);
		membAp.setShrink(1);
		membAp.setGrow(0);
		membAp.setAlignItems("center");
		membAp.setStyle(getColFlexStyle());

		return membAp;
	}

	/**
	 * 生成一个公式展示面板
	 *
	 * @return
	 */
	public static FlexPanelAp createFormulaPartPanel(String key, String name) {
		FlexPanelAp strAp = new FlexPanelAp();
		strAp.setKey(key);

		LabelAp labelAp = new LabelAp();
		// The label reuses the panel's key, so these pieces only take part in click handling if
		// the key happens to start with a handled prefix.
		labelAp.setKey(key);
		labelAp.setFontSize(14);

		labelAp.setName(new LocaleString(name));

		strAp.getItems().add(labelAp);

		strAp.setDirection("column");
		strAp.setWrap(false);
		strAp.setShrink(1);
		strAp.setGrow(0);
		strAp.setAlignItems("center");
		strAp.setStyle(getColFlexStyle());

		return strAp;
	}

	/**
	 * 获取flex样式
	 *
	 * @return
	 */
	public static Style getColFlexStyle() {
		// A default border with 5px padding on every side keeps neighbouring formula pieces apart.
		Style style = new Style();
		Border border = new Border();

		Padding padding = new Padding();
		padding.setTop("5px");
		padding.setLeft("5px");
		padding.setRight("5px");
		padding.setBottom("5px");
		style.setBorder(border);
		style.setPadding(padding);
		return style;
	}


	/**
	 * 获取数据单位
	 *
	 * @return
	 */
	public String getDataUnit() {
		// Holds the power of ten used to scale currency values; handleValueFormat parses it as an
		// integer.
		return (String) this.getCustomFormParam("dataunit");
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String controlKey = e.getKey();
		// Controls built at run time are not known to the form, so any key with the member or path
		// prefix gets a Label bound to this plugin as click listener, routing its clicks to
		// click().
		if (controlKey.startsWith(ReportShowBizRulePlugin2.fromultMemb_pre) || controlKey.startsWith(ReportShowBizRulePlugin2.showpath_pre)) {
			Label control = new Label();
			control.addClickListener(this);
			control.setView(this.getView());
			control.setModel(this.getModel());
			control.setKey(controlKey);
			e.setControl(control);
		}
	}
}
