package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleSaveUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/*
 * This file is one section of a larger class and holds the code that turns rule audit rows
 * into rule dynamic objects, including their scopes, formulas and function lists.
 * The members below are declared elsewhere in the class and are used by this section:
 *
 *   public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo)
 *   public static Long getDatesetIdLong(Long modelIdLong, RuleManageRowPojo ruleManageRowPojo)
 *   public static void checkLeftRightAccountDimRange(List<FormulaMemberPojo> formulaMembs, List<FormulaCondition> conditions, IModelCacheHelper modelCacheHelper, RuleManageRowPojo ruleManageRowPojo)
 *   public static DynamicObject getRuleDynamicObj(DynamicObject ruleDynamicObject, Long idLong, Long modelId)
 *   public static String getFormulaShowString(List<FormulaPojo> formulaPojoList)
 */
public class RuleUtils {

	/**
	 * Builds one rule DynamicObject per editable row, reusing a stored rule when its ID already
	 * exists and creating one otherwise. Read-only rows are skipped, so the returned list can be
	 * shorter than the row list. Requires a non-empty row list, because the model ID is taken from
	 * the first row.
	 */
	public static List<DynamicObject> getRuleDynamicObjectList(RuleAuditPojo ruleAuditPojo){
		// 规则列表
		final List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
		// 规则ID列表
		final List<Long> ruleIdLongList = ruleManageRowPojoList.stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toList());
		// 存在的 业务规则DynamicObject map key:ID
		final Map<Long, DynamicObject> ruleDynamicObjectMap = LambdaUtils.get(() -> {
			final DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load(ruleIdLongList.toArray(), EntityMetadataCache.getDataEntityType("eb_bizruleset"));
			if (ArrayUtils.isEmpty(ruleDynamicObjectArray)) {
				return Collections.emptyMap();
			}
			// toMap throws on duplicate keys, but IDs returned from a single load are expected to
			// be distinct.
			return Arrays.stream(ruleDynamicObjectArray).collect(Collectors.toMap(ruleDynamicObject -> ruleDynamicObject.getLong("id"), ruleDynamicObject -> ruleDynamicObject));
		});
		// 待后续保存的业务规则DynamicObject 列表
		final List<DynamicObject> ruleDynamicObjectList = new ArrayList<>(16);
		// 待后续保存的业务规则函数模型 列表
		ruleAuditPojo.setFunctionList(new ArrayList<>(16));
		// 模型ID
		final RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
		// Every row is assumed to share the first row's model; the cache helper and period
		// variables below are loaded once for that model.
		final Long modelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getModelIdLongString());
		final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		// Period variables are read once for the whole model and searched in memory for each
		// formula item, instead of being queried per item.
		final List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype").whereEqual("fmodelid", modelIdLong).toRowList();
		final int sizeInt = ruleManageRowPojoList.size();
		for(int i = 0; i < sizeInt; i++){
			final RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			// 只读规则不处理
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				// A skipped row still uses up its index, so the order numbers of later rows keep
				// their position in the full list. For example, if row 0 is read-only, row 1 gets
				// order number 2.
				continue;
			}
			// 设置规则排序号
			ruleManageRowPojo.setOrderNumberInteger(i + 1);
			// 业务模型ID
			final Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
			
			
			// 规则ID
			final Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
			// 业务规则DynamicObject，已存在则沿用，否则新建
			DynamicObject ruleDynamicObject = ruleDynamicObjectMap.get(ruleIdLong);
			if (ruleDynamicObject == null) {
				ruleDynamicObject = RuleUtils.getRuleDynamicObj(ruleDynamicObject, ruleIdLong, modelIdLong);
			}
			// 收集业务规则DynamicObject
			ruleDynamicObjectList.add(ruleDynamicObject);
			// 规则编码
			ruleDynamicObject.set("number", ruleManageRowPojo.getNumberString());
			
			// 业务场景保存value
			ruleDynamicObject.set("bizctrlrange", businessModelIdLong);
			// Runs after the order number is set, so the error message can name the rule's
			// position. For example, a 51-character name in the third row reports 3.
			if(StringUtils.isBlank(ruleManageRowPojo.getNameString()) || ruleManageRowPojo.getNameString().length() > 50){
				throw new KDBizException(ResManager.loadResFormat("第%1规则的名称不可为空或大于50个字符","RuleErrorInfo_61","epm-eb-formplugin",ruleManageRowPojo.getOrderNumberInteger()));
			}
			// 规则名称
			ruleDynamicObject.set("name", ruleManageRowPojo.getNameString());
			// 规则说明
			ruleDynamicObject.set("description", ruleManageRowPojo.getNoteString());
			
			// 状态
			ruleDynamicObject.set("status", ruleManageRowPojo.getEnableBoolean());
			
			// 执行范围
			ruleDynamicObject.set("executerange", ruleManageRowPojo.getExecuterangeString());
			
			// 主维度
			final Dimension mainDimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
			// The main dimension number must resolve in the model cache; otherwise getId fails
			// here.
			ruleDynamicObject.set("maindimension", mainDimension.getId());
			// 数据集ID
			ruleDynamicObject.set("bizmodels", ObjUtils.getString(getDatesetIdLong(modelIdLong, ruleManageRowPojo)));
			
			// 规则批次
			ruleDynamicObject.set("rulebatch", ObjUtils.getLong(ruleManageRowPojo.getRuleBatchIdString()));
			
			// 规则范围列表
			final List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
			
			// 视图编码：视图ID
			final Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
			
			// 保存规则范围
			final List<FormulaCondition> formulaConditionList = new ArrayList<>(ruleRangePojoList.size());
			
			// A range with no members adds no condition at all, so usescope holds only the
			// dimensions that actually restrict the rule.
			ruleRangePojoList.forEach(ruleRangePojo -> {
				// 维度信息
				final Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
				final FormulaCondition formulaCondition = new FormulaCondition();
				formulaCondition.setDimension(dimension.getId());
				formulaCondition.setDimensionNumber(dimension.getNumber());
				formulaCondition.setDimShortNumber(dimension.getShortNumber());
				// 规则范围成员列表
				final List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
				if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
					final List<MemberCondition> memberConditionList = new ArrayList<>();
					ruleRangMemberPojoList.forEach(ruleRangMemberPojo -> {
						final MemberCondition memberCondition = new MemberCondition();
						if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
							// 属性，设置规则范围
							final RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
							
							memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
							memberCondition.setName(ruleRangMemberPojo.getNameString());
							memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
							// Property members get a long number of the form "<property
							// number>!<member number>", such as "P1!M1". They carry no view ID.
							memberCondition.setLongnumber(propRuleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
							memberCondition.setProp(true);
						} else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
							memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
							memberCondition.setName(ruleRangMemberPojo.getNameString());
							memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
							// Variables use their own number on both sides of the "!", such as
							// "V1!V1", and carry no view ID.
							memberCondition.setLongnumber(ruleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
						} else{
							// Ordinary members are resolved against the business model's view for
							// that dimension. A member missing from that view fails at the getId
							// call below.
							final Member member = modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewMap.get(ruleRangePojo.getNumberString()), ruleRangMemberPojo.getNumberString());
							memberCondition.setId(member.getId());
							memberCondition.setName(member.getName());
							memberCondition.setNumber(member.getNumber());
							memberCondition.setLongnumber(member.getLongNumber());
							// 视图ID
							memberCondition.setViewIdLong(ObjUtils.getLong(ruleRangMemberPojo.getViewIdString()));
						}
						// 范围
						memberCondition.setRange(ruleRangMemberPojo.getScopeString());
						memberConditionList.add(memberCondition);
					});
					formulaCondition.setMemberList(memberConditionList);
					formulaConditionList.add(formulaCondition);
				}
			});
			// 保存 规则范围
			ruleDynamicObject.set("usescope", JsonUtils.getJsonString(formulaConditionList));
			
			final List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// 规则表达式（用于保存数据库用的存储数据）
			final StringBuilder formulaStringBuilder = new StringBuilder();
			// 用于解析的公式表达式
			final StringBuilder formulaStringBuilderForParse = new StringBuilder();
			// 变量维度偏移
			final Map<String, Long> periodOffset = new HashMap<>(16);
			// 范围内维度成员
			final Map<String, FormulaMemberPojo> formulaMemberPojos = new LinkedHashMap<>(16);
			// 函数集合，key为函数的key值
			final Map<String, IRuleFunction> functionMap = new HashMap<>(16);
			// Builds two expressions side by side. The stored one refers to every member and
			// function by its key. The parse one expands new-style functions so they can be
			// checked.
			for(final FormulaPojo formulaPojo:ruleManageRowPojo.getFormulaPojoList()){
				// 公式项类型 【member、text、logic、function、other】
				final String typeString = formulaPojo.getTypeString();
				if("member".equals(typeString)){
					// 是成员的话
					// 生成公式项的id
					formulaPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
					formulaPojo.setKeyString(StrUtils.format("formult`{}", formulaPojo.getIdString()));
					final FormulaMemberPojo memberPojo = new FormulaMemberPojo();
					memberPojo.setMemberKey(formulaPojo.getKeyString());
					memberPojo.setMainDimMemberId(Convert.toLong(formulaPojo.getMainMemberIdString()));
					final List<DimMemberPojo> dimMemberPojoList = new ArrayList<>(16);
					memberPojo.setRefDimMembers(dimMemberPojoList);
					
					// The main-dimension member is added first, so it is always the first entry in
					// refDimMembers.
					LambdaUtils.run(()->{
						// 公式项对应的 维度
						final Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
						// 查找对应的成员
						final Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewMap.get(ruleManageRowPojo.getDimensionNumberString()), formulaPojo.getNumberString());
						if(member == null){
							// 主维度成员在范围内不存在，规则不应该往下走执行
							throw new KDBizException(ResManager.loadResFormat("%1规则中ID为‘%2’的维度成员不存在","RuleBatchModifyPlugin_4","epm-eb-formplugin",ruleManageRowPojo.getNumberString(),memberPojo.getMainDimMemberId()));
						}
						String dataModelNumber = null;
						// Only Account members record the number of their dataset; members of
						// other dimensions pass null.
						if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
							DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
							dataModelNumber = dynamicObject.getString("number");
						}
						dimMemberPojoList.add(new DimMemberPojo(
								member.getId(),
								member.getNumber(),
								member.getLongNumber(),
								member.getName(),
								ruleManageRowPojo.getDimensionNumberString(),
								dimension.getShortNumber(),
								dataModelNumber));
					});
					formulaMemberPojos.put(formulaPojo.getKeyString(), memberPojo);
					
					// 公式项的其他维度
					final List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
					if(CollectionUtils.isNotEmpty(notMainMemberList)){
						for(final FormulaMembPojo formulaMembPojo : notMainMemberList){
							// A budget-period variable is not resolved as a member. It only has
							// its member ID set to the variable's ID, and it adds nothing to
							// refDimMembers.
							if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber()) && formulaMembPojo.isVariable()) {
								// 说明是变量
								LambdaUtils.run(()->{
									// 查找对应的维度
									final Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									if (dimension == null){
										return;
									}
									// 查找变量维度对应的变量维度元数据
									final EbPeriodvariable ebPeriodvariable = (EbPeriodvariable)LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
									if (ebPeriodvariable == null){
										return;
									}
									formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
									// Year-group variables are not recorded as an offset; only the
									// other group types go into periodoffset, keyed by the formula
									// item key.
									if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())){
										return;
									}
									periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
								});
							} else {
								LambdaUtils.run(()->{
									// 查找对应的维度
									final Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									// A blank member number is reported before the member lookup,
									// so the message can name the item and the dimension.
									if(StringUtils.isBlank(formulaMembPojo.getNumberString())){
										throw new KDBizException(ResManager.loadResFormat("%1规则中公式项‘%2’成员范围‘%3’维度中维度成员不存在，请重新选择","RuleBatchModifyPlugin_5","epm-eb-formplugin",ruleManageRowPojo.getNumberString(),formulaPojo.getValueString(),dimension.getName()));
									}
									// 查找对应的成员
									final Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumberString());
									if(member == null){
										// 公式项成员范围中维度成员不存在，请重新选择
										throw new KDBizException(ResManager.loadResFormat("%1规则中公式项‘%2’成员范围‘%3’维度中编码为‘%4’的维度成员不存在，请重新选择","RuleBatchModifyPlugin_3","epm-eb-formplugin",ruleManageRowPojo.getNumberString(),formulaPojo.getValueString(),dimension.getName(),formulaMembPojo.getNumberString()));
									}
									String dataModelNumber = null;
									if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
										DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
										dataModelNumber = dynamicObject.getString("number");
									}
									dimMemberPojoList.add(new DimMemberPojo(
											member.getId(),
											member.getNumber(),
											member.getLongNumber(),
											member.getName(),
											formulaMembPojo.getDimNumber(),
											dimension.getShortNumber(),
											dataModelNumber));
									});
							}
						}
					}
					
					// 以公式项key作为成员引用
					formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
					// Members are written the same way in both expressions, as
					// "MBR:[formult`<id>]".
					formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
				}else if("text".equals(typeString)){
					// 公式项类型为'text'
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				}else if("logic".equals(typeString)){
					// 公式项类型为'logic'
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				}else if("function".equals(typeString)){
					// 将前端传入的数据转换为 业务规则函数模型就可
					final IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
					// Links the function to this rule, so the function list collected for saving
					// can be tied back to its rule.
					ruleFunction.setBizRuleId(ruleIdLong);
					functionMap.put(ruleFunction.getFunctionKey(), ruleFunction);
					// New-style functions are expanded only in the parse expression. The stored
					// expression keeps a key reference that is resolved through the function list.
					if (formulaPojo.isNewFun()) {
						formulaStringBuilderForParse.append(ruleFunction.genNewFunParseStr());
					} else {
						formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
					}
					formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));

					
				}else if("other".equals(typeString)){
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				}
			}
			
			final String canParseFormula = formulaStringBuilderForParse.toString();

			// Only items with a key are mapped, so text and logic items without keys are left out.
			// A duplicate key makes toMap throw.
			final Map<String, FormulaPojo> formulaPojoMap = formulaPojoList.stream().filter(filter -> StringUtils.isNotBlank(filter.getKeyString())).collect(Collectors.toMap(FormulaPojo::getKeyString, v -> v));
			// A formula made only of empty values, or of items whose type is not recognised,
			// leaves the parse string blank and is rejected here.
			if(StringUtils.isBlank(canParseFormula)){
				throw new KDBizException(ResManager.loadKDString("您所输入的公式有错误。","RuleManagePlugin2_98","epm-eb-formplugin",new Object[]{}));
			}

			final Long datasetIdLong = getLeftDataSetIdLong(ruleManageRowPojo);
			// The format check returns the keys of the items the formula depends on; those items
			// are flagged with needDepend before the display string is built.
			Set<String> dependFormulaPojoKeyStringSet = RuleSaveUtils.checkFormulaFormat(i, ruleManageRowPojo, modelIdLong, ruleManageRowPojo.getDimensionNumberString(), datasetIdLong, canParseFormula, formulaPojoMap, functionMap);
			for (FormulaPojo formulaPojo : formulaPojoList) {
				if (dependFormulaPojoKeyStringSet.contains(formulaPojo.getKeyString())) {
					formulaPojo.setNeedDependBoolean(true);
				}
			}
			
			// 公式表达式
			ruleDynamicObject.set("formulastring", formulaStringBuilder.toString());
			// 用于解析的公式表达式
			ruleDynamicObject.set("formulastringforparse", canParseFormula);
			// 计算公式展示
			ruleDynamicObject.set("formulashow", getFormulaShowString(formulaPojoList));
			// Stored as JSON even when empty, in which case it is "{}".
			ruleDynamicObject.set("periodoffset", JsonUtils.getJsonString(periodOffset));
			
			// 启用的科目维度规则校验规则范围与公式范围是否一致
			if (Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
				// Left and right range consistency is checked only for enabled rules whose main
				// dimension is Account.
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					checkLeftRightAccountDimRange(new ArrayList<>(formulaMemberPojos.values()), formulaConditionList, modelCacheHelper, ruleManageRowPojo);
				}
				// Only enabled rules register their scope conditions with the audit object;
				// disabled rules are saved without them.
				ruleAuditPojo.getAllFormulaConditionMap().put(ruleIdLong, formulaConditionList);
			}

			// Functions are collected for every processed rule, whether enabled or not. Because
			// functionMap is keyed by function key, a repeated key keeps only the last function.
			ruleAuditPojo.getFunctionList().addAll(functionMap.values());
		}
		return ruleDynamicObjectList;
	}

}
