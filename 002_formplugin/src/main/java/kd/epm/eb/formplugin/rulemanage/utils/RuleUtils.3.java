package kd.epm.eb.formplugin.rulemanage.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Repairs stored rule data for one model; every write to t_eb_bizruleset and
 * t_eb_bizruleformulaacc happens inside a single required transaction, so any exception rolls all
 * of it back and is rethrown.
 */
public class RuleUtils {
    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
     * 修复数据
     */
    public static void fixErrorData(Long modelIdLong) {
        // The model cache is dropped and rebuilt first so dimension, member and dataset lookups
        // below see current data rather than a stale snapshot.
        ModelCacheContext.removeModel(modelIdLong);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();

        try (TXHandle tx = TX.required()) {
            try {
                // Backfills fbizmodels for rules whose value is an empty string or a single space;
                // a rule that fails to resolve is logged and skipped so the rest of the batch
                // still runs.
                LambdaUtils.run(() -> {
                    //数据集是空的规则
                    List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                            .field(new String[]{"fid"})
                            .whereEqual("fmodel", modelIdLong)
                            .whereIn("fbizmodels", Lists.newArrayList("", " "))
                            .toRowList();
                    if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                        return;
                    }

                    List<Long> ruleIdLongList = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toList());
                    DbBatchPojo dbBatchPojo = new DbBatchPojo();
                    dbBatchPojo.setDbRoute(DBRoute.of("epm"));
                    dbBatchPojo.setSqlString("update t_eb_bizruleset set fbizmodels=? where fid=?");
                    dbBatchPojo.setParamArrayList(new ArrayList<>(16));
                    for (Long ruleIdLong : ruleIdLongList) {
                        try {
                            // Rows are fetched one rule at a time so a throwing rule only loses
                            // its own update; only the first row is used to derive the dataset id.
                            List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLong));
                            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                                continue;
                            }

                            dbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(ObjUtils.getString(RuleUtils.getDatesetIdLong(modelIdLong, ruleManageRowPojoList.get(0))), ruleIdLong));
                        } catch (Throwable e) {
                            log.error(e);
                        }
                    }

                    // With nothing collected the batch is not sent at all, avoiding an empty
                    // executeBatch call.
                    if (CollectionUtils.isEmpty(dbBatchPojo.getParamArrayList())) {
                        return;
                    }

                    DbUtils.executeBatch(dbBatchPojo);
                });

                //清除缓存
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);

                // Several entries may be produced per rule (execute range, use scope, right side
                // items); they are merged by rule id further down.
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                // 规则
                QFilter qFilter = new QFilter("model", "=", modelIdLong)
                        .and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                // Only rules with status 1 and a ruletype other than 1 are checked.
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);

                for (RuleDto ruleDto : ruleDtoList) {
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();

                    // 左侧度量成员有汇总时，执行范围改为明细
                    Member leftMetricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                            leftMemberNumberStringMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
                    // A metric member with aggregation forces the execute range to LEAF unless it
                    // is already LEAF.
                    if (leftMetricMember != null
                            && leftMetricMember.hasAgg()
                            && LeafFeature.LEAF != ruleDto.getNewLeafFeature()) {
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);

                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        ruleErrorDataPojo.setLeafFeature(LeafFeature.LEAF);
                    }

                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    // Rules without a left account member cannot be mapped to a dataset, so their
                    // dimension checks are skipped.
                    if (CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) {
                        continue;
                    }
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), leftAccountMemberNumberStringSet.iterator().next());
                    if (leftAccountMember == null) {
                        continue;
                    }
                    // The dimensions of the dataset that owns the first left account member define
                    // the left side's dimension set.
                    List<kd.epm.eb.common.model.Dimension> leftDimensionList = datasetServiceHelper.listDimensionByDatasetId(leftAccountMember.getDatasetId());
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());

                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    // Each right side item is compared with the left side by the dimensions of its
                    // own account member's dataset.
                    for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                            continue;
                        }
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
                        if (accountMember == null) {
                            continue;
                        }
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = datasetServiceHelper.listDimensionByDatasetId(accountMember.getDatasetId());
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());

                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                        // Dimensions present only on the left side; each one that the rule leaves
                        // unrestricted gets its None member added to the use scope.
                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        if (CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                                // A dimension the rule already restricts on the left keeps its
                                // members and is not padded.
                                if (CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) {
                                    continue;
                                }

                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                // The None member is looked up by short number plus "None", e.g. a
                                // dimension with short number "EN" uses member "ENNone";
                                // dimensions lacking it are skipped.
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }

                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);

                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());

                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);

                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);

                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                // Range ONLY selects just the None member itself, not its
                                // descendants.
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }

                            if (CollectionUtils.isEmpty(leftFormulaConditionList)) {
                                continue;
                            }

                            // The existing use scope is parsed and the new conditions appended, so
                            // original conditions are kept; a null or invalid use scope string is
                            // not guarded here.
                            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {
                            });

                            RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                            ruleErrorDataPojoList.add(ruleErrorDataPojo);

                            ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                            ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());

                            formulaConditionList.addAll(leftFormulaConditionList);
                            ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                        }

                        // Finds the right item whose member key matches this right entry; without
                        // one there is no stored formula row to update.
                        RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
                        if (rightRuleRightItemDto == null) {
                            continue;
                        }

                        // Copy of the right formula members with the budget period member dropped;
                        // it replaces the full list only when an offset exists.
                        List<FormulaMemberDto> withoutBudgetPeriodFormulaMemberDtoList = rightRuleRightItemDto.getFormulaMemberList().stream().filter(item ->
                                !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimNumber())).collect(Collectors.toList());

                        // Offset for this right item; null means no offset was defined.
                        Integer integer = ruleDto.getOffsetMap().get(rightEntry.getKey());

                        // Dimensions present only on the right side get their None member appended
                        // to the right formula members, under the same rules as the left side.
                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        if (CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)) {
                            for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                                if (CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))) {
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if (dimension == null) {
                                    continue;
                                }
                                Member member = dimension.getMember(dimension.getShortNumber() + "None");
                                if (member == null) {
                                    continue;
                                }

                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member));
                            }
                        }

                        // True only when the right item contains a budget period member and an
                        // offset is set, e.g. 3 members of which 1 is budget period, with offset
                        // 1, gives true and keeps the other 2.
                        boolean budgetPeriodBoolean = (rightRuleRightItemDto.getFormulaMemberList().size() > withoutBudgetPeriodFormulaMemberDtoList.size())
                                && (integer != null);
                        // Nothing to change for this right item when neither the budget period
                        // removal nor any padding applies.
                        if (!budgetPeriodBoolean && CollectionUtils.isEmpty(rightMoreFormulaMemberList)) {
                            continue;
                        }

                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);

                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());

                        // One map per entry holding only this right item's key; entries for the
                        // same rule are merged below.
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);

                        List<FormulaMemberDto> finalRightMoreFormulaMemberList;
                        if (budgetPeriodBoolean) {
                            finalRightMoreFormulaMemberList = new ArrayList<>(withoutBudgetPeriodFormulaMemberDtoList);
                        } else {
                            finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        }
                        if (CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }

                        formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);
                    }
                }

                if (CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
                    return;
                }

                // Merge by rule id, keeping first seen order; the first entry of each rule becomes
                // the target, later non-empty values overwrite the execute range and use scope,
                // and right item maps are combined by member key.
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                    // The first entry is stored as the target itself, so merging into it also
                    // changes that entry; this is harmless because it is never read again.
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);

                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    }

                    if (CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }

                    if (MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                        } else {
                            itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                        }
                    }
                }

                // Three separate batches, one per column or table, because a rule may need any
                // subset of the three updates.
                DbBatchPojo executerangeDbBatchPojo = new DbBatchPojo();
                executerangeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                executerangeDbBatchPojo.setSqlString("update t_eb_bizruleset set fexecuterange=? where fid=?");
                executerangeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                // Right items are keyed by rule id plus member key, so each merged map entry
                // becomes one row update.
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();

                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if (leafFeature != null) {
                        executerangeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(leafFeature.getNumber(), ruleIdLong));
                    }

                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    if (CollectionUtils.isNotEmpty(formulaConditionList)) {
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList), ruleIdLong));
                    }

                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if (MapUtils.isNotEmpty(formulaMemberListMap)) {
                        for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()), ruleIdLong, formulaMemberListMapEntry.getKey()));
                        }
                    }
                }

                // All three batches run together at the end, inside the transaction, so a failure
                // leaves none of the changes applied.
                DbUtils.executeBatch(executerangeDbBatchPojo, usescopeDbBatchPojo, bizruleformulaaccDbBatchPojo);
            } catch (Exception e) {
                log.error(e);
                // Marks the transaction for rollback before rethrowing, so closing the handle
                // undoes the fbizmodels backfill as well.
                tx.markRollback();
                throw e;
            }
        }

    }
}
