package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

	public static RuleEnlargePojo getRuleEnlargePojo(RuleDto ruleDto) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleDto.getModelId());
		String formulaString = ruleDto.getFormulaString();
		Parse2RPN parse2RPN = new Parse2RPN(formulaString);
		parse2RPN.parse();
		IExpress expr = parse2RPN.getExpr();
		Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
		Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
		// No account on the left side means no dataset can be found, so the result is null rather
		// than a pojo with a factor of 1.
		if (CollectionUtils.isEmpty(leftAccountMembers))
			return null;
		// Only the first left account member is used, and only to find the dataset. That dataset
		// supplies the dimension set and the views, so every left account member is expected to
		// share it.
		String next = leftAccountMembers.iterator().next();
		Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), next);
		Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
		Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
		Set<String> dimNumbers = dimensionMap.keySet();
		RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
		// Only the right-hand operand of the parsed formula is checked for enlargement, and the
		// root must be a BinaryExpr for this cast to succeed. The returned set holds the
		// dimensions whose members the right side does not fix.
		Set<String> notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);

		// Null here means the right side fixes every dimension, so there is no enlargement.
		if (CollectionUtils.isEmpty(notDims))
			return null;
		// The enlargement factor is the product, over each unfixed dimension, of that dimension's
		// left-side member count. Where the left side names no members, the dimension's leaf count
		// is used instead. For example, 2 left members on one dimension and 10 leaves on another
		// give 20. BigInteger keeps the product from overflowing when many dimensions multiply
		// together.
		BigInteger sum = BigInteger.ONE;
		for (String notDim : notDims) {
			Set<String> collect = leftMembers.get(notDim);
			if (collect == null) {
				int detailRange = getDetailRange(modelCache, viewMap, notDim);
				sum = sum.multiply(BigInteger.valueOf(detailRange));
			} else {
				sum = sum.multiply(BigInteger.valueOf(collect.size()));
			}
		}
		// Dimension names, not numbers, are stored for display.
		Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
		RuleEnlargePojo ruleEnlargePojo = new RuleEnlargePojo();
		ruleEnlargePojo.setRuleIdLong(ruleDto.getId());
		ruleEnlargePojo.setRuleNumberString(ruleDto.getNumber());
		ruleEnlargePojo.setMagnificationTimesBigInteger(sum);
		ruleEnlargePojo.setDimensionNumberStringSet(notDimNames);
		return ruleEnlargePojo;
	}

	/**
	 * 维度下,明细的范围
	 */
	public static int getDetailRange(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber) {
		Dimension dimension = modelCache.getDimension(dimNumber);
		Long viewId = viewMap.get(dimension.getNumber());
		List<Member> allMembers = dimension.getAllMembers(viewId);
		Set<String> collect = allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());

		return collect.size();
	}

	public static RuleManageRowPojo getFocusRuleManageRowPojo(String focusRuleIdLongString, ModelPojo modelPojo) {
		return LambdaUtils.getTarget(modelPojo.getRuleManageRowPojoList(), item -> focusRuleIdLongString.equals(item.getIdString()));
	}

	public static RuleManageRowPojo getFocusRuleManageRowPojo(ModelPojo modelPojo) {
		if (modelPojo == null)
			return null;
		String focusIdString = modelPojo.getFocusIdString();
		if (StringUtils.isBlank(focusIdString))
			return null;
		return getFocusRuleManageRowPojo(focusIdString, modelPojo);
	}

	/**
	 * 获取规则引用的成员
	 */
	public static List<RuleRefMember> getRuleRefMember(Long modelIdLong, List<Long> ruleIdLongList) {
		// Both an empty id list and a model with none of the given rules return null, not an empty
		// list.
		if (CollectionUtils.isEmpty(ruleIdLongList))
			return null;
		Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
				.field(new String[]{"fid", "fusescope", "fperiodoffset", "fnumber", "fbizctrlrangeid"})
				.where("{} = {} and {} in {}", "fmodel", modelIdLong, "fid", DbUtils.getInValueString(ruleIdLongList))
				.toLongRowMap("fid");
		if (MapUtils.isEmpty(ebBizrulesetMap))
			return null;
		// Formula rows are grouped by rule id so that each rule below picks up only its own rows.
		Map<Long, List<EbBizruleformulaacc>> ebBizruleformulaaccMap = OrmBuilder.clazz(EbBizruleformulaacc.class).field(new String[]{"fruleid", "fmemberkey", "fdimenstionjsonfix"})
				.whereIn("fruleid", ruleIdLongList)
				.toRowList().stream().collect(Collectors.groupingBy(EbBizruleformulaacc::getRuleidLong));
		List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
				.field(new String[]{"fruleid", "ffunctionkey", "fid", "ffunctionshowstr", "ffunctiontype", "ffunctioninfostr"})
				.whereIn("fruleid", ruleIdLongList)
				.toRowList();
		Map<Long, List<FormulaPojo>> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionList);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		// One RuleRefMember is built per rule row found, keyed by rule id. The refMemberMap of
		// each holds one entry per dimension number.
		List<RuleRefMember> ruleRefMemberList = Lists.newArrayListWithExpectedSize(ebBizrulesetMap.size());
		for (Map.Entry<Long, EbBizruleset> ebBizrulesetEntry : ebBizrulesetMap.entrySet()) {
			RuleRefMember ruleRefMember = new RuleRefMember(ebBizrulesetEntry.getKey());
			ruleRefMemberList.add(ruleRefMember);
			Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();

			EbBizruleset ebBizruleset = ebBizrulesetEntry.getValue();
			Long bizmodelId = ebBizruleset.getBizctrlrangeidLong();
			// The view stored with each dimension comes from the rule's business control range,
			// including base views. If that range has no view for a dimension, the stored view is
			// null.
			Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(bizmodelId);
			LambdaUtils.run(() -> {
						String usescopeString = ebBizruleset.getUsescopeString();
						if (StringUtils.isBlank(usescopeString))
							return;
						List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
						});
						if (CollectionUtils.isEmpty(formulaConditionList))
							return;
						for (FormulaCondition formulaCondition : formulaConditionList) {
							Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
							if (dimension == null)
								continue;
							List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
							if (CollectionUtils.isEmpty(memberConditionList))
								continue;
							for (MemberCondition memberCondition : memberConditionList) {
								if (memberCondition.isProp()) {
									// Property conditions are resolved to member numbers using a
									// "dimensionNumber!longnumber" key. For example, dimension
									// "Entity" and longnumber "P1" give "Entity!P1".
									Set<String> memberNumberStringSet = MemberPropCache.getMembersByPropValues(modelIdLong, String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
									if (CollectionUtils.isEmpty(memberNumberStringSet))
										continue;
									// computeIfAbsent creates the dimension entry on first use.
									// Members from the use scope, the formulas and the functions
									// all accumulate into that same entry.
									RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
									ruleViewRefMember.getMembers().addAll(memberNumberStringSet);
								} else {
									Member member = dimension.getMember(memberCondition.getNumber());
									if (member == null)
										continue;
									RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
									ruleViewRefMember.getMembers().add(member.getNumber());
								}
							}
						}
					}
			);
//一般会计公式
			LambdaUtils.run(() -> {
						List<EbBizruleformulaacc> ebBizruleformulaaccList = ebBizruleformulaaccMap.get(ebBizrulesetEntry.getKey());
						if (CollectionUtils.isEmpty(ebBizruleformulaaccList))
							return;
						for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
							String dimenstionjsonfixString = ebBizruleformulaacc.getDimenstionjsonfixString();
							if (StringUtils.isBlank(dimenstionjsonfixString))
								continue;
							List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimenstionjsonfixString, FormulaMemberDto.class);
							if (CollectionUtils.isEmpty(formulaMemberDtoList))
								continue;
							for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
								// Variable members are skipped because they do not name a fixed
								// member.
								if (Boolean.TRUE.equals(formulaMemberDto.getVariable()))
									continue;
								Dimension dimension = modelCacheHelper.getDimension(formulaMemberDto.getDimNumber());
								if (dimension == null)
									continue;
								Member member = dimension.getMember(formulaMemberDto.getNumber());
								if (member == null)
									continue;
								RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
								ruleViewRefMember.getMembers().add(member.getNumber());
							}
						}
					}
			);
		//公式函数
			LambdaUtils.run(()->{
				if(MapUtils.isEmpty(functionFormulaPojoMap))
					return;
				List<FormulaPojo> formulaPojoList = functionFormulaPojoMap.get(ebBizruleset.getIdLong());
				if(CollectionUtils.isEmpty(formulaPojoList))
					return;
				for(FormulaPojo formulaPojo:formulaPojoList){
					if("function".equals(formulaPojo.getTypeString())){
                        // New-style functions contribute their generated references here. They
                        // then also fall through to the sub-formula checks below.
                        if(formulaPojo.isNewFun()) {
                            IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                            List<MemberQuoteDao> funQuoteList = ruleFunction.genFunctionRefQuote(modelIdLong, ebBizruleset.getBizctrlrangeidLong(), ebBizruleset.getIdLong());
                            if (CollectionUtils.isNotEmpty(funQuoteList)) {
                                for (MemberQuoteDao memberQuoteDao : funQuoteList) {
                                    // Quote entries identify the dimension and members by id
                                    // rather than by number.
                                    Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    Set<Long> memberIdLongSet = memberQuoteDao.getMemberIds();
                                    if (CollectionUtils.isEmpty(memberIdLongSet)) {
                                        continue;
                                    }
                                    for (Long memberIdLong : memberIdLongSet) {
                                        Member member = dimension.getMember(memberIdLong);
                                        if (member == null) {
                                            continue;
                                        }
                                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
                                        ruleViewRefMember.getMembers().add(member.getNumber());
                                    }
                                }

                            }
                        }
						// Function parts without sub-formulas carry no member references for the
						// checks below.
						List<FormulaPojo> subFormulaPojoList=formulaPojo.getSubFormulaPojoList();
						if(CollectionUtils.isEmpty(subFormulaPojoList))
							continue;
						String toolEnumKeyString=formulaPojo.getToolEnumKeyString();
						if(RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)){
							// IsChild is read only when it has exactly six parts, with the
							// dimension at index 2 and the member at index 4. Any other shape is
							// ignored.
							if(subFormulaPojoList.size()!=6)
								continue;
							FormulaPojo dimensionFormulaPojo=subFormulaPojoList.get(2);
							if(!"indivisible".equals(dimensionFormulaPojo.getTypeString()))
								continue;
							FormulaPojo memberFormulaPojo=subFormulaPojoList.get(4);
							if(!"member".equals(memberFormulaPojo.getTypeString()))
								continue;
							Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
							if (dimension == null)
								continue;
							Member member = dimension.getMember(memberFormulaPojo.getNumberString());
							if (member == null)
								continue;
							RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
							ruleViewRefMember.getMembers().add(member.getNumber());
						}else if(RuleFunctionEnum.Count.name().equals(toolEnumKeyString)){
							// Count needs at least six parts. The dimension is at index 2, and
							// every "member" part from index 4 onward is treated as a member
							// reference.
							if(subFormulaPojoList.size()<6)
								continue;
							FormulaPojo dimensionFormulaPojo=subFormulaPojoList.get(2);
							if(!"indivisible".equals(dimensionFormulaPojo.getTypeString()))
								continue;
							for(int i=4;i<subFormulaPojoList.size();i++) {
								FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
								if (!"member".equals(memberFormulaPojo.getTypeString()))
									continue;
								String memberNumberString=memberFormulaPojo.getNumberString();
								// Blank member numbers are skipped before the range suffix is
								// stripped.
								if(StringUtils.isBlank(memberNumberString))
									continue;
								String[] memberNumberRangeStringArray=memberNumberString.split("\\.");
								if(ArrayUtils.isEmpty(memberNumberRangeStringArray))
									continue;
								// strip the trailing ".range" suffix to get the plain member number
								String realMemberNumberString=memberNumberString.substring(0,memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);
								Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
								if (dimension == null)
									continue;
								Member member = dimension.getMember(realMemberNumberString);
								if (member == null)
									continue;
								RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
								ruleViewRefMember.getMembers().add(member.getNumber());
							}
						}else if(RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)||RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)
								||RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)){
							// Recognition functions refer to account members directly. Any further
							// dimension members appear in each part's non-main member list.
							Dimension accountDim=modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
							for(FormulaPojo subFormulaPojo:subFormulaPojoList){
								if(subFormulaPojo==null)
									continue;
								if(!"member".equals(subFormulaPojo.getTypeString()))
									continue;
								Member member=accountDim.getMember(subFormulaPojo.getNumberString());
								if (member != null) {
									RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(accountDim.getNumber(), v -> new RuleRefMember.RuleViewRefMember(accountDim.getNumber(), viewsByBusModel.get(accountDim.getNumber())));
									ruleViewRefMember.getMembers().add(member.getNumber());
								}
								// Non-main members are still collected even when the part's
								// account member is not found.
								List<FormulaMembPojo> notMainMemberList=subFormulaPojo.getNotMainMemberList();
								if(CollectionUtils.isEmpty(notMainMemberList))
									continue;
								for(FormulaMembPojo formulaMembPojo:notMainMemberList){
									Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									if (dimension == null)
										continue;
									// The member variable is reused here, so it no longer holds
									// the account member after this point.
									member=dimension.getMember(formulaMembPojo.getNumberString());
									if (member == null)
										continue;
									RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewsByBusModel.get(dimension.getNumber())));
									ruleViewRefMember.getMembers().add(member.getNumber());
								}
							}
						}
					}
				}
			});
		}
		return ruleRefMemberList;
	}
}
