package kd.epm.eb.formplugin.rulemanage.utils;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    public static Map<Long, List<FormulaPojo>> getFunctionFormulaPojoMap(Long modelIdLong, List<EbRulefunction> ebRulefunctionList) {
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = Maps.newHashMap();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        for (EbRulefunction ebRulefunction : ebRulefunctionList) {
            // Each stored function is rebuilt from its key, info string and type, then tied to its
            // rule before conversion.
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(), ebRulefunction.getFunctioninfostrString(), ebRulefunction.getFunctiontypeString());
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);

            // Functions are grouped by rule id, keeping their order of appearance within each
            // rule.
            functionFormulaPojoMap.computeIfAbsent(ebRulefunction.getRuleidLong(), item -> new ArrayList<>(16)).add(formulaPojo);
        }
        return functionFormulaPojoMap;
    }

    public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // Throws through the member lookup when no account number can be resolved, as the null
        // number finds no member.
        return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), getLeftAccountNumberString(ruleManageRowPojo)).getDatasetId();
    }

    public static String getLeftAccountNumberString(RuleManageRowPojo ruleManageRowPojo) {
        checkLeftAccountMember(ruleManageRowPojo);

        // Rows on the Account dimension take the account from the left formula; other rows take
        // the first Account member in the applicable range and return null when the range has no
        // Account entry.
        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            return ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
        }
        return ruleManageRowPojo.getRuleRangePojoList().stream()
                .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()))
                .map(item -> item.getRuleRangMemberPojoList().get(0).getNumberString())
                .findFirst()
                .orElse(null);
    }


    public static void checkLeftAccountMember(RuleManageRowPojo ruleManageRowPojo) {
        // Row label for messages: "row N" when an order number above zero exists, else the rule
        // number, else an empty string.
        String messageString = LambdaUtils.get(() -> {
            if (ruleManageRowPojo.getOrderNumberInteger() != null && ruleManageRowPojo.getOrderNumberInteger() > 0) {
                return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger());
            }
            if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
                return ruleManageRowPojo.getNumberString();
            }
            return "";
        });
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            throw new KDBizException(ResManager.loadResFormat("%1规则不可为空", "RuleManagePlugin3_21", "epm-eb-formplugin", messageString));
        }
        // The first formula is the left side of the equation and must be a member reference; later
        // helpers read its number as the target.
        if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
            throw new KDBizException(ResManager.loadResFormat("%1规则左等式不为成员类型，请检查", "RuleManagePlugin3_22", "epm-eb-formplugin", messageString));
        }

        // When the row's own dimension is Account, the target account comes from the left side, so
        // the range check is skipped.
        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream()
                    .map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), item.getNumberString()).getDatasetId())
                    .collect(Collectors.toSet());
            // All Account members in the range must map to exactly one dataset, since the rule
            // writes to a single dataset; an empty result set cannot occur here because an empty
            // member list returns earlier.
            if (dataSetIdLongSet.size() != 1) {
                throw new KDBizException(ResManager.loadResFormat("%1规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查", "RuleManagePlugin3_40", "epm-eb-formplugin", messageString));
            }
        });
    }




    public static void checkScopeOfApplicationOverlap(List<RuleDto> ruleDtoList) {
        int ruleDtoListSizeInt = ruleDtoList.size();
        // Starts at 1 and compares each rule only with those before it, so every pair is checked
        // once; a list of zero or one rule never throws.
        for (int i = 1; i < ruleDtoListSizeInt; i++) {
            RuleDto ruleDto = ruleDtoList.get(i);
            // 左等式所有维度及成员
            Map<String, Set<String>> leftDimensionAndMemberSetNumberStringMap = ruleDto.getLeftMembers();
            // A rule without left-side members takes part in no overlap check, either as the later
            // or the earlier rule.
            if (MapUtils.isEmpty(leftDimensionAndMemberSetNumberStringMap)) {
                continue;
            }
            Set<String> ruleAuditPojoNumberStringSet = leftDimensionAndMemberSetNumberStringMap.keySet();
            for (int j = 0; j < i; j++) {
                RuleDto previousRuleDto = ruleDtoList.get(j);

                // 一个作用于叶子、另一个作用于非叶子时不视为重复
                if (LeafFeature.LEAF == ruleDto.getLeafFeature() && LeafFeature.NOTLEAF == previousRuleDto.getLeafFeature()) {
                    continue;
                }
                if (LeafFeature.LEAF == previousRuleDto.getLeafFeature() && LeafFeature.NOTLEAF == ruleDto.getLeafFeature()) {
                    continue;
                }


                Map<String, Set<String>> previousLeftDimensionAndMemberSetNumberStringMap = previousRuleDto.getLeftMembers();
                if (MapUtils.isEmpty(previousLeftDimensionAndMemberSetNumberStringMap)) {
                    continue;
                }
                // 遍历左等式的每一个维度
                Collection<String> ruleAuditPojoNumberStringIntersectionSet = CollectionUtils.intersection(ruleAuditPojoNumberStringSet, previousLeftDimensionAndMemberSetNumberStringMap.keySet());
                // Rules with no dimension in common are not treated as overlapping.
                if (CollectionUtils.isEmpty(ruleAuditPojoNumberStringIntersectionSet)) {
                    continue;
                }

                boolean existEmptyMemberNumberStringIntersectionSet = false;
                for (String ruleAuditPojoNumberString : ruleAuditPojoNumberStringIntersectionSet) {
                    // 遍历左等式每一个维度的成员
                    Set<String> memberNumberStringSet = leftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                    Set<String> previousMemberNumberStringSet = previousLeftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                    if (CollectionUtils.isEmpty(memberNumberStringSet) || CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                        continue;
                    }
                    Collection<String> memberNumberStringIntersectionSet = CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
                    if (CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                        existEmptyMemberNumberStringIntersectionSet = true;
                        break;
                    }
                }
                // Two rules collide only when every shared dimension has overlapping members; a
                // dimension whose member set is empty on either side is skipped, so it neither
                // proves nor rules out an overlap. Example: both rules share Account {A1,A2} vs
                // {A2} and Entity {E1} vs {E1}, so this throws; change Entity to {E2} and the pair
                // passes.
                if (!existEmptyMemberNumberStringIntersectionSet) {
                    throw new KDBizException(ResManager.loadResFormat("%1与%2规则的适用范围重复，请检查", "RuleErrorInfo_32", "epm-eb-formplugin",
                            ruleDto.getNumber(), previousRuleDto.getNumber()));
                }
            }
        }
    }

    public static RuleManageRowPojo getDeepCloneRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        RuleManageRowPojo deepCloneRuleManageRowPojo = (RuleManageRowPojo) JsonUtils.deepClone(ruleManageRowPojo);
        // The clone gets a new global id and loses its number, type, read-only and saved flags,
        // and is disabled, so it is handled as a new unsaved rule rather than as the source rule.
        deepCloneRuleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        deepCloneRuleManageRowPojo.setReadOnlyBoolean(null);
        deepCloneRuleManageRowPojo.setEnableBoolean(false);
        deepCloneRuleManageRowPojo.setNumberString(null);
        deepCloneRuleManageRowPojo.setSavedInDbBoolean(false);
        deepCloneRuleManageRowPojo.setTypeString(null);
        List<FormulaPojo> formulaPojoList = deepCloneRuleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            for (FormulaPojo formulaPojo : formulaPojoList) {
                // Every formula and first-level sub-formula gets a fresh uuid so the clone's
                // formulas do not share identities with the source; deeper levels keep theirs.
                formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
                List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                    continue;
                }
                for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                    subFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
                }
            }
        }
        return deepCloneRuleManageRowPojo;
    }

    /**
     * Blank input yields null instead of a bare ".edit"; for example "R1" becomes "R1.edit".
     */
    public static String addEditSuffixString(String numberString) {
        if (StringUtils.isBlank(numberString)) {
            return null;
        }

        return numberString + ".edit";
    }

    public static List<EbBizruleset> getEditGroupEbBizrulesetList(List<Long> ruleIdLongList) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus")
                .whereIn("fid", ruleIdLongList)
                .toRowList();
        // Throws only when none of the ids exist; if some are missing the rest are returned
        // without error.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("ID为%1的业务规则不存在", "RuleManagePlugin3_9", "epm-eb-formplugin", StrUtils.join(",", ruleIdLongList)));
        }

        // For each loaded rule, finds its counterpart: "R1.edit" maps to "R1" and "R1" maps to
        // "R1.edit", so the result holds both the working and the edit copy of each rule.
        LambdaUtils.run(() -> {
            Set<String> numberStringSet = ebBizrulesetList.stream()
                    .map(item -> {
                        if (item.getNumberString().endsWith(".edit")) {
                            return item.getNumberString().substring(0, item.getNumberString().length() - ".edit".length());
                        }
                        return RuleUtils.addEditSuffixString(item.getNumberString());
                    })
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(numberStringSet)) {
                return;
            }
            // The counterpart lookup uses the model and control range of the first loaded rule
            // only, so all ids passed in are expected to share them.
            EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", ebBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", ebBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", numberStringSet)
                    .toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return;
            }
            // Counterparts already among the loaded rules can be added a second time, so the
            // returned list may hold duplicates.
            ebBizrulesetList.addAll(extraEbBizrulesetList);
        });

        return ebBizrulesetList;
    }


    /**
     * 根据业务规则id 删除相关信息
     *
     * @param needDeleteRuleIdLongSet 需要删除的业务规则id
     */
    public static void deleteRule(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        // An empty or null set does nothing, so no sub-model marking or deletion happens.
        if (CollectionUtils.isEmpty(needDeleteRuleIdLongSet)) {
            return;
        }
        // Sub-model copies are marked before the rows are deleted, since the lookup goes through
        // eb_bizruleset rows that the deletes below remove.
        mainSubUpdateSign(modelIdLong, needDeleteRuleIdLongSet);
        DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(
                new QFilter("ruleid", "in", needDeleteRuleIdLongSet)
        ));
        DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(
                new QFilter("ruleid", "in", needDeleteRuleIdLongSet)
        ));
        // Child tables keyed by ruleid are cleared before the rule header rows themselves.
        DeleteServiceHelper.delete("eb_bizruleset", CollUtils.getArray(
                new QFilter("id", "in", needDeleteRuleIdLongSet)
        ));

        // Member references recorded for these rules are dropped after the rule rows are gone.
        DispatchServiceHelper.invokeBizService(
                "epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
    }


    /**
     * 删除前为下级模型中的对应数据打标记
     */
    public static void mainSubUpdateSign(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        // 获取所有的下级
        if (modelIdLong != null && CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet)) {
            Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelIdLong);

            if (CollectionUtils.isNotEmpty(allSubIds)) {

                // Only rule rows in the sub-models that match the ids being deleted are marked,
                // with sign "2".
                Set<Long> allSubDataIds = BgmdMainSubControlHelper.getInstance().getDataIdsByIds("eb_bizruleset", needDeleteRuleIdLongSet, allSubIds);
                if (CollectionUtils.isNotEmpty(allSubDataIds)) {
                    // 更新下级标记
                    BgmdMainSubControlHelper.getInstance().updateSubSign("eb_bizruleset", "2", allSubDataIds);
                }
            }
        }

    }


    public static Set<Long> releaseRuleIdLongSet(Collection<Long> ruleIdLongCollection) {
        List<RuleReleaseChangePojo> ruleReleaseChangePojoList = release(ruleIdLongCollection);
        // Returns null, not an empty set, when the release produced no changes.
        if (CollectionUtils.isEmpty(ruleReleaseChangePojoList)) {
            return null;
        }
        return ruleReleaseChangePojoList.stream().map(RuleReleaseChangePojo::getOutputRuleIdLong).collect(Collectors.toSet());
    }
}
