package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleUtils {

    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        String baseNumberString = getBaseNumberWithoutModelNumberString(ruleManageRowPojo, formulaPojo);
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        // Sub-models prefix the key with the model number, e.g. "M1:Account:1001:". Other models
        // return the bare dimension:number: form.
        if (RuleUtils.getSubModelBoolean(modelIdLong)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            return modelCacheHelper.getModelobj().getNumber() + ":" + baseNumberString;
        } else {
            return baseNumberString;
        }
    }

    /**
     * The key always ends with ":", e.g. "Account:1001:".
     */
    public static String getBaseNumberWithoutModelNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        return ruleManageRowPojo.getDimensionNumberString() + ":" + formulaPojo.getNumberString() + ":";
    }


    /**
     * 获取规则适用范围成员的成员引用数据
     */
    public static List<MemberQuoteDao> getScopeOfApplicationMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Null or empty input gives null, not an empty list, so callers must check for null.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        // All rows are resolved against the model of the first row; rows from other models would
        // be looked up in the wrong cache.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {

            // Variable values are fetched once per row for the first row's model; every row is
            // assumed to share that model.
            Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(
                    String.valueOf(ProcessTypeEnum.RULE.getIndex()), modelIdLong, null);

            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            @SuppressWarnings("unchecked") Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());

            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                continue;
            }

            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    continue;
                }
                Dimension dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    // 属性组
                    if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

                        // The property value is found from the range dimension number, the
                        // property number and the value number. The attribute-value quote uses 0
                        // for the business model and dimension ids.
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(ruleRangePojo.getNumberString(),
                                propRuleRangMemberPojo.getNumberString(),
                                ruleRangMemberPojo.getNumberString());

                        // A null property value is not checked, so an unknown property value fails
                        // here.
                        memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, 0L, 0L,
                                propertyValue.getId(),
                                MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleIdLong));

                        // Members listed under the property value are each recorded against the
                        // range dimension. Members not found in the business model's view are
                        // skipped.
                        List<RuleRangMemberPojo> propValueRuleRangMemberPojoList = ruleRangMemberPojo.getPropValueRuleRangMemberPojoList();
                        if (CollectionUtils.isEmpty(propValueRuleRangMemberPojoList)) {
                            continue;
                        }
                        for (RuleRangMemberPojo propValueRuleRangMemberPojo : propValueRuleRangMemberPojoList) {
                            // The dimension is resolved from the range number without a null
                            // check, so an unknown range dimension fails here.
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), propValueRuleRangMemberPojo.getNumberString());
                            if (member == null) {
                                continue;
                            }
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), member.getId(),
                                    MemberQuoteResourceEnum.BizRule,
                                    ruleIdLong));
                        }
                    } else {
                        if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                            // The return value is discarded, so only side effects of this call on
                            // varValues or the cache can matter here.
                            ReportVarUtil.getRealDimByVar(modelIdLong, ruleRangMemberPojo.getNumberString(), dimension.getNumber(), varValues);

                            // 预算期间
                            HashSet<String> numSet = new HashSet<>(2);
                            numSet.add(ruleRangMemberPojo.getNumberString());
                            numSet.add("@BaseY");
                            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_periodvariable", "id",
                                    new QFilter("model", "=", modelIdLong).and("number", "in", numSet).toArray());
                            if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
                                for (DynamicObject dynamicObject : dynamicObjects) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            }
                        }
                        // Re-reads the range's dimension on every member because the shared
                        // variable may still hold a dimension from an earlier iteration; this
                        // keeps each lookup tied to the current range's dimension number.
                        dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), ruleRangMemberPojo.getNumberString());
                        if (member == null) {
                            continue;
                        }
                        memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(), member.getId(),
                                MemberQuoteResourceEnum.BizRule, ruleIdLong));
                    }
                }
            }
        }
        return memberQuoteDaoList;
    }

    /**
     * 获取规则公式中成员的成员引用数据
     */
    public static List<MemberQuoteDao> getFormulaMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        // Null or empty input gives null, not an empty list.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        // All rows share the model taken from the first row.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {

            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Dimension dimension = dimensionMap.get(ruleManageRowPojo.getDimensionNumberString());
            if (dimension == null) {
                continue;
            }
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            @SuppressWarnings("unchecked") Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if (formulaPojo == null || StringUtils.isBlank(formulaPojo.getTypeString())) {
                    continue;
                }
                // 当前维度成员
                if ("member".equals(formulaPojo.getTypeString())) {
                    // The row's dimension and the business model's view for that dimension are
                    // used to resolve the left-side member. A member that is not found is simply
                    // not recorded.
                    Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), formulaPojo.getNumberString());
                    if (member != null) {
                        memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong, dimension.getId(),
                                member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                    }
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }

                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        // Entries whose member id is not numeric are skipped, so the Long.valueOf
                        // parse further down only ever receives a creatable number.
                        if (formulaMembPojo == null || !NumberUtils.isCreatable(formulaMembPojo.getMemberIdString())) {
                            continue;
                        }
                        // This reassigns the row's dimension variable. Later formulas of the same
                        // row then use the last right-side dimension, not the row's own dimension,
                        // when they resolve a "member" entry.
                        dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                        if (dimension == null) {
                            // An unknown right-side dimension stops the whole save with an error
                            // naming the rule and dimension, unlike the left-side dimension, which
                            // is skipped silently.
                            throw new KDBizException(ResManager.loadResFormat("规则：{%1} 右式维度：%2不存在", "RuleManageSaveOp_2",
                                    "epm-eb-formplugin", ruleManageRowPojo.getNumberString(), formulaMembPojo.getDimNumber()));
                        }
                        if (Boolean.TRUE.equals(formulaMembPojo.isVariable())) { //期间
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable", "id,grouptype",
                                    new QFilter("id", "=", Long.valueOf(formulaMembPojo.getMemberIdString())
                                    ).toArray());
                            if (dynamicObject == null) {

                                // A variable id missing from eb_periodvariable stops the save
                                // instead of being skipped.
                                throw new KDBizException(ResManager.loadResFormat("规则：{%s} 成员范围预算期间所选变量不存在", "RuleManageSaveOp_1",
                                        "epm-eb-formplugin", ruleManageRowPojo.getNumberString()));

                            } else if ("2".equals(dynamicObject.getString("grouptype"))) {
                                //获取基准年占位符@BaseY
                                DynamicObject base = QueryServiceHelper.queryOne("eb_periodvariable", "id",
                                        new QFilter("model", "=", modelIdLong).and("number", "=", "@BaseY").toArray());
                                if (base != null) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            dimension.getId(),
                                            base.getLong("id"),
                                            MemberTypeEnum.VARIABLE,
                                            MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            } else {
                                // The quote is only recorded when the variable id resolves to an
                                // existing eb_periodvariable. An unresolved id is skipped here,
                                // while the null result above raises an error.
                                Map<Object, DynamicObject> periodOffsetMap = BusinessDataServiceHelper.loadFromCache(
                                        ObjUtils.getObjectArray(formulaMembPojo.getMemberIdString()), "eb_periodvariable");
                                if (MapUtils.isEmpty(periodOffsetMap)) {
                                    continue;
                                }
                                memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        dimension.getId(),
                                        ObjUtils.getLong(formulaMembPojo.getMemberIdString()),
                                        MemberTypeEnum.VARIABLE,
                                        MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }
                        } else {
                            member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()),
                                    formulaMembPojo.getNumberString());
                            if (member == null) {
                                continue;
                            }

                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), member.getId(),
                                    MemberQuoteResourceEnum.BizRule, ruleIdLong));
                        }
                    }
                } else if ("function".equals(formulaPojo.getTypeString())) { // 多维函数处理
                    if (formulaPojo.isNewFun()) { // 新引入的多维函数
                        // New-style functions build their own quote list; a null result adds
                        // nothing. Their sub-formulas are still examined below.
                        IRuleFunction iRuleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                        List<MemberQuoteDao> funQuoteList = iRuleFunction.genFunctionRefQuote(modelIdLong, businessModelIdLong, ruleIdLong);
                        if (funQuoteList != null) {
                            memberQuoteDaoList.addAll(funQuoteList);
                        }
                    }

                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) { // 判断子成员
                        // IsChild is read only when there are exactly six sub-formulas. Position 2
                        // must be the dimension token and position 4 the member token; any other
                        // shape is skipped without recording a quote.
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }
                        // The dimension token is looked up without a null check, so an unknown
                        // dimension number fails here.
                        dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()),
                                memberFormulaPojo.getNumberString());
                        if (member != null) {
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                        }
                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) { // 集合个数
                        // Count needs at least six sub-formulas. Position 2 holds the dimension,
                        // and every "member" entry from position 4 onward is scanned as a member
                        // number with a range suffix.
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }
                            String memberNumberString = memberFormulaPojo.getNumberString();
                            if (StringUtils.isBlank(memberNumberString)) {
                                continue;
                            }
                            String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                            if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                continue;
                            }
                            // 去掉最后一个“.”及其后的范围部分，得到成员编码
                            String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);
                            dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()),
                                    realMemberNumberString);
                            if (member != null) {
                                memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }
                        }
                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                        // The Recognition functions resolve main members against the Account
                        // dimension. Their non-main members are resolved in each member's own
                        // dimension, and unknown dimensions are skipped.
                        Dimension accountDim = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo == null) {
                                continue;
                            }
                            if (!"member".equals(subFormulaPojo.getTypeString())) {
                                continue;
                            }
                            Member member = modelCacheHelper.getMember(accountDim.getNumber(), viewMap.get(accountDim.getNumber()),
                                    subFormulaPojo.getNumberString());
                            if (member != null) {
                                memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        accountDim.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            }

                            List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                            if (CollectionUtils.isEmpty(notMainMemberList)) {
                                continue;
                            }
                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                                if (dimension == null) {
                                    continue;
                                }
                                member = modelCacheHelper.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()),
                                        formulaMembPojo.getNumberString());
                                if (member != null) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            }
                        }
                    }
                }
            }
        }
        return memberQuoteDaoList;
    }
}
