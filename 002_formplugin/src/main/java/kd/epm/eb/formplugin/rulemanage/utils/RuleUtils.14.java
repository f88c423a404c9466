package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.AssertUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    /**
     * 校验并重新梳理
     */
    public static void checkAndReorganize(OpenRulePojo openRulePojo, ModelPojo pojo) {

        // This first pass always runs, even when checks are ignored. It fills property-value
        // expansions so the editor can display them whatever the check setting.
        LambdaUtils.run(() -> {
            List<RuleManageRowPojo> ruleManageRowPojoList = pojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                return;
            }

            LambdaUtils.run(() -> {
                // A single row cannot conflict with itself, so the comparison is skipped.
                if (ruleManageRowPojoList.size() == 1) {
                    return;
                }
                RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
                // Every row is compared with the first row on both model id and business model id.
                // Any mismatch rejects the whole batch, so all later per-row cache lookups belong
                // to one model.
                List<RuleManageRowPojo> notSameModelOrBizctrlrangeRuleManageRowPojoList = ruleManageRowPojoList.stream().filter(item -> {
                    return !item.getModelIdLongString().equals(firstRuleManageRowPojo.getModelIdLongString()) || !item.getBusinessModelIdLongString().equals(firstRuleManageRowPojo.getBusinessModelIdLongString());
                }).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(notSameModelOrBizctrlrangeRuleManageRowPojoList)) {
                    return;
                }
                throw new KDBizException(ResManager.loadKDString("规则应来自同一体系的同一业务模型", "RuleManagePlugin2_118", "epm-eb-formplugin"));
            });
            for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {

                List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                    continue;
                }

                Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

                for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {

                    List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                    if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                        continue;
                    }

                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                        if (!Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                            continue;
                        }
                        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                        // The members matching a property value are resolved from the property
                        // cache. A property flag with no matching members leaves the member's
                        // expansion list unchanged.
                        List<Member> memberList = MemberPropCache.getMembersByPropValues(modelIdLong, ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());
                        if (CollectionUtils.isEmpty(memberList)) {
                            continue;
                        }
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                        Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());
                        // Property lookup can return members outside the business model's view.
                        // These are kept only if their number also exists in the view for this
                        // dimension.
                        Set<String> memberNumberStringSet = modelCacheHelper.getMembers(viewIdLong, ruleRangePojo.getNumberString()).stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                            continue;
                        }
                        memberList = memberList.stream().filter(item -> memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(memberList)) {
                            continue;
                        }

                        List<RuleRangMemberPojo> propValueRuleRangMemberPojoList = memberList.stream().map(member -> {
                            RuleRangMemberPojo propValueRuleRangMemberPojo = new RuleRangMemberPojo();
                            propValueRuleRangMemberPojo.setNumberString(member.getNumber());
                            propValueRuleRangMemberPojo.setNameString(member.getName());
                            propValueRuleRangMemberPojo.setLeafBoolean(member.isLeaf());
                            return propValueRuleRangMemberPojo;
                        }).collect(Collectors.toList());

                        ruleRangMemberPojo.setPropValueRuleRangMemberPojoList(propValueRuleRangMemberPojoList);
                    }

                }

            }

        });


        // When the caller asks to ignore check results, this returns before checkRange runs, so no
        // alert is built at all. The check at the end only applies when this branch is not taken.
        if (openRulePojo != null && Boolean.TRUE.equals(openRulePojo.getIgnoreCheckResultBoolean())) {
            return;
        } else {
            List<RuleManageRowPojo> ruleManageRowPojoList = pojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
            }
            for (int index = 0; index < ruleManageRowPojoList.size(); index++) {
                RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(index);

                // A blank number is normalised to an empty string so the substring test on the
                // left-hand side below never sees null.
                if (StringUtils.isBlank(ruleManageRowPojo.getNumberString())) {
                    ruleManageRowPojo.setNumberString("");
                }

                // A missing or non-positive order number is replaced with the one-based position,
                // so that error messages name a row. For example, the third row gets 3.
                if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                    ruleManageRowPojo.setOrderNumberInteger(index + 1);
                }

                // The name is required and limited to 100 characters, and the note is limited to
                // 300.
                AssertUtils.isBlank(ruleManageRowPojo.getNameString(), ResManager.loadResFormat("第%1行规则名称不可为空", "RuleErrorInfo_29", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));

                AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则名称", "RuleErrorInfo_50", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()), 100, ruleManageRowPojo.getNameString());

                AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则注释", "RuleErrorInfo_51", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()), 300, ruleManageRowPojo.getNoteString());

                List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择", "RuleErrorInfo_58", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }

                Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());

                // Property-based range members are reorganized before empty ranges are filtered
                // out, so a range that becomes empty here is also dropped.
                RuleJsUtils.reorganizePropValueRuleRangMemberPojoList(ruleRangePojoList, ruleManageRowPojo);

                // Null ranges and ranges with no members are removed. The row keeps only the
                // filtered list, so later lookups by dimension number see just the populated
                // ranges.
                ruleRangePojoList = ruleRangePojoList.stream().filter(ruleRangePojo -> ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围未设置任何维度成员，请选择", "RuleErrorInfo_58", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }
                ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

                // Rules not written on the metric dimension must pick at least one metric member
                // in their range.
                if (!SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    LambdaUtils.run(() -> {
                        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
                        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘度量’未选择成员，请选择", "RuleErrorInfo_56", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                    });
                }

                // Rules not written on the account dimension must pick at least one account
                // member, and all of them must come from one dataset.
                if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    LambdaUtils.run(() -> {
                        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’未选择成员，请选择", "RuleErrorInfo_59", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        // 科目成员范围中的所有成员来自一个数据集
                        Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream().map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), item.getNumberString()).getDatasetId()).collect(Collectors.toSet());
                        if (dataSetIdLongSet.size() != 1) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查", "RuleErrorInfo_60", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                    });

                }

                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
                }
                // Null terms and blank text terms are dropped. If nothing is left, the row counts
                // as having no rule.
                formulaPojoList = formulaPojoList.stream().filter(item -> {
                    if (item == null) {
                        return false;
                    }
                    if ("text".equals(item.getTypeString()) && StringUtils.isBlank(item.getValueString())) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
                }
                ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
                FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
                // The first term is the left-hand side and must be a member term.
                if (!"member".equals(firstFormulaPojo.getTypeString())) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查", "RuleErrorInfo_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }
                String numberString = ruleManageRowPojo.getNumberString();
                // The row number is cut after its last colon, keeping the colon and everything
                // before it, and must end with the base number of the left-hand member. A number
                // without a colon gives an empty prefix, so only an empty base number passes. This
                // ties the stored number to the left-hand side, so a changed left-hand member is
                // rejected.
                if (!numberString.substring(0, numberString.lastIndexOf(":") + 1).endsWith(getBaseNumberWithoutModelNumberString(ruleManageRowPojo, firstFormulaPojo))) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则的左等式不允许修改", "RuleErrorInfo_61", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }

                Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

                // The left member is resolved through the business model's view for the rule
                // dimension. If it is not found, the row fails with the same message as a
                // non-member left side.
                Member leftMember = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewMap.get(ruleManageRowPojo.getDimensionNumberString()), firstFormulaPojo.getNumberString());
                if (leftMember == null) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查", "RuleErrorInfo_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }

                boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString());
                // Non-account rules take the account from the first member of the account range.
                // This relies on the earlier check that all account range members share one
                // dataset, so any member gives the same dimension set.
                Long leftAccountMemberIdLong = LambdaUtils.get(() -> {
                    if (accountDimensionBoolean) {
                        return leftMember.getId();
                    } else {
                        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                        return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString()).getId();
                    }
                });

                for (int formulaIndex = 1; formulaIndex < formulaPojoList.size(); formulaIndex++) {
                    FormulaPojo rightFormulaPojo = formulaPojoList.get(formulaIndex);
                    // Only member terms with non-main members are checked. Each non-account
                    // dimension they use must exist in the dataset of their account.
                    if ("member".equals(rightFormulaPojo.getTypeString())) {
                        List<FormulaMembPojo> notMainMemberList = rightFormulaPojo.getNotMainMemberList();
                        if (CollectionUtils.isEmpty(notMainMemberList)) {
                            continue;
                        }

                        Member rightMember = LambdaUtils.get(() -> {
                            if (accountDimensionBoolean) {
                                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), rightFormulaPojo.getNumberString());
                            } else {
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    return null;
                                }
                                FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(notMainMemberList, item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                                if (formulaMembPojo == null) {
                                    return null;
                                }
                                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaMembPojo.getNumberString());
                            }
                        });

                        // When no right-hand account member can be resolved, the left-hand account
                        // member's dimensions are used instead. A right term without its own
                        // account is then checked against the dataset of the left side.
                        long rightAccountMemberIdLong = leftAccountMemberIdLong;
                        if (rightMember != null) {
                            rightAccountMemberIdLong = rightMember.getId();
                        }
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = DatasetServiceHelper.getInstance().listDimensionByAccountId(rightAccountMemberIdLong, modelIdLong);
                        Set<String> dimensionNumberStringSet = rightDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());

                        for (FormulaMembPojo rightNotMainFormulaMembPojo : notMainMemberList) {
                            if (SysDimensionEnum.Account.getNumber().equals(rightNotMainFormulaMembPojo.getDimNumber())) {
                                continue;
                            }
                            if (dimensionNumberStringSet.contains(rightNotMainFormulaMembPojo.getDimNumber())) {
                                continue;
                            }
                            // The message shows the term as value(number) and the dimension as
                            // name(number). An unknown dimension shows an empty name.
                            String rightFormulaPojoString = StrUtils.format("{}({})", rightFormulaPojo.getValueString(), rightFormulaPojo.getNumberString());
                            String rightNotMainFormulaMembPojoString = StrUtils.format("{}({})", LambdaUtils.get(() -> {
                                Dimension dimension = modelCacheHelper.getDimension(rightNotMainFormulaMembPojo.getDimNumber());
                                if (dimension == null) {
                                    return "";
                                }
                                return dimension.getName();
                            }), rightNotMainFormulaMembPojo.getDimNumber());
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则%2成员范围中的“%3”维度在当前数据集中不存在，请检查", "RuleErrorInfo_40", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), rightFormulaPojoString, rightNotMainFormulaMembPojoString));
                        }
                    }
                }

                // 规则整体维度的聚合校验
                if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    // When a rule is written on the metric dimension, an aggregated left member is
                    // only allowed with the leaf-only member type.
                    if (leftMember.hasAgg() && LeafFeature.LEAF != leafFeature) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式为聚合类型，适用成员类型只能为仅明细", "RuleErrorInfo_41", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                } else {
                    // 规则适用范围度量维聚合校验
                    LambdaUtils.run(() -> {
                        RuleRangePojo metricRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
                        if (metricRuleRangePojo == null) {
                            return;
                        }
                        // Only the first metric member of the range is checked for aggregation.
                        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), metricRuleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
                        if (metricMember.hasAgg() && LeafFeature.LEAF != leafFeature) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中度量的成员为聚合类型，适用成员类型只能为仅明细", "RuleErrorInfo_42", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                    });
                }

                // 规则范围中完备性校验
                List<kd.epm.eb.common.model.Dimension> leftDimensionList = DatasetServiceHelper.getInstance().listDimensionByAccountId(leftAccountMemberIdLong, modelIdLong);
                Set<String> dimensionNumberStringSet = leftDimensionList.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());

                for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                    if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                        continue;
                    }
                    if (dimensionNumberStringSet.contains(ruleRangePojo.getNumberString())) {
                        continue;
                    }
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中的“%2”维度在当前数据集中不存在，请检查", "RuleErrorInfo_43", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), ruleRangePojo.getNameString()));
                }

                if (LeafFeature.NOTLEAF == leafFeature) {
                    // The rule only fails when three things hold: the range covers exactly as many
                    // dimensions as the left dataset, the left member is a leaf, and no range
                    // member is a non-leaf. If the range covers fewer dimensions, the missing ones
                    // are treated as still allowing non-leaf cells.
                    if (ruleRangePojoList.size() == leftDimensionList.size() && leftMember.isLeaf() && !RuleJsUtils.getIncludeNotLeafMemberBoolean2(ruleManageRowPojo)) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅非明细”，左等式或适用范围成员中必须包含非明细成员", "RuleErrorInfo_44", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                } else {
                    if (LeafFeature.LEAF == leafFeature) {
                        if (!leftMember.isLeaf()) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”时左等式只能为明细成员", "RuleErrorInfo_45", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        RuleJsUtils.includeLeafMemberBoolean(ruleManageRowPojo);
                        // For leaf-only rules, the property-value expansions are rebuilt after the
                        // leaf adjustment, this time with the leaf feature. The earlier call at
                        // the top of the loop did not filter by leaf status.
                        RuleJsUtils.reorganizePropValueRuleRangMemberPojoList(ruleRangePojoList, leafFeature, ruleManageRowPojo);
                    }
                }


            }

            // 成员范围校验
            RuleJsUtils.checkScopeOfMember(pojo);

        }

        // 规则整体维度的完备性校验
        DynamicAlertPojo dynamicAlertPojo = checkRange(pojo);

        // 如果有错误，就抛出异常
        LambdaUtils.run(() -> {
            // A null result means the range check found nothing to report.
            if (dynamicAlertPojo == null) {
                return;
            }
            // Checked again here because checkRange also runs on the path where the ignore flag is
            // not set.
            if (openRulePojo != null && BooleanUtils.isTrue(openRulePojo.getIgnoreCheckResultBoolean())) {
                return;
            }
            throw new DynamicAlertException(dynamicAlertPojo);
        });

    }
}
