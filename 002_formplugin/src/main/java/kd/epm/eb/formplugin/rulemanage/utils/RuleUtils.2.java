package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleUtils {

	/**
	 * 根据错误规则构建提示信息，按规则编码末段的数字排序
	 * @param ruleErrorPojoMap
	 * @return 提示信息列表，无错误时为 null
	 */
	public static List<String> getTipNotificationStringList(Map<String, RuleErrorPojo> ruleErrorPojoMap) {
		// Returns null, not an empty list, when there are no errors. checkExist treats null as
		// "nothing to show".
		if(MapUtils.isEmpty(ruleErrorPojoMap)) {
			return null;
		}

		List<RuleErrorPojo> ruleErrorPojoArrayList = new ArrayList<>(ruleErrorPojoMap.values());
		int ruleErrorPojoArrayListSizeInt = ruleErrorPojoArrayList.size();
		// Sorts by the numeric last segment of the rule number after the last ":". For example,
		// "A:B:007" becomes "007", then "7", and sorts as 7.
		ruleErrorPojoArrayList = ruleErrorPojoArrayList.stream()
				.sorted(Comparator.comparing(ruleErrorPojo1 -> {
					String ruleNumberString = ruleErrorPojo1.getRuleNumberString();
					if(StringUtils.isBlank(ruleNumberString)) {
						// Rules without a usable number get the error count as their key. They
						// sort after low-numbered rules, but rules numbered above that count still
						// sort after them.
						return ruleErrorPojoArrayListSizeInt;
					}

					String[] itemNumberStringArray = ruleNumberString.split(":");
					if(ArrayUtils.isEmpty(itemNumberStringArray)) {
						return ruleErrorPojoArrayListSizeInt;
					}
					ruleNumberString = itemNumberStringArray[itemNumberStringArray.length - 1];
					// Leading zeros are stripped before parsing because createInteger would read a
					// leading 0 as octal ("010" would give 8). An all-zero segment becomes "" and
					// takes the fallback key.
					ruleNumberString = ruleNumberString.replaceAll("^(0+)","");
					if(!NumberUtils.isCreatable(ruleNumberString)) {
						return ruleErrorPojoArrayListSizeInt;
					}
					return NumberUtils.createInteger(ruleNumberString);

				}))
				.collect(Collectors.toList());



		// The first four lines are fixed header text, so the list is never empty once any error
		// exists.
		List<String> tipNotificationStringList = new ArrayList<>(16);
		tipNotificationStringList.add(ResManager.loadKDString("下列业务规则有问题，数据修复方案","RuleManageQueryOp_1","epm-eb-formplugin",new Object[0]));
		tipNotificationStringList.add(ResManager.loadKDString("如果不需要对应的规则,在规则列表中删除对应的规则即可","RuleManageQueryOp_3","epm-eb-formplugin",new Object[0]));
		tipNotificationStringList.add(ResManager.loadKDString("如果仍需要对应的规则,则请先创建以下维度或维度成员","RuleManageQueryOp_2","epm-eb-formplugin",new Object[0]));
		// 允许 业务规则 只读方式打开
		tipNotificationStringList.add(ResManager.loadKDString("注：允许下列业务规则以只读方式打开以便截图保存","RuleManageQueryOp_8","epm-eb-formplugin",new Object[0]));

		// The count was taken before sorting, but sorting keeps every element, so it still equals
		// the list size.
		for(int i = 0; i < ruleErrorPojoArrayListSizeInt; i++){
			RuleErrorPojo ruleErrorPojo = ruleErrorPojoArrayList.get(i);

			List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
			List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();

			// Rule numbering in the message is 1-based and follows the sorted order, not the map
			// order.
			int numberInt = i + 1;
			tipNotificationStringList.add(ResManager.loadResFormat("%1.业务规则:%2","RuleManageQueryOp_4","epm-eb-formplugin",numberInt,ruleErrorPojo.getRuleNumberString()));

			if(StringUtils.isNotBlank(ruleErrorPojo.getBizctrlrangeNameString())) {
				tipNotificationStringList.add(ruleErrorPojo.getBizctrlrangeNameString());
			}

			if(CollectionUtils.isNotEmpty(dimensionPojoList)) {
				// Collecting to a set removes duplicate dimension numbers but gives no fixed join
				// order.
				String dimensionString = String.join(
						",",
						dimensionPojoList
								.stream()
								.map(DimensionPojo::getDimensionNumberString)
								.collect(
										Collectors.toSet()));

				tipNotificationStringList.add(ResManager.loadResFormat("维度不存在:%1","RuleManageQueryOp_6","epm-eb-formplugin",dimensionString));
			}
			if(CollectionUtils.isNotEmpty(memberPojoList)) {
				// Each entry reads "dimension->member". Duplicates are merged and the order is not
				// fixed.
				String memberString = String.join(
						",",
						memberPojoList.stream()
						.map(
							item -> item.getDimensionPojo().getDimensionNumberString() + "->" + item.getMemberNumberString()
						)
						.collect(
						    Collectors.toSet())
				);

				tipNotificationStringList.add(ResManager.loadResFormat("维度成员不存在:%1","RuleManageQueryOp_7","epm-eb-formplugin",memberString
				));
			}

		}

		return tipNotificationStringList;
	}

	/**
	 * 校验规则是否满足要求，并做通知
	 * @param modelIdLong
	 * @param formView
	 */
	public static void checkExist(Long modelIdLong, IFormView formView) {
		// 根据模型id 获取 业务规则 集合
		Map<String, EbBizruleset> ebBizrulesetMap = OrmBuilder
				.clazz(EbBizruleset.class)
				.field(
						"fid",
						"fperiodoffset",
						"fusescope",
						"fnumber",
						"fbizctrlrangeid",
						"fmodel"
					)
				.whereAppend("fmodel", "= ?", "and", "fruletype<> '1'")

				.paramNumber(modelIdLong)
				.toStringRowMap("fid");

		// The subquery repeats the model and fruletype filter of the rule query above, so the
		// formula rows come only from rules present in ebBizrulesetMap.
		List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder
					.clazz(EbBizruleformulaacc.class)
					.field("fruleid",
							"fmemberkey",
							"fdimenstionjsonfix")
					.whereAppend("fruleid", "in", "(", "select", "fid", "from", "t_eb_bizruleset", "where", "fmodel", "= ?", "and", "fruletype", "<> '1')")
					.paramNumber(modelIdLong)
					.toRowList();

		//  错误维度成员map
		Map<String, RuleErrorPojo> ruleErrorPojoMap = RuleUtils.getRuleErrorPojoMap(ebBizrulesetMap, ebBizruleformulaaccList);

		//准备提示信息
		List<String> tipNotificationStringList = getTipNotificationStringList(ruleErrorPojoMap);


		//通知提示框
		if(CollectionUtils.isEmpty(tipNotificationStringList)
				|| formView == null){
			// With no errors, or with no view to show the alert in, nothing is shown. The check
			// itself still runs.
			return;
		}

		DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
		dynamicAlertPojo.setTitleString(ResManager.loadKDString("维度及维度成员检测结果","RuleManageQueryOp_9","epm-eb-formplugin",new Object[0]));
		dynamicAlertPojo.setMessageString(String.join("\n", tipNotificationStringList));
		dynamicAlertPojo.setOperationTypeString("know");
		DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
	}

	/**
	 * 打开 业务规则
	 * @param formView
	 * @param openRulePojo
	 */
	public static void openRule(IFormView formView, OpenRulePojo openRulePojo) {
		/*
		 * 数据集参数校验
		 */
		if(ObjUtils.notNullOrZero(openRulePojo.getBusinessModelIdLong())){
			List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance()
					.getDataSetIdByBizModelId(openRulePojo.getBusinessModelIdLong());

			if(CollectionUtils.isEmpty(dataSetIdLongList)){
				throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。","RuleManagePlugin2_114","epm-eb-formplugin",new Object[0]));
			}
		}

		/*
		 * 科目参数校验
		 */
		LambdaUtils.run(()->{

			// The account check is skipped when there is no model. It fails only when the Account
			// root exists and has no children.
			if(ObjUtils.nullOrZero(openRulePojo.getModelIdLong())) {
				return;
			}

			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRulePojo.getModelIdLong());
			Member accountMember = modelCacheHelper.getMember(
					SysDimensionEnum.Account.getNumber(),
					SysDimensionEnum.Account.getNumber());
			if(accountMember == null){
				return;
			}

			List<Member> accountChildrenMemberList = accountMember.getChildren();
			if(CollectionUtils.isEmpty(accountChildrenMemberList)){
				throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员","RuleManagePlugin2_116","epm-eb-formplugin",new Object[0]));
			}

		});

		/*
		 * 业务规则id参数校验
		 * 预览模式 和 新增模式 不需要 业务规则id
		 */
		if(!StringUtils.equalsAny(
				openRulePojo.getTypeString(),
				OpenRulePojoTypeEnum.NEW.name(),
				OpenRulePojoTypeEnum.PREVIEW.name())){
			/*
			 * 检查业务规则是否存在
			 * 防止 删除后的业务规则被打开
			 */
			if(CollectionUtils.isEmpty(openRulePojo.getRuleIdLongList())){
				throw new KDBizException(ResManager.loadKDString("请选择至少一条业务规则","BizRuleGroupListPlugin2_43","epm-eb-formplugin",new Object[0]));
			}
			// At most 50 rules may be opened in one call. This check runs only for modes other
			// than NEW and PREVIEW.
			if(openRulePojo.getRuleIdLongList().size() > 50){
				throw new KDBizException(ResManager.loadKDString("请不要一次选择超过50条规则","BizRuleGroupListPlugin2_46","epm-eb-formplugin",new Object[0]));
			}
			List<EbBizruleset> ebBizrulesetList = OrmBuilder
					.clazz(EbBizruleset.class)
					.field("fid",
							"fnumber",
							"frulebatch")
					.whereIn("fid", openRulePojo.getRuleIdLongList())
					.toRowList();
			// Rejects the request when two selected ids carry the same rule number.
			Set<String> moreThanOneRuleNumberStringSet = ebBizrulesetList.stream()
					.collect(Collectors.groupingBy(EbBizruleset::getNumberString))
					.entrySet().stream()
					.filter(item -> item.getValue().size() > 1)
					.map(Map.Entry::getKey)
					.collect(Collectors.toSet());
			if(CollectionUtils.isNotEmpty(moreThanOneRuleNumberStringSet)){
				throw new KDBizException(ResManager.loadResFormat("编码为%1的规则不止一个",
						"RuleManagePlugin3_35",
						"epm-eb-formplugin",
						StrUtils.join(
								",",
								moreThanOneRuleNumberStringSet)));
			}

			Set<Long> existRuleIdLongSet = ebBizrulesetList.stream()
					.map(EbBizruleset::getIdLong)
					.collect(Collectors.toSet());
			// Ids that were selected but not found are reported. For example, selecting [1,2,3]
			// when only {1,3} exist reports 2.
			Collection<Long> subtractCollection = CollectionUtils.subtract(openRulePojo.getRuleIdLongList(), existRuleIdLongSet);
			if(CollectionUtils.isNotEmpty(subtractCollection)) {
				throw new KDBizException(ResManager.loadResFormat("ID为%1的业务规则不存在",
						"RuleManagePlugin3_9",
						"epm-eb-formplugin",
						StrUtils.join(
								",",
								subtractCollection
						)));
			}

			// 不存在 ruleBatch 属性的 业务规则 不再检查
			LambdaUtils.run(()->{
				// Splits the rules into those with a non-zero rulebatch and those without. If none
				// are batch rules, the mode is left unchanged.
				Pair<List<EbBizruleset>, List<EbBizruleset>> matchedAndNotMatchedListPair =
						LambdaUtils.getMatchedAndNotMatchedListPair(
								ebBizrulesetList,
								item -> ObjUtils.notNullOrZero(item.getRulebatchLong()));
				List<EbBizruleset> ruleBatchEbBizrulesetList = matchedAndNotMatchedListPair.getLeft();
				if(CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)){
					return;
				}
				// Batch rules may not be opened together with ordinary rules. The message lists
				// only the batch rule numbers.
				if(CollectionUtils.isNotEmpty(matchedAndNotMatchedListPair.getRight())){
					String messageString = ruleBatchEbBizrulesetList.stream()
							.map(EbBizruleset::getNumberString)
							.collect(Collectors.joining(","));
					throw new KDBizException(ResManager.loadResFormat(
							"批量生成的规则请单独打开%1",
							"RuleManagePlugin3_43",
							"epm-eb-formplugin",
							messageString));
				}

				//批量生成的规则以批量方式打开
				openRulePojo.setTypeString(OpenRulePojoTypeEnum.RULE_BATCH.name());
			});
		}

		/*
		 * 打开业务规则
		 */
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "eb_rulemanage4");
		// The pojo travels to form eb_rulemanage4 as JSON under its class name. Later changes to
		// openRulePojo are not seen by the opened form.
		openParameter.put(OpenRulePojo.class.getName(), JsonUtils.getJsonString(openRulePojo));
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);

		IFormView parentView = formView.getParentView();
		// Falls back to an empty parent page id when the current view has no parent.
		showParameter.setParentPageId(parentView == null ? "":parentView.getPageId());
		// A fresh page id is generated so each call opens its own tab.
		showParameter.setPageId(StrUtils.getSimpleUuidIdString());
		// The form always opens in EDIT status, whatever the mode. The mode is carried in the pojo
		// and the caption.
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage );

		LambdaUtils.run(()-> {
			if(OpenRulePojoTypeEnum.PREVIEW.name().equals(openRulePojo.getTypeString())){
				showParameter.setCaption(ResManager.loadKDString("业务规则-预览","BizRuleGroupListPlugin2_51","epm-eb-formplugin",new Object[0]));
			} else if(OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())
					||OpenRulePojoTypeEnum.COPY.name().equals(openRulePojo.getTypeString())){
				showParameter.setCaption(ResManager.loadKDString("业务规则-新增","BizRuleGroupListPlugin2_2","epm-eb-formplugin",new Object[0]));
			} else if (OpenRulePojoTypeEnum.EDIT.name().equals(openRulePojo.getTypeString())) {
				showParameter.setCaption(ResManager.loadKDString("业务规则-编辑","BizRuleGroupListPlugin2_44","epm-eb-formplugin",new Object[0]));
			} else if (OpenRulePojoTypeEnum.RULE_BATCH.name().equals(openRulePojo.getTypeString())) {
				showParameter.setCaption(ResManager.loadKDString("业务规则-批量生成的规则","BizRuleGroupListPlugin2_50","epm-eb-formplugin",new Object[0]));
			} else {
				// Any mode not matched above, including null, gets the generic modify caption.
				showParameter.setCaption(ResManager.loadKDString("业务规则-修改","BizRuleGroupListPlugin2_42","epm-eb-formplugin",new Object[0]));
			}
		});

		// 增加 调用方 pageId
		showParameter.setCustomParam("parentpageid", formView.getPageId());

		formView.showForm(showParameter);
	}
}
