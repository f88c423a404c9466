package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbExecutecase;
import kd.epm.eb.common.orm.EbExecutecaseRule;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/*
 * 业务规则工具列
 */
public class RuleUtils{

    public static void removeRuleMutexPojoList(Long model, List<Long> ruleIdLongList) {
        if (ObjUtils.nullOrZero(model) || CollectionUtils.isEmpty(ruleIdLongList)) {
            return;
        }
        LockUtils.removeMutexPojoList(ObjUtils.getString(model),
            LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * Builds and saves an execute case for the given rules plus every rule downstream of them in
     * the business model's dependency graph, ordered so that each rule comes after the rules it
     * depends on. Throws if the collection is empty or the first id does not exist.
     */
    public static EbExecutecase createExecuteCase(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空",
                    "RuleManagePlugin3_31", "epm-eb-formplugin", new Object[0]));
        }

        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fmodel").whereEqual("fid", firstRuleIdLong).getTarget();
        if (null == firstEbBizruleset) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则",
                    "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }

        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid",
                        "fmodel", "fbizctrlrangeid","fusescope")
                .whereIn("fid", ruleIdLongCollection).toRowList();
        // Only the input collection is checked here; an empty ebBizrulesetList is not caught and
        // would make get(0) below throw IndexOutOfBoundsException when none of the ids exist.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空",
                    "RuleManagePlugin3_31", "epm-eb-formplugin", new Object[0]));
        }

        Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(x -> x.getIdLong()).collect(Collectors.toSet());

        // The model and business model of the whole case are taken from the first row loaded, so
        // all the rules passed in are expected to share them.
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        // The cached rules of this business model are dropped before its dependency graph is read,
        // so the graph is built from current data rather than a stale cache.
        RuleService.getInstance().deleteRuleFromCache(ebBizruleset.getBizctrlrangeidLong());
        // 获取业务模型的规则依赖图
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance()
                .getDagGraphByBizmodel(ebBizruleset.getBizctrlrangeidLong());
        // 将GraphNode节点转换为String节点
        MutableGraph<String> mutableGraph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (GraphNode graphNode : graph.nodes()) {
            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }

        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()),
                    ObjUtils.getString(edge.nodeV().getNodeId()));
        }

        // 可达节点（即后置节点）
        Set<String> reachableNodeSet = ruleIdLongSet.stream()
                .map(x -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(x)))
                .flatMap(x -> x.stream()).collect(Collectors.toSet());

        // Restricting to the reachable set keeps only edges among those rules, so depth in the
        // tree measures dependency among the rules that will run.
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);
        // 按照依赖关系排序（深度和顺序）
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);

        // Input order is captured as strings because the graph nodes are string ids; it breaks
        // ties between rules at the same depth so the caller's order wins.
        List<String> ruldIdStringList = ruleIdLongCollection.stream().map(x -> ObjUtils.getString(x))
                .collect(Collectors.toList());
        // Sort key is depth first, then position in the input (1-based), then the tree's own
        // order. Nodes not in the input get Integer.MAX_VALUE, so at equal depth dependent rules
        // the caller did not list come after listed ones. Example: input [7, 3], both depth 1,
        // gives 7 (key 1) before 3 (key 2).
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator = Comparator
                .comparing(RelationGraphNodePojoTree::getDeepInteger).thenComparing(x -> {
                    int indexInt = ruldIdStringList.indexOf(x.getCurrentString());
                    if (indexInt < 0) {
                        return Integer.MAX_VALUE;
                    }
                    return indexInt + 1;
                })
                .thenComparing(RelationGraphNodePojoTree::getOrderInteger);

        List<Long> sortedNodeIdLongList = RelationGraphUtils
                .getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree).stream()
                .filter(x -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(x.getCurrentString()))
                .sorted(relationGraphNodePojoTreeComparator).map(x -> ObjUtils.getLong(x.getCurrentString()))
                .collect(Collectors.toList());

        // Reachable rules that were not requested are loaded too, so the case also runs every
        // downstream rule. If none exist or none load, the original rows are reused as they are.
        List<EbBizruleset> needSortEbBizrulesetList = LambdaUtils.get(() -> {
            List<Long> extraRuleIdLongList = sortedNodeIdLongList.stream().filter(x -> !ruleIdLongSet.contains(x))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(extraRuleIdLongList)) {
                return ebBizrulesetList;
            }

            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid", "fusescope")
                    .whereIn("fid", extraRuleIdLongList).toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return ebBizrulesetList;
            }

            return ListUtils.union(ebBizrulesetList, extraEbBizrulesetList);
        });

        // Rows are put in the graph order from sortedNodeIdLongList. A row whose id is absent
        // there gets indexOf -1, key 0, and sorts to the front.
        needSortEbBizrulesetList = needSortEbBizrulesetList.stream()
                .sorted(Comparator
                        .comparing(x -> sortedNodeIdLongList.indexOf(x.getIdLong()) + 1))
                .collect(Collectors.toList());

        EbExecutecase ebExecutecase = new EbExecutecase();
        ebExecutecase.setIdLong(GlobalIdUtil.genGlobalLongId());
        // The number and name come from the new global id, so each generated case is unique, e.g.
        // id 123 gives "ZD-123".
        ebExecutecase.setNumberString("ZD-" + ebExecutecase.getIdLong());
        ebExecutecase.setNameString(ebExecutecase.getNumberString());
        ebExecutecase.setModelidLong(ebBizruleset.getModelLong());
        ebExecutecase.setBusinessmodelidLong(ebBizruleset.getBizctrlrangeidLong());
        ebExecutecase.setRuleamountLong(ObjUtils.getLong(needSortEbBizrulesetList.size()));

        List<EbExecutecaseRule> ebExecutecaseRuleList = needSortEbBizrulesetList.stream().map(x -> {
            EbExecutecaseRule ebExecutecaseRule = new EbExecutecaseRule();
            ebExecutecaseRule.setEntryidLong(GlobalIdUtil.genGlobalLongId());
            ebExecutecaseRule.setIdLong(ebExecutecase.getIdLong());
            ebExecutecaseRule.setBizruleidLong(x.getIdLong());
            ebExecutecaseRule.setScopeString(x.getUsescopeString());
            return ebExecutecaseRule;
        }).collect(Collectors.toList());

        Date date = TimeServiceHelper.now();
        Long userIdLong = UserUtils.getUserId();
        DynamicObject bizruledimfilterDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruledimfilter");
        bizruledimfilterDynamicObject.set("id", ebExecutecase.getIdLong());
        bizruledimfilterDynamicObject.set("name", ebExecutecase.getNameString());
        bizruledimfilterDynamicObject.set("number", ebExecutecase.getNumberString());
        bizruledimfilterDynamicObject.set("model", ebExecutecase.getModelidLong());
        bizruledimfilterDynamicObject.set("businessmodel", ebExecutecase.getBusinessmodelidLong());
        bizruledimfilterDynamicObject.set("ruleamount", ebExecutecase.getRuleamountLong());
        bizruledimfilterDynamicObject.set("createtime", date);
        bizruledimfilterDynamicObject.set("modifytime", date);
        bizruledimfilterDynamicObject.set("creator", userIdLong);
        bizruledimfilterDynamicObject.set("modifier", userIdLong);

        DynamicObjectCollection ruleentityDynamicObjectCollection = bizruledimfilterDynamicObject
                .getDynamicObjectCollection("ruleentity");
        // The entry collection is cleared before filling, so the saved entries match the sorted
        // list exactly.
        ruleentityDynamicObjectCollection.clear();

        for (int i = 0; i < ebExecutecaseRuleList.size(); i++) {
            EbExecutecaseRule ebExecutecaseRule = ebExecutecaseRuleList.get(i);
            DynamicObject dynamicObject = ruleentityDynamicObjectCollection.addNew();
            dynamicObject.set("bizrule", ebExecutecaseRule.getBizruleidLong());
            dynamicObject.set("scope", ebExecutecaseRule.getScopeString());
            // seq is 1-based and follows the sorted order, which is the order in which the rules
            // run.
            dynamicObject.set("seq", ObjUtils.getLong(i + 1));
        }
        SaveServiceHelper.save(new DynamicObject[]{bizruledimfilterDynamicObject});
        return ebExecutecase;
    }

    /**
     * Draws sizeInt numbers from the coding rule of epm_rule_auto_increment for one model. Leading
     * zeros are removed before parsing, so "0007" becomes 7. A blank or non-numeric value fails
     * the whole call.
     */
    public static List<Long> getRuleAutoIncrementNumberLongList(Long modelIdLong, int sizeInt) {
        if (ObjUtils.nullOrZero(modelIdLong)) {
            throw new KDBizException(ResManager.loadResFormat("体系ID不可为空",
                    "RuleErrorInfo_31", "epm-eb-formplugin", new Object[0]));
        }

        List<DynamicObject> dynamicObjectList = new ArrayList<>(sizeInt);
        for (int i = 0; i < sizeInt; i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_rule_auto_increment");
            dynamicObject.set("modelid", modelIdLong);
            dynamicObjectList.add(dynamicObject);
        }

        List<String> numberStringList = CodeRuleServiceUtils.getNumberStringList("epm_rule_auto_increment", dynamicObjectList);
        if (CollectionUtils.isEmpty(numberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败",
                    "RuleErrorInfo_30", "epm-eb-formplugin", new Object[0]));
        }

        return numberStringList.stream().map(x -> {
            if (StringUtils.isBlank(x)) {
                throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败",
                        "RuleErrorInfo_30", "epm-eb-formplugin", new Object[0]));
            }
            // After the zeros are stripped, a value made only of zeros becomes empty, and
            // isCreatable then rejects it.
            x = x.replaceAll("^(0+)", "");
            if (!NumberUtils.isCreatable(x)) {
                throw new KDBizException(ResManager.loadResFormat("获取业务规则自增序号失败",
                        "RuleErrorInfo_30", "epm-eb-formplugin", new Object[0]));
            }
            return NumberUtils.createLong(x);
        }).collect(Collectors.toList());
    }

    /**
     * 判断是否为子体系（体系层级大于1）
     */
    public static boolean getSubModelBoolean(Long modelIdLong) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        return modelCacheHelper.getModelobj().getLevelLong() != null
                && modelCacheHelper.getModelobj().getLevelLong() > 1;
    }

    /**
     * Sorts each member-type formula's non-main members into dimension sequence order. It uses one
     * given formula, or all formulas of the row when formulaPojo is null.
     */
    public static void sortFormulaPojo(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        List<FormulaPojo> formulaPojoList = LambdaUtils.get(() -> {
            if (formulaPojo == null) {
                return ruleManageRowPojo.getFormulaPojoList();
            } else {
                return Lists.newArrayList(formulaPojo);
            }
        });
        if (CollectionUtils.isEmpty(formulaPojoList)) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<kd.epm.eb.common.model.Dimension> leftDimensionList = DatasetServiceHelper.getInstance()
                .listDimensionByDatasetId(getLeftDataSetIdLong(ruleManageRowPojo));
        for (FormulaPojo itemFormulaPojo : formulaPojoList) {
            if (!"member".equals(itemFormulaPojo.getTypeString())) {
                continue;
            }

            List<FormulaMembPojo> notMainMemberList = itemFormulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }

            String currentFormulaPojoAccountMemberNumberString =
                    notMainMemberList.stream().filter(x -> SysDimensionEnum.Account.getNumber().equals(x.getDimNumber()))
                            .map(x -> x.getNumberString()).findFirst().orElse(null);

            // When an account member is present, the dimension order comes from that account's
            // dataset. Otherwise the left dataset's dimensions are used.
            List<kd.epm.eb.common.model.Dimension> rightDimensionList = LambdaUtils.get(() -> {
                if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) {
                    return leftDimensionList;
                }

                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), currentFormulaPojoAccountMemberNumberString);
                return DatasetServiceHelper.getInstance()
                        .listDimensionByDatasetId(accountMember.getDatasetId());
            });

            // Account is put in with id 0 so it takes part in the order. Because add(0) changes
            // the list that was returned, in the fallback case the shared leftDimensionList gains
            // one extra Account entry for each formula it serves.
            kd.epm.eb.common.model.Dimension accountDim =
                    new kd.epm.eb.common.model.Dimension(0L, SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.Account.getNumber());
            rightDimensionList.add(0, accountDim);
            List<kd.epm.eb.common.model.Dimension> scopeOfMemberDimensionList = rightDimensionList.stream()
                    .sorted(Comparator.comparingInt(kd.epm.eb.common.model.Dimension::getSeq)).collect(Collectors.toList());

            List<String> scopeOfMemberDimensionNumberStringList = scopeOfMemberDimensionList.stream().map(x -> x.getNumber()).collect(Collectors.toList());

            // A member whose dimension is not in the list gets indexOf -1 and moves ahead of all
            // known dimensions.
            notMainMemberList = notMainMemberList.stream().sorted(Comparator.comparing(x -> scopeOfMemberDimensionNumberStringList.indexOf(x.getDimNumber()))).collect(Collectors.toList());

            itemFormulaPojo.setNotMainMemberList(notMainMemberList);
        }
    }

    /**
     * 获取科目成员所属的数据集ID
     */
    public static Long getDatesetIdLong(Long modelIdLong, RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // For an account-dimension row, the dataset comes from the first formula's member.
        // Otherwise it comes from the first account member in the rule range, and the result is
        // null when there is none.
        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            String accountMemberNumberString = ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
            return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString).getDatasetId();
        }

        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), x -> SysDimensionEnum.Account.getNumber().equals(x.getNumberString()));
        if (ruleRangePojo != null && !CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                    ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
            if (member == null) {
                return null;
            } else {
                return member.getDatasetId();
            }
        } else {
            return null;
        }
    }

    public static String getAutoIncrementRuleNumberString(RuleManageRowPojo ruleManageRowPojo) {
        List<Long> ruleAutoIncrementNumberLongList = getRuleAutoIncrementNumberLongList(
                ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()), 1);
        return getBaseNumberString(ruleManageRowPojo) + ruleAutoIncrementNumberLongList.get(0);
    }

    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo) {
        return getBaseNumberString(ruleManageRowPojo, ruleManageRowPojo.getFormulaPojoList().get(0));
    }

    /**
     * Every number shares one base prefix. LambdaUtils.getList is expected to pass indexes from 0
     * to sizeInteger - 1, which match the drawn numbers one to one.
     */
    public static List<String> getAutoIncrementRuleNumberStringList(RuleManageRowPojo ruleManageRowPojo, Integer sizeInteger) {
        List<Long> ruleAutoIncrementNumberLongList = getRuleAutoIncrementNumberLongList(
                ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()), sizeInteger);
        String baseNumberString = getBaseNumberString(ruleManageRowPojo);
        return LambdaUtils.getList(sizeInteger, i -> {
            return baseNumberString + ruleAutoIncrementNumberLongList.get(i);
        });
    }

}
