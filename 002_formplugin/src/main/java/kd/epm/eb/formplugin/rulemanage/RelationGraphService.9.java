package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ShowBizRuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class RelationGraphService {

    /**
     * Handles the dimension-combination picker closing on a graph node. It swaps that node's
     * detail rows for the rows of the business rule matched by the first chosen row, drops every
     * node after the clicked one, pushes the model to the page script and saves the tracking data
     * back to the page cache.
     */
    public static void ruleSelectDimensionCombinationCallback(RelationGraphPlugin relationGraphPlugin, DynamicEntryEntityPojo dynamicEntryEntityPojo) {
        // 获取区域参数
        Map<String, String> paramMap = dynamicEntryEntityPojo.getParamMap();
        RelationGraphActionPojo relationGraphActionPojo = JsonUtils.readValue(paramMap.get(RelationGraphActionPojo.class.getName()), RelationGraphActionPojo.class);

        // 获取单元格数据追踪
        Map<String, String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP",
                new TypeReference<Map<String, String>>() {
                });
        RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()),
                RelationGraphDataTrackingPojo.class);

        // 获取当前节点的追踪项
        RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(),
                item -> RelationGraphDataTrackingTypeEnum.NODE.name()
                        .equals(item.getTypeString())
                        && relationGraphActionPojo.getIdString()
                        .equals(item.getCurrentNodeIdString()));
        // Returns quietly when the clicked node has no NODE tracking item, since there are no
        // cells to choose from.
        if (cellRelationGraphDataTrackingItemPojo == null) {
            return;
        }

        // 获取当前节点单元格集合
        List<CellPojo> cellPojoList = cellRelationGraphDataTrackingItemPojo.getCellPojoList();

        // 获取当前指标体系
        RelationGraphModelPojo relationGraphModelPojo = CacheUtils.get(relationGraphPlugin.getPageCache(), RelationGraphModelPojo.class.getName(),
                RelationGraphModelPojo.class);

        // 获取当前被点击节点
        RelationGraphNodePojo relationGraphNodePojo = LambdaUtils.getTarget(relationGraphModelPojo.getFullRelationGraphDataPojo()
                        .getRelationGraphNodePojoList(),
                item -> item != null && item.getIdString()
                        .equals(relationGraphActionPojo.getIdString()));

        List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
        // An empty selection means the picker was closed without a choice, so nothing changes.
        if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList)) {
            return;
        }
        // Selected indices are positions in the node's own cell list. An index past its end
        // throws, so the picker rows must match cellPojoList one to one.
        List<CellPojo> selectCellPojoList = outputSelectRowIndexIntegerList.stream()
                .map(cellPojoList::get)
                .collect(Collectors.toList());

        // 计算被点击节点单元格的指标体系
        RelationGraphModelPojo itemRelationGraphModelPojo = LambdaUtils.get(() -> {
            // 从缓存中读取
            Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap = cellRelationGraphDataTrackingItemPojo.getItemRelationGraphModelPojoMap();
            if (itemRelationGraphModelPojoMap == null) {
                itemRelationGraphModelPojoMap = new LinkedHashMap<>(16);
                cellRelationGraphDataTrackingItemPojo.setItemRelationGraphModelPojoMap(itemRelationGraphModelPojoMap);
            }
            // The cache key is only the first selected row index, and only the first selected cell
            // drives the rule lookup below. Other selected rows never change which model is used.
            String indexString = ObjUtils.getString(outputSelectRowIndexIntegerList.get(0));
            if (itemRelationGraphModelPojoMap.containsKey(indexString)) {
                return itemRelationGraphModelPojoMap.get(indexString);
            }

            // 根据选中单元格的维度组合获取业务规则
            ReportShowBizRuleBo rightReportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(selectCellPojoList.get(0).getDimensionAndMemberStringMap(),
                    relationGraphDataTrackingPojo.getModelIdLong(), getAnalysisContext(relationGraphPlugin.getView()));
            if (rightReportShowBizRuleBo == null) {
                // The null is stored on purpose. containsKey then returns true, so picking the
                // same unmatched row again skips the rule lookup and goes straight to the tip.
                itemRelationGraphModelPojoMap.put(indexString, null);
                return null;
            }
            RelationGraphModelPojo targetItemRelationGraphModelPojo = getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, relationGraphDataTrackingPojo.getModelIdLong());
            itemRelationGraphModelPojoMap.put(indexString, targetItemRelationGraphModelPojo);
            return targetItemRelationGraphModelPojo;
        });
        // 指标体系为空直接提示
        if (itemRelationGraphModelPojo == null) {
            // Shows a tip and leaves the graph unchanged when no business rule matches the chosen
            // dimension combination.
            relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 左侧单元格相同直接返回
        RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = relationGraphNodePojo.getRelationGraphNodeDataPojo()
                .getRelationGraphNodeDataAreaPojo();
        // Row 2 is the first row after the two kept header rows, so its first cell marks which
        // rule is already merged into this node. If it matches the first cell of the target
        // model's first row, the same rule is already shown and nothing is redone.
        if (relationGraphNodeDataAreaPojo.getRelationGraphNodeDataRowPojoList().size() > 2) {
            RelationGraphNodeDataCellPojo leftRelationGraphNodeDataCellPojo = relationGraphNodeDataAreaPojo.getRelationGraphNodeDataRowPojoList()
                    .get(2)
                    .getRelationGraphNodeDataCellPojoList()
                    .get(0);
            RelationGraphNodeDataCellPojo targetRelationGraphNodeDataCellPojo = itemRelationGraphModelPojo.getRelationGraphDataPojo()
                    .getRelationGraphNodePojoList()
                    .get(0)
                    .getRelationGraphNodeDataPojo()
                    .getRelationGraphNodeDataAreaPojo()
                    .getRelationGraphNodeDataRowPojoList()
                    .get(0)
                    .getRelationGraphNodeDataCellPojoList()
                    .get(0);
            if (leftRelationGraphNodeDataCellPojo.getIdString()
                    .equals(targetRelationGraphNodeDataCellPojo.getIdString())) {
                return;
            }
        }

        // 合并指标体系
        LambdaUtils.run(() -> {
            RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo = JsonUtils.readValue((String) itemRelationGraphModelPojo.getCustomParamMap()
                            .get(RelationGraphDataTrackingPojo.class.getName()),
                    RelationGraphDataTrackingPojo.class);
            List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList = targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();
            // 迁移指标体系中的单元格
            LambdaUtils.run(() -> {
                if (CollectionUtils.isEmpty(targetRelationGraphDataTrackingItemPojoList)) {
                    return;
                }
                // 获取单元格集合
                Set<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoSet = targetRelationGraphDataTrackingItemPojoList.stream()
                        .filter(item -> RelationGraphDataTrackingTypeEnum.CELL.name()
                                .equals(item.getTypeString()))
                        .collect(Collectors.toSet());
                // 迁移单元格
                relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList()
                        .addAll(cellRelationGraphDataTrackingItemPojoSet);
                // 获取左侧单元格
                RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(cellRelationGraphDataTrackingItemPojoSet,
                        item -> BooleanUtils.isTrue(item.getLeftBoolean()));
                if (leftCellRelationGraphDataTrackingItemPojo == null) {
                    return;
                }
                // 获取后继节点为当前被点击节点的节点追踪项
                RelationGraphDataTrackingItemPojo beforeRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(),
                        item -> {
                            // 仅匹配节点类型
                            if (!RelationGraphDataTrackingTypeEnum.NODE.name()
                                    .equals(item.getTypeString())) {
                                return false;
                            }
                            // 后继节点为当前被点击节点
                            return relationGraphNodePojo.getIdString()
                                    .equals(item.getLaterNodeIdString());
                        });
                if (beforeRelationGraphDataTrackingItemPojo == null) {
                    return;
                }
                // 赋值
                Set<String> laterNodeLeftCellIdStringSet = beforeRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
                if (laterNodeLeftCellIdStringSet == null) {
                    laterNodeLeftCellIdStringSet = new LinkedHashSet<>(16);
                    beforeRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
                }
                // Records the target's left cell on the tracking item whose later node is the
                // clicked node. The link from the previous node's cell to the newly merged rows is
                // then kept across callbacks.
                laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
            });

            // 合并指标体系中的单元格边框集合
            LambdaUtils.run(() -> {
                if (itemRelationGraphModelPojo.getRelationGraphShowBoxParent() == null) {
                    return;
                }
                // 获取节点中的指标体系当前节点单元格边框集合
                List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = itemRelationGraphModelPojo.getRelationGraphShowBoxParent()
                        .getRelationGraphShowBoxPojoList();
                if (CollectionUtils.isEmpty(relationGraphShowBoxPojoList)) {
                    return;
                }
                // 赋值
                relationGraphModelPojo.getRelationGraphShowBoxParent()
                        .getRelationGraphShowBoxPojoList()
                        .addAll(relationGraphShowBoxPojoList);
            });

            LambdaUtils.run(() -> {
                List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodePojo.getRelationGraphNodeDataPojo()
                        .getRelationGraphNodeDataAreaPojo()
                        .getRelationGraphNodeDataRowPojoList();
                // 只保留前两行
                relationGraphNodeDataRowPojoList = relationGraphNodeDataRowPojoList.subList(0, 2);
                // 追加目标节点的行
                List<RelationGraphNodeDataRowPojo> targetRelationGraphNodeDataRowPojoList = itemRelationGraphModelPojo.getRelationGraphDataPojo()
                        .getRelationGraphNodePojoList()
                        .get(0)
                        .getRelationGraphNodeDataPojo()
                        .getRelationGraphNodeDataAreaPojo()
                        .getRelationGraphNodeDataRowPojoList();
                relationGraphNodeDataRowPojoList.addAll(targetRelationGraphNodeDataRowPojoList);
                relationGraphNodePojo.getRelationGraphNodeDataPojo()
                        .getRelationGraphNodeDataAreaPojo()
                        .setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);
                // 第一个的顶部边框补齐
                RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = targetRelationGraphNodeDataRowPojoList.get(0);
                StylePojo stylePojo = relationGraphNodeDataRowPojo.getStylePojo();
                if (stylePojo == null) {
                    stylePojo = new StylePojo();
                    relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
                }
                // The first appended row directly follows the two kept rows, so it gets a top
                // border to separate them. A missing style object is created first so the border
                // is never lost.
                stylePojo.setBorderTopString("#b2b2b2 solid 1px");
            });
        });

        // 移除被点击节点之后的节点
        // 获取当前图的所有节点Id，取差集
        Set<String> currentNodeIdStringSet = relationGraphModelPojo.getRelationGraphDataPojo()
                .getRelationGraphNodePojoList()
                .stream()
                .map(RelationGraphNodePojo::getIdString)
                .collect(Collectors.toSet());
        MutableGraph<String> graph = RelationGraphUtils.getGraph(relationGraphModelPojo.getFullRelationGraphDataPojo());
        // Every node reachable after the clicked node in the full graph is removed from the
        // visible set, so only the clicked node and the nodes before it remain.
        currentNodeIdStringSet.removeAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(graph, relationGraphNodePojo.getIdString()));
        // 过滤节点
        relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(relationGraphModelPojo.getFullRelationGraphDataPojo(),
                currentNodeIdStringSet));
        // 校验是否需要重组指标体系
        RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);

        EventPojo eventPojo = new EventPojo();
        // Suppresses the control's default handling, so only the eval scripts below run.
        eventPojo.setPreventDefaultBoolean(true);
        EvalPojo evalPojo = new EvalPojo();
        evalPojo.setConsoleBoolean(true);
        // 设置要执行的事件
        List<String> evalStringList = new ArrayList<>(16);
        // The box list is cleared before the new model is set, so boxes from the earlier layout
        // are not drawn over the new one.
        evalStringList.add("Vue.set(vm.$data, 'relationGraphShowBoxPojoList', [])");
        // The {} placeholder receives the model JSON with null fields left out. The final eval
        // then redraws the graph from this Vue data.
        evalStringList.add(StrUtils.format("Vue.set(vm.$data, 'relationGraphModelPojo', {});",
                new Object[]{JsonUtils.getWithoutNullJsonString(relationGraphModelPojo)}));
        evalStringList.add("vm.$options.methods.updateRelationGraphByVueData();");
        evalPojo.setEvalStringList(evalStringList);
        eventPojo.setEvalPojo(evalPojo);
        RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), null, "eval", EventUtils.getEventEvalString(eventPojo), null);

        // 写回缓存
        customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
        // Saving the updated tracking data lets later callbacks see the merged cell items and
        // cached per-row models.
        CacheUtils.put(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", customParamMap);
    }
}
