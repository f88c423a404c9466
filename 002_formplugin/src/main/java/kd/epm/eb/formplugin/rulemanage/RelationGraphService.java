package kd.epm.eb.formplugin.rulemanage;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.Graph;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.orm.EbRuleInstance;
import kd.epm.eb.common.orm.EbRuleInstanceDetail;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.component.ContextmenuItemComponent;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxParent;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphShowBoxTypeEnum;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class RelationGraphService {

	private static final Log log = LogFactory.getLog(RelationGraphService.class);

	public static final String CUSTOM_PARAM_MAP = "CUSTOM_PARAM_MAP";
	// 报表编码
	public static final String REPORT_NUMBER = "REPORT_NUMBER";
	public static final String TASK_NUMBER = "TASK_NUMBER";
	// 分析上下文
	public static final String ANALYSIS_CONTEXT = "ANALYSIS_CONTEXT";

	public static void openRelationGraphByRuleIdLong(IFormView formView, Long ruleIdLong) {
		RelationGraphModelPojo relationGraphModelPojo = getRelationGraphModelPojoByRuleIdLong(ruleIdLong);
		if (relationGraphModelPojo == null) {
			return;
		}
		// The context menu is turned off for this entry point, even though a show-box menu is
		// attached to the model.
		relationGraphModelPojo.setDisableContextmenuBoolean(Boolean.TRUE);
		RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
	}

	/**
	 * Returns null when the rule's business model has no rules. Both listRule calls also fail with
	 * a business exception when the rule is missing or disabled.
	 */
	public static RelationGraphModelPojo getRelationGraphModelPojoByRuleIdLong(Long ruleIdLong) {
		Map<Long, RuleDto> ruleDtoMap = getRuleDtoMap(ruleIdLong);
		if (MapUtils.isEmpty(ruleDtoMap)) {
			return null;
		}
		RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();
		relationGraphModelPojo.setFocusNodeIdString(ObjUtils.getString(ruleIdLong));
		// The DAG covers every rule in the same business control range as the target rule, and is
		// then cut down to the part linked to that rule.
		Graph<GraphNode> graph = RuleGraphService.getInstance()
			.getDagGraphByBizmodel(ruleDtoMap.get(ruleIdLong).getBizCtrlRangeId());
		Set<Long> selectedRuleIdLongSet = Collections.singleton(ruleIdLong);
		graph = getInducedSubgraph(graph, selectedRuleIdLongSet);
		relationGraphModelPojo.setRelationGraphDataPojo(getRelationGraphDataPojo(graph));
		relationGraphModelPojo.setRelationGraphShowBoxParent(getRelationGraphShowBoxParent());
		return relationGraphModelPojo;
	}

	public static RelationGraphDataPojo getRelationGraphDataPojo(Graph<GraphNode> graph) {
		RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();
		List<RelationGraphNodePojo> relationGraphNodePojoList = new ArrayList<>(16);
		relationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);
		// Node ids are sent to the front end as strings, and the link endpoints below use the same
		// conversion so the two match.
		for (GraphNode graphNode : graph.nodes()) {
			RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
			relationGraphNodePojo.setIdString(ObjUtils.getString(graphNode.getNodeId()));
			relationGraphNodePojo.setTextString(graphNode.getNodeNumber());
			relationGraphNodePojoList.add(relationGraphNodePojo);
		}
		relationGraphDataPojo.setRelationGraphLinkPojoList(getRelationGraphLinkPojoList(graph));
		return relationGraphDataPojo;
	}

	public static Map<Long, RuleDto> getRuleDtoMap(Long ruleIdLong) {
		List<RuleDto> targetRuleDtoList = RuleService.getInstance().listRule(new QFilter("id", "=", ruleIdLong), true, null);
		if (CollectionUtils.isEmpty(targetRuleDtoList)) {
			throw new KDBizException(ResManager.loadKDString("未找到指定业务规则。", "RelationGraphPlugin_7", "epm-eb-formplugin", new Object[0]));
		}
		RuleDto targetRuleDto = targetRuleDtoList.get(0);
		if (BooleanUtils.isFalse(targetRuleDto.getStatus())) {
			throw new KDBizException(ResManager.loadKDString("当前业务规则已被禁用。", "RelationGraphPlugin_8", "epm-eb-formplugin", new Object[0]));
		}
		Long bizCtrlRangeIdLong = targetRuleDto.getBizCtrlRangeId();
		List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(bizCtrlRangeIdLong, true, null);
		// Collectors.toMap throws on a duplicate key, so two rules with the same id in one range
		// fail here.
		return ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, ruleDto -> ruleDto));
	}

	/**
	 * The context menu holds a single item that jumps to the business rule, and it starts
	 * unselected.
	 */
	public static RelationGraphShowBoxParent getRelationGraphShowBoxParent() {
			RelationGraphShowBoxParent relationGraphShowBoxParent = new RelationGraphShowBoxParent();
			List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = new ArrayList<>(16);
			relationGraphShowBoxParent.setRelationGraphShowBoxPojoList(relationGraphShowBoxPojoList);
			relationGraphShowBoxPojoList.add(LambdaUtils.get(() -> {
			RelationGraphShowBoxPojo relationGraphShowBoxPojo = new RelationGraphShowBoxPojo();
			relationGraphShowBoxPojo.setTypeString(RelationGraphShowBoxTypeEnum.CONTEXTMENU.name());
			List<ContextmenuItemComponent> contextmenuItemComponentList = new ArrayList<>(16);
			relationGraphShowBoxPojo.setContextmenuItemComponentList(contextmenuItemComponentList);
			contextmenuItemComponentList.add(LambdaUtils.get(() -> {
				ContextmenuItemComponent contextmenuItemComponent = new ContextmenuItemComponent();
				contextmenuItemComponent.setTypeString(RelationGraphInteractionTypeEnum.NODE_JUMP_TO_BIZ_RULE.name());
				contextmenuItemComponent.setValueString(ResManager.loadKDString("跳转前往业务规则", "RelationGraphPlugin_16", "epm-eb-formplugin", new Object[0]));
				contextmenuItemComponent.setSelectedBoolean(false);
				return contextmenuItemComponent;
			}));
			return relationGraphShowBoxPojo;
		}));
        return relationGraphShowBoxParent;
    }

	public static List<RelationGraphLinkPojo> getRelationGraphLinkPojoList(Graph<GraphNode> graph) {
		List<RelationGraphLinkPojo> relationGraphLinkPojoList = new ArrayList<>(16);
		for (EndpointPair<GraphNode> endpointPair : graph.edges()) {
			RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
			relationGraphLinkPojo.setFromString(ObjUtils.getString(endpointPair.source().getNodeId()));
			relationGraphLinkPojo.setToString(ObjUtils.getString(endpointPair.target().getNodeId()));
			relationGraphLinkPojoList.add(relationGraphLinkPojo);
		}
		return relationGraphLinkPojoList;
	}

	/**
	 * Builds the subgraph of every node linked to a selected rule: everything reachable downstream
	 * in the graph plus everything reachable upstream through the transposed graph. Selected ids
	 * absent from the graph are silently dropped, so an unknown id yields an empty subgraph.
	 */
	public static MutableGraph<GraphNode> getInducedSubgraph(Graph<GraphNode> graph, Set<Long> selectedRuleIdLongSet) {
		// Transposing reverses every edge, so reachability on it walks predecessors; without it
		// only downstream rules would be shown.
		Graph<GraphNode> transposeGraph = Graphs.transpose(graph);
		Map<Long, GraphNode> graphNodeMap = graph.nodes().stream()
			.filter(graphNode -> selectedRuleIdLongSet.contains(graphNode.getNodeId()))
			.collect(Collectors.toMap(GraphNode::getNodeId, graphNode -> graphNode));
		Map<Long, GraphNode> reachableGraphNodeMap = new HashMap<>(graphNodeMap);
		for (GraphNode graphNode : graphNodeMap.values()) {
			// Graphs.reachableNodes includes the start node itself, and keying by node id means a
			// node found both upstream and downstream is stored once.
			Graphs.reachableNodes(graph, graphNode).forEach(reachableGraphNode -> {
				GraphNode node = reachableGraphNodeMap.put(reachableGraphNode.getNodeId(), reachableGraphNode);
			});
			Graphs.reachableNodes(transposeGraph, graphNode).forEach(reachableGraphNode -> {
				GraphNode node = reachableGraphNodeMap.put(reachableGraphNode.getNodeId(), reachableGraphNode);
			});
		}
		// The induced subgraph keeps only edges whose both ends are in the collected set, so
		// sibling branches of an ancestor that are not linked to the selection do not appear.
		return Graphs.inducedSubgraph(graph, reachableGraphNodeMap.values());
	}

	public static void openRelationGraphByRuleInstanceIdLong(IFormView formView, Long ruleInstanceIdLong) {
		RelationGraphUtils.openRelationGraph(formView, getRelationGraphModelPojoByRuleInstanceIdLong(ruleInstanceIdLong));
	}

	/**
	 * Rebuilds the graph from the execution log stored on the instance rather than from the
	 * current rule definitions, so it shows the graph as it was when the rule ran.
	 */
	public static RelationGraphModelPojo getRelationGraphModelPojoByRuleInstanceIdLong(Long ruleInstanceIdLong) {
		List<EbRuleInstance> ebRuleInstanceList = OrmBuilder.clazz(EbRuleInstance.class)
			.field(new String[]{"fexegraph"})
			.whereEqual("fid", ruleInstanceIdLong)
			.toRowList();
		if (CollectionUtils.isEmpty(ebRuleInstanceList)) {
			throw new KDBizException(ResManager.loadKDString("未找到指定规则执行实例。", "RelationGraphPlugin_9", "epm-eb-formplugin", new Object[0]));
		}
		String fexegraphString = ebRuleInstanceList.get(0).getExegraphString();
		// A blank log is reported as an error instead of opening an empty graph.
		if (StringUtils.isBlank(fexegraphString)) {
			throw new KDBizException(ResManager.loadKDString("该规则执行实例对应的关系图日志为空。", "RelationGraphPlugin_10", "epm-eb-formplugin", new Object[0]));
		}
		RelationGraphDataPojo relationGraphDataPojo = RelationGraphUtils.getRelationGraphDataPojoByGraphLogString(fexegraphString);
		RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();
		relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);
		return relationGraphModelPojo;
	}

	/**
	 * A missing detail only shows a tip, while a missing instance or blank log in the follow-up
	 * lookup still throws.
	 */
	public static void openRelationGraphByRuleInstanceDetailIdLong(IFormView formView, Long ruleInstanceDetailIdLong) {
		List<EbRuleInstanceDetail> ebRuleInstanceDetailList = OrmBuilder.clazz(EbRuleInstanceDetail.class)
			.field(new String[]{"flogid"})
			.whereEqual("fid", ruleInstanceDetailIdLong)
			.toRowList();
		if (CollectionUtils.isEmpty(ebRuleInstanceDetailList)) {
			formView.showTipNotification(ResManager.loadKDString("未找到指定规则执行实例详情。", "RelationGraphPlugin_11", "epm-eb-formplugin", new Object[0]));
			return;
		}
		RelationGraphModelPojo relationGraphModelPojo = getRelationGraphModelPojoByRuleInstanceIdLong(ebRuleInstanceDetailList.get(0).getLogidLong());
		relationGraphModelPojo.setRelationGraphShowBoxParent(getRelationGraphShowBoxParent());
		RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
	}

	/**
	 * Rebuilds the visible node set after a front-end interaction. The full graph data is kept
	 * alongside the visible data so collapsed nodes can be expanded again later.
	 */
	public static void actionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs, RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum) {
		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		JsonNode relationGraphModelPojoJsonNode = jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class));
		RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(relationGraphModelPojoJsonNode, RelationGraphModelPojo.class);

		RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
		MutableGraph<String> currentGraph = RelationGraphUtils.getWithoutDefaultRootGraph(relationGraphModelPojo.getRelationGraphDataPojo());
		Set<String> currentNodeIdStringSet = new TreeSet<>(currentGraph.nodes());
		// On the first interaction no full graph has been stored yet, so the data currently shown
		// is taken as the full graph from then on.
		if (relationGraphModelPojo.getFullRelationGraphDataPojo() == null) {
			relationGraphModelPojo.setFullRelationGraphDataPojo(relationGraphModelPojo.getRelationGraphDataPojo());
		}
		RelationGraphDataPojo fullRelationGraphDataPojo = relationGraphModelPojo.getFullRelationGraphDataPojo();
		switch (relationGraphInteractionTypeEnum) {
			case NODE_PREVIOUS_EXPANDE:{
				LambdaUtils.run(() -> {
					MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
					Set<String> fullGraphPreviousGraphNodeIdStringSet = fullGraph.predecessors(relationGraphActionPojo.getIdString());
					Set<String> currentGraphPreviousGraphNodeIdStringSet = currentGraph.predecessors(relationGraphActionPojo.getIdString());
					// Expansion works as a toggle: when every predecessor in the full graph is
					// already visible, all upstream nodes are collapsed; otherwise only the direct
					// predecessors are added back.
					if (fullGraphPreviousGraphNodeIdStringSet.size() == currentGraphPreviousGraphNodeIdStringSet.size()) {
						Set<String> previousGraphNodeIdStringSet = RelationGraphUtils.getPreviousGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
						currentNodeIdStringSet.removeAll(previousGraphNodeIdStringSet);
					} else {
						currentNodeIdStringSet.addAll(fullGraphPreviousGraphNodeIdStringSet);
					}
				});
				break;
			}
			case NODE_LATER_EXPANDE:{
				LambdaUtils.run(() -> {
					MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
					Set<String> fullGraphLaterGraphNodeIdStringSet = fullGraph.successors(relationGraphActionPojo.getIdString());
					Set<String> currentGraphLaterGraphNodeIdStringSet = currentGraph.successors(relationGraphActionPojo.getIdString());
					// Same toggle on the downstream side: collapse every later node when all
					// direct successors are already shown, otherwise reveal the direct successors
					// only.
					if (fullGraphLaterGraphNodeIdStringSet.size() == currentGraphLaterGraphNodeIdStringSet.size()) {
						Set<String> laterGraphNodeIdStringSet = RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
						currentNodeIdStringSet.removeAll(laterGraphNodeIdStringSet);
					} else {
						currentNodeIdStringSet.addAll(fullGraphLaterGraphNodeIdStringSet);
					}
				});
				break;
			}
			case NODE_REMOVE_CURRENT:{
				currentNodeIdStringSet.remove(relationGraphActionPojo.getIdString());
				break;
			}
			case NODE_HIDE_NO_RELATED_NODES:{
				LambdaUtils.run(() -> {
					// Uses the visible graph, so only nodes already on screen and linked to the
					// clicked node are kept.
					Set<String> previousGraphNodeIdStringSet = RelationGraphUtils.getPreviousGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
					Set<String> laterGraphNodeIdStringSet = RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
					currentNodeIdStringSet.clear();
					currentNodeIdStringSet.addAll(previousGraphNodeIdStringSet);
					currentNodeIdStringSet.addAll(laterGraphNodeIdStringSet);
					currentNodeIdStringSet.add(relationGraphActionPojo.getIdString());
				});
				break;
			}
			case NODE_EXPAND_ALL_RELATED_NODES:{
				LambdaUtils.run(() -> {
					// Uses the full graph, not the visible one, so nodes that were hidden earlier
					// are brought back along every upstream and downstream path.
					MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
					Set<String> previousGraphNodeIdStringSet = RelationGraphUtils.getPreviousGraphNodeIdStringSet(fullGraph, relationGraphActionPojo.getIdString());
					Set<String> laterGraphNodeIdStringSet = RelationGraphUtils.getLaterGraphNodeIdStringSet(fullGraph, relationGraphActionPojo.getIdString());
					currentNodeIdStringSet.clear();
					currentNodeIdStringSet.addAll(previousGraphNodeIdStringSet);
					currentNodeIdStringSet.addAll(laterGraphNodeIdStringSet);
					currentNodeIdStringSet.add(relationGraphActionPojo.getIdString());
				});
				break;
			}
			case NODE_DELETE_CURRENT_NODE:{
				currentNodeIdStringSet.remove(relationGraphActionPojo.getIdString());
				// Deleting also removes the node from the full graph data, so later expansions can
				// no longer bring it back, unlike the remove action above.
				RelationGraphUtils.removeNodeIdString(fullRelationGraphDataPojo, relationGraphActionPojo.getIdString());
				break;
			}
			default:
				break;
		}
		// An empty set would leave nothing to draw, so an action that would hide every node is
		// rejected.
		if (CollectionUtils.isEmpty(currentNodeIdStringSet)) {
			throw new KDBizException(ResManager.loadKDString("该关系图节点不可被删除。", "RelationGraphPlugin_6", "epm-eb-formplugin", new Object[0]));
		}
		RelationGraphDataPojo relationGraphDataPojo = RelationGraphUtils.getRelationGraphDataPojo(fullRelationGraphDataPojo, currentNodeIdStringSet);
		relationGraphDataPojo.getRelationGraphNodePojoList().forEach(item -> {
			// No highlight changes when the clicked node is the focus node or the default root;
			// the existing colours are left as they are.
			if (StringUtils.equalsAny(relationGraphActionPojo.getIdString(), relationGraphModelPojo.getFocusNodeIdString(), "DEFAULT_ROOT_NODE_ID_STRING")) {
				return;
			}
			if (relationGraphActionPojo.getIdString().equals(item.getIdString())) {
				item.setColorString("teal");
			} else {
				item.setColorString(null);
			}
		});
		relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);

		// A null plugin skips the reorganize and push to the front end, so only the model passed
		// in is updated.
		if (relationGraphPlugin != null) {
			RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);
			RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), customEventArgs.getEventName(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);
		}
	}
}
