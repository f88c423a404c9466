package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 业务规则工具类，服务于业务规则功能。
 **/
public class RuleUtils {

    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
	 * @description 业务规则自增id
	 */
	public static final String epm_rule_auto_increment = "epm_rule_auto_increment";
    public static final String modelid = "modelid";
    public static final String parentpageid = "parentpageid";
    public static final String formId = "formId";

    public static final String RULE_MUTEX_KEY_STRING = "RULE_MUTEX_KEY_STRING";

    /**
     * Suffix appended to a key to mark its edit variant.
     */
    public static final String SUFFIX_EDIT = ".edit";

    /**
     * @Description 为模型下的每条业务规则生成并保存成员引用数据，单条规则出错时忽略
     * @param modelLong 模型id
     */
    public static void createMemberReference(Long modelLong) {

        // Only the rule ids are loaded here; the full rule rows are read again one rule at a time
        // below.
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field(new String[]{"fid"}).whereEqual("fmodel", modelLong).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            return;
        }
        for (EbBizruleset ebBizruleset : ebBizrulesetList) {
            // Each rule is handled on its own, so an error in one rule's query or save is dropped
            // and the remaining rules are still processed.
            LambdaUtils.run(() -> {
                List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ebBizruleset.getIdLong()));
                // A rule that yields no rows or no member references saves nothing, rather than
                // saving an empty list.
                if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                    return;
                }
                List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleManageRowPojoList);
                if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                    return;
                }
                QuoteSave.get().save(memberQuoteDaoList);
            }, throwable -> {
                LambdaUtils.doNothing();
            });
        }
    }

    /**
     * @Description 获取规则错误数据集合
     * @param ebBizrulesetMap 正式规则map<规则id, 正式规则实体>
     * @param ebBizruleformulaaccList 维度集合信息
     * @return Map<String, RuleErrorPojo> 规则错误数据map
     */
    public static Map<String, RuleErrorPojo> getRuleErrorPojoMap(Map<String, EbBizruleset> ebBizrulesetMap, List<EbBizruleformulaacc> ebBizruleformulaaccList) {
        if (MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }
        Map<String, RuleErrorPojo> ruleErrorPojoMap = new LinkedHashMap<>(16);

        // 初始化模型缓存对象
        EbBizruleset firstEbBizruleset = ebBizrulesetMap.values().iterator().next();
        Long modelLong = firstEbBizruleset.getModelLong();
        // Without a model id no cache can be built, so the whole check returns null, the same as
        // for an empty map.
        if (modelLong == null) {
            return null;
        }
        // Dimensions and members are resolved against this model cache, so a dimension or member
        // counts as missing when the cache does not return it.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelLong, true);
        // 初始化变量赋值数据
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), modelLong);

        for (Map.Entry<String, EbBizruleset> entry : ebBizrulesetMap.entrySet()) {
            String ruleIdString = entry.getKey();
            EbBizruleset ebBizruleset = entry.getValue();
            // Rules without a use scope are skipped in this first pass; their formula rows are
            // still checked in the second pass below.
            if (StringUtils.isBlank(ebBizruleset.getUsescopeString())) {
                continue;
            }
            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ebBizruleset.getUsescopeString(), new TypeReference<List<FormulaCondition>>() {
            });
            for (FormulaCondition formulaCondition : formulaConditionList) {
                Dimension dimension = modelCache.getDimension(formulaCondition.getDimensionNumber());
                if (dimension == null) {
                    // Errors are grouped per rule id; computeIfAbsent keeps one RuleErrorPojo per
                    // rule however many dimensions or members are missing, and LinkedHashMap keeps
                    // the rules in the order they were first found faulty.
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionIdLong(formulaCondition.getDimension());
                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }
                List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                for (MemberCondition memberCondition : memberConditionList) {
                    // Property conditions do not name a member, so there is nothing to look up in
                    // the dimension.
                    if (memberCondition.isProp()) {
                        continue;
                    }
                    if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                        // Variables are only checked when the model has variable assignments for
                        // rules; with none at all, the whole check stops with a VarException
                        // rather than recording a per-rule error.
                        if (varValues == null) {
                            throw new VarException(String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleUtils_1", "epm-eb-formplugin", new Object[0]), dimension.getNumber(), memberCondition.getNumber()));
                        }
                        String msg = String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleUtils_1", "epm-eb-formplugin", new Object[0]), dimension.getNumber(), memberCondition.getNumber());
                        // The same message is handed to getRealDimByVar, so an unset variable is
                        // reported with identical wording whichever path detects it.
                        Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelLong, memberCondition.getNumber(), dimension.getNumber(), varValues, msg);
                        for (String number : memberNumbers) {
                            Member member = dimension.getMember(number);
                            if (member != null) {
                                continue;
                            }
                            RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                            ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                            ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                            List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                            if (memberPojoList == null) {
                                memberPojoList = new ArrayList<>(16);
                                ruleErrorPojo.setMemberPojoList(memberPojoList);
                            }
                            DimensionPojo dimensionPojo = new DimensionPojo();
                            dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());

                            MemberPojo memberPojo = new MemberPojo();
                            memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
                            memberPojo.setDimensionPojo(dimensionPojo);
                            // For a variable, the recorded member number is the variable itself,
                            // not the resolved member that failed to match, so the user sees the
                            // name they typed on the rule.
                            memberPojo.setMemberNumberString(memberCondition.getNumber());
                            memberPojoList.add(memberPojo);
                            // Only one error entry is added per variable, even if several of its
                            // resolved members are missing.
                            break;
                        }
                        continue;
                    }
                    Member member = dimension.getMember(memberCondition.getNumber());
                    if (member != null) {
                        continue;
                    }
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                    if (memberPojoList == null) {
                        memberPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setMemberPojoList(memberPojoList);
                    }

                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                    MemberPojo memberPojo = new MemberPojo();
                    memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
                    memberPojo.setDimensionPojo(dimensionPojo);
                    memberPojo.setMemberNumberString(memberCondition.getNumber());
                    memberPojoList.add(memberPojo);
                }
            }
        }

        // Second pass: checks the dimensions and members referenced inside each rule formula,
        // adding to the same per-rule entries built from the use scopes.
        for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
            if (StringUtils.isBlank(ebBizruleformulaacc.getDimenstionjsonfixString())) {
                continue;
            }
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(ebBizruleformulaacc.getDimenstionjsonfixString(), FormulaMemberDto.class);
            if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                continue;
            }
            String ruleIdString = ObjUtils.getString(ebBizruleformulaacc.getRuleidLong());
            // The rule is looked up by the formula row's rule id, so every formula row is expected
            // to belong to a rule in ebBizrulesetMap.
            EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleIdString);

            Map<String, Long> periodOffsetsMap = null;
            if (StringUtils.isNotEmpty(ebBizruleset.getPeriodoffsetString())) {
                periodOffsetsMap = JsonUtils.readValue(ebBizruleset.getPeriodoffsetString(), new TypeReference<Map<String, Long>>() {
                });
            }

            // The member key is compared with the keys of the period offset map to decide whether
            // this row is a period-offset row.
            String memberkeyString = ObjUtils.getString(ebBizruleformulaacc.getMemberkeyString());
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                // When the rule's period offsets contain this formula row's member key, the row is
                // checked only for the presence of the BudgetPeriod dimension, and its own
                // dimension and members are skipped.
                if (MapUtils.isNotEmpty(periodOffsetsMap) && periodOffsetsMap.containsKey(memberkeyString)) {
                    Dimension dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (dimension != null) {
                        continue;
                    }
                    // Unlike the other branches, this one does not set the rule number, so an
                    // entry first created here carries only the business model id until a later
                    // error on the same rule fills it in.
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }

                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(SysDimensionEnum.BudgetPeriod.getNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }

                Dimension dimension = modelCache.getDimension(formulaMemberDto.getDimNumber());
                if (dimension == null) {
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new ArrayList<>(16);
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(formulaMemberDto.getDimNumber());
                    dimensionPojoList.add(dimensionPojo);
                    continue;
                }
                if (formulaMemberDto.getVariable()) {
                    String msg = String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleUtils_1", "epm-eb-formplugin", new Object[0]), dimension.getNumber(), formulaMemberDto.getNumber());
                    Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelLong, formulaMemberDto.getNumber(), dimension.getNumber(), varValues, msg);
                    // An empty resolution is not treated as an error; the variable simply
                    // contributes nothing to check.
                    if (CollectionUtils.isEmpty(memberNumbers)) {
                        continue;
                    }

                    for (String number : memberNumbers) {
                        Member member = dimension.getMember(number);
                        if (member != null) {
                            continue;
                        }
                        RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                        ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                        ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                        List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                        if (memberPojoList == null) {
                            memberPojoList = new ArrayList<>(16);
                            ruleErrorPojo.setMemberPojoList(memberPojoList);
                        }

                        DimensionPojo dimensionPojo = new DimensionPojo();
                        dimensionPojo.setDimensionNumberString(dimension.getNumber());
                        MemberPojo memberPojo = new MemberPojo();
                        memberPojo.setMemberIdLong(formulaMemberDto.getId());
                        memberPojo.setDimensionPojo(dimensionPojo);
                        memberPojo.setMemberNumberString(formulaMemberDto.getNumber());
                        memberPojoList.add(memberPojo);
                        // As in the use-scope check, one missing resolved member is enough to
                        // report the variable once.
                        break;
                    }

                    continue;
                }
                Member member = dimension.getMember(formulaMemberDto.getNumber());
                if (member != null) {
                    continue;
                }
                RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k -> new RuleErrorPojo());
                ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                if (memberPojoList == null) {
                    memberPojoList = new ArrayList<>(16);
                    ruleErrorPojo.setMemberPojoList(memberPojoList);
                }

                DimensionPojo dimensionPojo = new DimensionPojo();
                dimensionPojo.setDimensionNumberString(dimension.getNumber());
                MemberPojo memberPojo = new MemberPojo();
                memberPojo.setMemberIdLong(formulaMemberDto.getId());
                memberPojo.setDimensionPojo(dimensionPojo);
                memberPojo.setMemberNumberString(formulaMemberDto.getNumber());
                memberPojoList.add(memberPojo);
            }
        }

        // 补充业务模型名称
        LambdaUtils.run(() -> {
            if (MapUtils.isEmpty(ruleErrorPojoMap)) {
                return;
            }
            // Ids that are null or not positive are left out of the query, so such entries keep no
            // business model name.
            Set<Long> bizctrlrangeIdLongSet = ruleErrorPojoMap.values().stream().map(RuleErrorPojo::getBizctrlrangeIdLong).filter(item -> item != null && item > 0L).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(bizctrlrangeIdLongSet)) {
                return;
            }
            // The ids come from Long values, so the IN list holds only numbers; the result is
            // keyed by fid as a string, which is why the lookup below converts the id with
            // ObjUtils.getString.
            Map<String, Map<String, Object>> businessmodelRowMap = DbUtils.getColumnRowMap("t_eb_businessmodel", DBRoute.of("epm"),
                    StrUtils.format("select fid,fname from t_eb_businessmodel where fid in {}",
                            new Object[]{DbUtils.getInValueString(bizctrlrangeIdLongSet)}),
                    null, "fid");
            if (MapUtils.isEmpty(businessmodelRowMap)) {
                return;
            }
            for (RuleErrorPojo ruleErrorPojo : ruleErrorPojoMap.values()) {
                Long bizctrlrangeIdLong = ruleErrorPojo.getBizctrlrangeIdLong();
                if (bizctrlrangeIdLong == null) {
                    continue;
                }
                Map<String, Object> businessmodelMap = businessmodelRowMap.get(ObjUtils.getString(bizctrlrangeIdLong));
                if (MapUtils.isEmpty(businessmodelMap)) {
                    continue;
                }
                ruleErrorPojo.setBizctrlrangeNameString(ObjUtils.getString(businessmodelMap.get("fname")));
            }
        });

        return ruleErrorPojoMap;
    }
}
