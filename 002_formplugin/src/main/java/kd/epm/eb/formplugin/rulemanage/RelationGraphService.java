/*
 * Builds relation-graph models (node pojos, link pojos and pop-up boxes) for a front-end graph
 * control from three sources: the rule DAG of a business rule's control range, the graph log
 * stored on a rule execution instance, and the business rule behind a report cell for data
 * tracking. The event handlers receive the model the front end serialised, change which node ids
 * are visible against a "full" copy of the data, and push the result back through
 * RuleJsUtils.invokeCustom. Data-tracking state is kept as JSON of RelationGraphDataTrackingPojo
 * inside a string map stored in the page cache. Each click handler reads that map, changes it and
 * writes it back, so the handlers depend on that read, mutate and write-back order. For the info
 * panels, report processes are converted to pojos with template and variable scopes, cached per
 * model, and then narrowed by dimension scope, entity, version, data type and period.
 */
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
import java.util.LinkedHashMap;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import com.google.common.collect.Lists;
import java.util.Comparator;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MethodPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.KdUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import java.util.LinkedHashSet;
import kd.bos.form.CloseCallBack;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ShowBizRuleUtils;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;
import com.alibaba.fastjson.JSON;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import org.apache.commons.lang3.math.NumberUtils;
import com.google.common.collect.Sets;
import java.util.Collection;
import java.util.HashSet;
import kd.epm.eb.common.orm.EbTaskvariableset;
import kd.epm.eb.common.orm.EbTemplate;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.lang3.tuple.Pair;
import java.util.Map.Entry;
import java.util.Objects;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.pageprop.IPageDimPropEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Relation graph service: builds the relation graph model for data tracking,
 * handles the biz-rule jump action and opens the graph on a form.
 */
@SuppressWarnings("unchecked")
public class RelationGraphService {

	/**
	 * Used only by bizRuleActionMethod, which logs a failure under a generated id and shows the
	 * same id in the user's tip so the log entry can be found.
	 */
	private static final Log log = LogFactory.getLog(RelationGraphService.class);

	/**
	 * Same text as the literal page-cache key that dataTrackingActionMethod, the
	 * RULE_SELECT_DIMENSION_COMBINATION case and ruleSelectDimensionCombinationCallback read and
	 * write. Changing the value here does not change those call sites.
	 */
	public static final String CUSTOM_PARAM_MAP = "CUSTOM_PARAM_MAP";
	// 报表编码
	public static final String REPORT_NUMBER = "REPORT_NUMBER";
	/**
	 * Same text as the unique key that getTaskDataElementPojoList puts on the task-number element,
	 * which getFirstInfoHtmlString searches for to grey it out.
	 */
	public static final String TASK_NUMBER = "TASK_NUMBER";
	// 分析上下文
	public static final String ANALYSIS_CONTEXT = "ANALYSIS_CONTEXT";

	/**
	 * Entry point from a rule id. A null model means the rule's control range listed no rules, and
	 * the form simply stays unopened. A missing or disabled rule surfaces as the KDBizException
	 * thrown from getRuleDtoMap.
	 */
	public static void openRelationGraphByRuleIdLong(IFormView formView, Long ruleIdLong) {
		RelationGraphModelPojo relationGraphModelPojo = getRelationGraphModelPojoByRuleIdLong(ruleIdLong);
		if (relationGraphModelPojo == null) {
			return;
		}
		// Set on the model before opening, so this entry point shows the graph with the context
		// menu disabled even though getRelationGraphModelPojoByRuleIdLong attaches a context-menu
		// show box.
		relationGraphModelPojo.setDisableContextmenuBoolean(Boolean.TRUE);
		RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
	}

	/**
	 * Builds the model for one rule in three steps. It loads every rule in the rule's control
	 * range, takes the DAG for that range, and cuts it down to the rule plus everything upstream
	 * and downstream of it. The focus id is the rule id as a string, which is the same form
	 * getRelationGraphDataPojo uses for node ids, so the front end can find the focused node.
	 */
	public static RelationGraphModelPojo getRelationGraphModelPojoByRuleIdLong(Long ruleIdLong) {
		// Throws for a missing or disabled rule. An empty map only comes back when the range
		// listing itself is empty, and then this method returns null.
		Map<Long, RuleDto> ruleDtoMap = getRuleDtoMap(ruleIdLong);
		if (MapUtils.isEmpty(ruleDtoMap)) {
			return null;
		}
		RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();
		relationGraphModelPojo.setFocusNodeIdString(ObjUtils.getString(ruleIdLong));
		// The DAG covers the whole control range of the chosen rule. It is looked up through the
		// map built from the range listing, not from the first query.
		Graph<GraphNode> graph = RuleGraphService.getInstance()
			.getDagGraphByBizmodel(ruleDtoMap.get(ruleIdLong).getBizCtrlRangeId());
		Set<Long> selectedRuleIdLongSet = Collections.singleton(ruleIdLong);
		// Keeps only the selected rule together with its ancestors and descendants. See
		// getInducedSubgraph for a traced example.
		graph = getInducedSubgraph(graph, selectedRuleIdLongSet);
		relationGraphModelPojo.setRelationGraphDataPojo(getRelationGraphDataPojo(graph));
		relationGraphModelPojo.setRelationGraphShowBoxParent(getRelationGraphShowBoxParent());
		return relationGraphModelPojo;
	}

	/**
	 * Converts a Guava graph into front-end pojos: one node per graph node, and one link per edge
	 * from getRelationGraphLinkPojoList. An empty graph gives empty node and link lists.
	 */
	public static RelationGraphDataPojo getRelationGraphDataPojo(Graph<GraphNode> graph) {
		RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();
		List<RelationGraphNodePojo> relationGraphNodePojoList = new ArrayList<>(16);
		relationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);
		for (GraphNode graphNode : graph.nodes()) {
			RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
			// The node id is the GraphNode id turned into a string. Link endpoints use the same
			// conversion, and bizRuleActionMethod later reads this id back as a rule id.
			relationGraphNodePojo.setIdString(ObjUtils.getString(graphNode.getNodeId()));
			relationGraphNodePojo.setTextString(graphNode.getNodeNumber());
			relationGraphNodePojoList.add(relationGraphNodePojo);
		}
		relationGraphDataPojo.setRelationGraphLinkPojoList(getRelationGraphLinkPojoList(graph));
		return relationGraphDataPojo;
	}

	/**
	 * Validates the target rule, then returns all rules of its control range keyed by id. The
	 * first query filters on the exact id. The second lists the range by its bizCtrlRangeId.
	 * Collectors.toMap throws IllegalStateException if two listed rules share an id.
	 */
	public static Map<Long, RuleDto> getRuleDtoMap(Long ruleIdLong) {
		List<RuleDto> targetRuleDtoList = RuleService.getInstance().listRule(new QFilter("id", "=", ruleIdLong), true, null);
		if (CollectionUtils.isEmpty(targetRuleDtoList)) {
			throw new KDBizException(ResManager.loadKDString("未找到指定业务规则。", "RelationGraphPlugin_7", "epm-eb-formplugin", new Object[0]));
		}
		RuleDto targetRuleDto = targetRuleDtoList.get(0);
		// BooleanUtils.isFalse matches only Boolean.FALSE, so a rule with a null status is treated
		// as enabled and passes this check.
		if (BooleanUtils.isFalse(targetRuleDto.getStatus())) {
			throw new KDBizException(ResManager.loadKDString("当前业务规则已被禁用。", "RelationGraphPlugin_8", "epm-eb-formplugin", new Object[0]));
		}
		Long bizCtrlRangeIdLong = targetRuleDto.getBizCtrlRangeId();
		List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(bizCtrlRangeIdLong, true, null);
		// The map values are the RuleDto objects themselves, and the map is keyed by
		// RuleDto::getId.
		return ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, ruleDto -> ruleDto));
	}

	/**
	 * Builds the context-menu configuration shared by the rule-graph entry points. It has one
	 * CONTEXTMENU box with a single unselected item whose type is NODE_JUMP_TO_BIZ_RULE.
	 * bizRuleActionMethod handles that type when the front end sends it back as the event.
	 */
	public static RelationGraphShowBoxParent getRelationGraphShowBoxParent() {
			RelationGraphShowBoxParent relationGraphShowBoxParent = new RelationGraphShowBoxParent();
			List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = new ArrayList<>(16);
			relationGraphShowBoxParent.setRelationGraphShowBoxPojoList(relationGraphShowBoxPojoList);
			// The block builds the box and returns it, and that returned box is what gets added to
			// the list.
			relationGraphShowBoxPojoList.add(LambdaUtils.get(() -> {
			RelationGraphShowBoxPojo relationGraphShowBoxPojo = new RelationGraphShowBoxPojo();
			relationGraphShowBoxPojo.setTypeString(RelationGraphShowBoxTypeEnum.CONTEXTMENU.name());
			List<ContextmenuItemComponent> contextmenuItemComponentList = new ArrayList<>(16);
			relationGraphShowBoxPojo.setContextmenuItemComponentList(contextmenuItemComponentList);
			contextmenuItemComponentList.add(LambdaUtils.get(() -> {
				ContextmenuItemComponent contextmenuItemComponent = new ContextmenuItemComponent();
				// The enum name is the contract with the front end. The same name comes back as
				// the interaction type that routes to bizRuleActionMethod.
				contextmenuItemComponent.setTypeString(RelationGraphInteractionTypeEnum.NODE_JUMP_TO_BIZ_RULE.name());
				contextmenuItemComponent.setValueString(ResManager.loadKDString("跳转前往业务规则", "RelationGraphPlugin_16", "epm-eb-formplugin", new Object[0]));
				contextmenuItemComponent.setSelectedBoolean(false);
				return contextmenuItemComponent;
			}));
			return relationGraphShowBoxPojo;
		}));
        return relationGraphShowBoxParent;
    }

	/**
	 * One link per directed edge, with source id in "from" and target id in "to", both turned into
	 * strings the same way as node ids. A graph without edges yields an empty list.
	 */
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
	 * Keeps the selected nodes plus everything reachable forward (descendants) or backward
	 * (ancestors), then takes the induced subgraph. Example with edges A→B, D→B, B→C, B→X, E→F and
	 * C selected: forward reach is {C}, backward reach on the transpose is {C,B,A,D}. The result
	 * holds A, B, C and D with edges A→B, D→B and B→C. X is dropped because it is a sibling
	 * branch, not an ancestor or descendant, and E and F are dropped because they are unconnected.
	 * Ids not present in the graph are ignored, so selecting none yields an empty graph.
	 */
	public static MutableGraph<GraphNode> getInducedSubgraph(Graph<GraphNode> graph, Set<Long> selectedRuleIdLongSet) {
		// Graphs.transpose is a reversed-edge view, so reachableNodes on it walks predecessors,
		// which gives the ancestors.
		Graph<GraphNode> transposeGraph = Graphs.transpose(graph);
		// Collectors.toMap throws if two graph nodes carry the same id.
		Map<Long, GraphNode> graphNodeMap = graph.nodes().stream()
			.filter(graphNode -> selectedRuleIdLongSet.contains(graphNode.getNodeId()))
			.collect(Collectors.toMap(GraphNode::getNodeId, graphNode -> graphNode));
		// Keyed by node id, so a node reached both forward and backward, or from several selected
		// nodes, is kept once.
		Map<Long, GraphNode> reachableGraphNodeMap = new HashMap<>(graphNodeMap);
		for (GraphNode graphNode : graphNodeMap.values()) {
			// Guava's reachableNodes includes the start node itself, so selected nodes are always
			// part of the result.
			Graphs.reachableNodes(graph, graphNode).forEach(reachableGraphNode -> {
				GraphNode node = reachableGraphNodeMap.put(reachableGraphNode.getNodeId(), reachableGraphNode);
			});
			Graphs.reachableNodes(transposeGraph, graphNode).forEach(reachableGraphNode -> {
				GraphNode node = reachableGraphNodeMap.put(reachableGraphNode.getNodeId(), reachableGraphNode);
			});
		}
		// Graphs.inducedSubgraph returns a new mutable graph holding the given nodes and only the
		// edges whose two ends are both kept.
		return Graphs.inducedSubgraph(graph, reachableGraphNodeMap.values());
	}

	/**
	 * Opens the stored execution graph of one rule instance. No show box is attached here, so this
	 * entry gets no context-menu items, unlike the instance-detail entry.
	 */
	public static void openRelationGraphByRuleInstanceIdLong(IFormView formView, Long ruleInstanceIdLong) {
		RelationGraphUtils.openRelationGraph(formView, getRelationGraphModelPojoByRuleInstanceIdLong(ruleInstanceIdLong));
	}

	/**
	 * Reads only the fexegraph column of the instance row and parses it through
	 * RelationGraphUtils. A missing row or a blank log raises KDBizException. The model returned
	 * has no focus node and no show box.
	 */
	public static RelationGraphModelPojo getRelationGraphModelPojoByRuleInstanceIdLong(Long ruleInstanceIdLong) {
		List<EbRuleInstance> ebRuleInstanceList = OrmBuilder.clazz(EbRuleInstance.class)
			.field(new String[]{"fexegraph"})
			.whereEqual("fid", ruleInstanceIdLong)
			.toRowList();
		if (CollectionUtils.isEmpty(ebRuleInstanceList)) {
			throw new KDBizException(ResManager.loadKDString("未找到指定规则执行实例。", "RelationGraphPlugin_9", "epm-eb-formplugin", new Object[0]));
		}
		// Only the first row is used. The query filters on fid, so at most one row is expected.
		String fexegraphString = ebRuleInstanceList.get(0).getExegraphString();
		if (StringUtils.isBlank(fexegraphString)) {
			throw new KDBizException(ResManager.loadKDString("该规则执行实例对应的关系图日志为空。", "RelationGraphPlugin_10", "epm-eb-formplugin", new Object[0]));
		}
		RelationGraphDataPojo relationGraphDataPojo = RelationGraphUtils.getRelationGraphDataPojoByGraphLogString(fexegraphString);
		RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();
		relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);
		return relationGraphModelPojo;
	}

	/**
	 * Resolves a detail row to its parent instance through flogid, then opens that instance's
	 * graph with the jump-to-rule context menu added. A missing detail row only shows a tip, but a
	 * missing or empty instance behind it still throws from
	 * getRelationGraphModelPojoByRuleInstanceIdLong.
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
		// The detail's logid value is used as the fid of EbRuleInstance.
		RelationGraphModelPojo relationGraphModelPojo = getRelationGraphModelPojoByRuleInstanceIdLong(ebRuleInstanceDetailList.get(0).getLogidLong());
		relationGraphModelPojo.setRelationGraphShowBoxParent(getRelationGraphShowBoxParent());
		RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
	}

	/**
	 * Handles node interactions on the rule graph. It parses the model the front end sent, builds
	 * a graph of the currently visible nodes, edits a set of visible ids according to the
	 * interaction, rebuilds the visible data from the full data, recolours nodes and sends the
	 * model back. With a null plugin the model is built and coloured, but it is neither
	 * reorganised nor sent.
	 */
	public static void actionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs, RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum) {
		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		// The model sits in the event args under the key that FrontUtils derives from the
		// RelationGraphModelPojo class.
		JsonNode relationGraphModelPojoJsonNode = jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class));
		RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(relationGraphModelPojoJsonNode, RelationGraphModelPojo.class);

		RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
		// This graph is built from what is currently shown, not from the full data. The collapse
		// and hide cases look only at visible structure.
		MutableGraph<String> currentGraph = RelationGraphUtils.getWithoutDefaultRootGraph(relationGraphModelPojo.getRelationGraphDataPojo());
		// A sorted, mutable copy. Guava's nodes() is an unmodifiable view, and currentGraph is
		// still queried inside the switch, so the edits must go to a separate set.
		Set<String> currentNodeIdStringSet = new TreeSet<>(currentGraph.nodes());
		// On the first interaction the front end has no full snapshot yet, so the visible data
		// becomes the full data. Later calls receive the full data the front end sent back.
		if (relationGraphModelPojo.getFullRelationGraphDataPojo() == null) {
			relationGraphModelPojo.setFullRelationGraphDataPojo(relationGraphModelPojo.getRelationGraphDataPojo());
		}
		RelationGraphDataPojo fullRelationGraphDataPojo = relationGraphModelPojo.getFullRelationGraphDataPojo();
		switch (relationGraphInteractionTypeEnum) {
			// Works as a toggle. If the full graph and the current graph show the same number of
			// direct predecessors, they are all visible, so the set returned by
			// getPreviousGraphNodeIdStringSet on the current graph is removed. Otherwise the full
			// graph's direct predecessors are added. Example: N has P1 and P2 in full data and
			// only P1 is shown, so 2≠1 and both are added. Clicking again gives 2=2, so they are
			// removed. Guava's predecessors throws IllegalArgumentException when the clicked id is
			// not a node of that graph.
			case NODE_PREVIOUS_EXPANDE:{
				LambdaUtils.run(() -> {
					MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
					Set<String> fullGraphPreviousGraphNodeIdStringSet = fullGraph.predecessors(relationGraphActionPojo.getIdString());
					Set<String> currentGraphPreviousGraphNodeIdStringSet = currentGraph.predecessors(relationGraphActionPojo.getIdString());
					// Only the counts are compared, not the members of the two sets.
					if (fullGraphPreviousGraphNodeIdStringSet.size() == currentGraphPreviousGraphNodeIdStringSet.size()) {
						Set<String> previousGraphNodeIdStringSet = RelationGraphUtils.getPreviousGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
						currentNodeIdStringSet.removeAll(previousGraphNodeIdStringSet);
					} else {
						currentNodeIdStringSet.addAll(fullGraphPreviousGraphNodeIdStringSet);
					}
				});
				break;
			}
			// Mirror of the predecessor toggle using successors. It collapses through
			// getLaterGraphNodeIdStringSet on the current graph, or adds the full graph's direct
			// successors.
			case NODE_LATER_EXPANDE:{
				LambdaUtils.run(() -> {
					MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
					Set<String> fullGraphLaterGraphNodeIdStringSet = fullGraph.successors(relationGraphActionPojo.getIdString());
					Set<String> currentGraphLaterGraphNodeIdStringSet = currentGraph.successors(relationGraphActionPojo.getIdString());
					if (fullGraphLaterGraphNodeIdStringSet.size() == currentGraphLaterGraphNodeIdStringSet.size()) {
						Set<String> laterGraphNodeIdStringSet = RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
						currentNodeIdStringSet.removeAll(laterGraphNodeIdStringSet);
					} else {
						currentNodeIdStringSet.addAll(fullGraphLaterGraphNodeIdStringSet);
					}
				});
				break;
			}
			// Hides only the clicked node. The full data still holds it, so an expand on a
			// neighbour can bring it back.
			case NODE_REMOVE_CURRENT:{
				currentNodeIdStringSet.remove(relationGraphActionPojo.getIdString());
				break;
			}
			// Keeps the clicked node plus what the previous and later helpers return for it in the
			// currently visible graph. Every other node is hidden.
			case NODE_HIDE_NO_RELATED_NODES:{
				LambdaUtils.run(() -> {
					Set<String> previousGraphNodeIdStringSet = RelationGraphUtils.getPreviousGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
					Set<String> laterGraphNodeIdStringSet = RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, relationGraphActionPojo.getIdString());
					currentNodeIdStringSet.clear();
					currentNodeIdStringSet.addAll(previousGraphNodeIdStringSet);
					currentNodeIdStringSet.addAll(laterGraphNodeIdStringSet);
					currentNodeIdStringSet.add(relationGraphActionPojo.getIdString());
				});
				break;
			}
			// Same selection as hiding unrelated nodes, but computed on the full graph, so related
			// nodes hidden by earlier actions reappear.
			case NODE_EXPAND_ALL_RELATED_NODES:{
				LambdaUtils.run(() -> {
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
			// Unlike the remove case, the node is also deleted from the full data, so no later
			// expand can restore it.
			case NODE_DELETE_CURRENT_NODE:{
				currentNodeIdStringSet.remove(relationGraphActionPojo.getIdString());
				RelationGraphUtils.removeNodeIdString(fullRelationGraphDataPojo, relationGraphActionPojo.getIdString());
				break;
			}
			default:
				break;
		}
		// An empty visible set means the action would leave nothing to draw, for example removing
		// or deleting the last visible node. The whole action is rejected and the front end keeps
		// its old model.
		if (CollectionUtils.isEmpty(currentNodeIdStringSet)) {
			throw new KDBizException(ResManager.loadKDString("该关系图节点不可被删除。", "RelationGraphPlugin_6", "epm-eb-formplugin", new Object[0]));
		}
		// Rebuilds the visible data from the full data restricted to the chosen ids. This is why
		// the full data has to be set before the switch runs.
		RelationGraphDataPojo relationGraphDataPojo = RelationGraphUtils.getRelationGraphDataPojo(fullRelationGraphDataPojo, currentNodeIdStringSet);
		// The condition does not depend on the item. When the clicked id equals the focus id or
		// the literal DEFAULT_ROOT_NODE_ID_STRING, no node's colour is touched. Otherwise the
		// clicked node becomes teal and every other node's colour is cleared.
		relationGraphDataPojo.getRelationGraphNodePojoList().forEach(item -> {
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

		// With no plugin there is no control to call, so reorganising and pushing are skipped.
		if (relationGraphPlugin != null) {
			RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);
			// Sends the updated model, serialised without null fields, to the custom control under
			// the method name "updateModelPojo", tagged with the original event name.
			RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), customEventArgs.getEventName(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);
		}
	}

	
	/**
	 * Handles only NODE_JUMP_TO_BIZ_RULE and opens the target rule read-only. The rule id comes
	 * from one of two payloads. A data-tracking node's rule-number cell stores the rule id as its
	 * cell id. A rule graph's node id is itself the rule id string. Any failure is logged under a
	 * generated id that is also shown in the tip.
	 */
	public static void bizRuleActionMethod(RelationGraphPlugin relationGraphPlugin,CustomEventArgs customEventArgs,RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum) {
		
		switch(relationGraphInteractionTypeEnum) {
			case NODE_JUMP_TO_BIZ_RULE:{
				
				//跳转报表取值规则.
				
				try {
					JsonNode jsonNode=JsonUtils.readTree(customEventArgs.getEventArgs());
					
					// The rule is opened read-only regardless of which payload supplied the id.
					OpenRulePojo openRulePojo=new OpenRulePojo();
					openRulePojo.setReadonlyBoolean(true);
					
					RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo=JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphNodeDataCellPojo.class)), RelationGraphNodeDataCellPojo.class);
					// A non-null cell pojo means the click came from the rule-number cell that
					// getRelationGraphNodePojo builds, whose id holds the rule id.
					if(relationGraphNodeDataCellPojo!=null) {
						// 来源于规则查询.
						openRulePojo.singleRuleIdLong(ObjUtils.getLong(relationGraphNodeDataCellPojo.getIdString()));
					}else {
						// 来源于动作查询.
						RelationGraphModelPojo relationGraphModelPojo=JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
						// The alternative path: the click came from the context menu on a
						// rule-graph node, and the action carries that node's id.
						RelationGraphActionPojo relationGraphActionPojo=relationGraphModelPojo.getRelationGraphActionPojo();
						// Node ids in rule graphs are rule ids turned into strings by
						// getRelationGraphDataPojo, so converting back to a Long recovers the
						// rule.
						openRulePojo.singleRuleIdLong(ObjUtils.getLong(relationGraphActionPojo.getIdString()));
					}
					
					RuleUtils.openRule(relationGraphPlugin.getView(), openRulePojo);
				} catch (Throwable throwable) {
					// The generated id ties the warning log entry to the message the user sees,
					// since the tip carries the same string.
					String uuidIdWithDataString=StrUtils.getUuidIdWithDataString();
					log.warn(uuidIdWithDataString, throwable);
					relationGraphPlugin.getView().showTipNotification(ResManager.loadResFormat("出现异常，请查看日志：%1", "RelationGraphPlugin_19", "epm-eb-formplugin", uuidIdWithDataString));
				}
				
				break;
			}
			default:{
				break;
			}
		}
	}

    /**
     * 取得当前关系链.
     */
    public static RelationGraphModelPojo getCurrentRelationGraphModelPojo(ReportShowBizRuleBo reportShowBizRuleBo, Long modelIdLong) {
        // Builds a one-node data-tracking model for a business rule. getRelationGraphNodePojo
        // creates the node and fills the tracking items (one NODE item, then one CELL item per
        // member in the formula). Each CELL item that has a dimension map then gets a hover box
        // listing its dimensions and members, and its memberPojoList is filled at the same time.
        // The tracking items are serialised into the custom-param map last, so the JSON includes
        // those member lists.
        List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList = new ArrayList<>(16);
        RelationGraphNodePojo relationGraphNodePojo = getRelationGraphNodePojo(reportShowBizRuleBo, relationGraphDataTrackingItemPojoList, modelIdLong);
        RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();
        // Used to resolve dimension numbers to Dimension objects for the hover boxes. The focus id
        // set next is the new node's uuid id.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 焦点节点.
        relationGraphModelPojo.setFocusNodeIdString(relationGraphNodePojo.getIdString());
        // 图形标题.
        relationGraphModelPojo.setTitleString(ResManager.loadKDString("数据追踪", "RelationGraphPlugin_35", "epm-eb-formplugin"));

        // 填充数据.
        {
            // The data holds exactly one node and no links. Links are added by
            // dataTrackingActionMethod when nodes are merged in.
            RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();
            relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);
            List<RelationGraphNodePojo> relationGraphNodePojoList = new ArrayList<>(16);
            relationGraphNodePojoList.add(relationGraphNodePojo);
            relationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);
        }

        // 处理维度及成员信息显示.
        {
            // The show-box parent is created here, so callers that merge show boxes can always
            // append to this list.
            RelationGraphShowBoxParent relationGraphShowBoxParent = new RelationGraphShowBoxParent();
            relationGraphModelPojo.setRelationGraphShowBoxParent(relationGraphShowBoxParent);
            // 启用自定义框显示.
            relationGraphShowBoxParent.setEnableMourceBoxBoolean(true);
            List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = new ArrayList<>(16);
            relationGraphShowBoxParent.setRelationGraphShowBoxPojoList(relationGraphShowBoxPojoList);

            LambdaUtils.run(() -> {
                // Only CELL items get boxes. The NODE item is skipped.
                List<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoList = relationGraphDataTrackingItemPojoList.stream().filter(item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())).collect(Collectors.toList());
                for (RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo : cellRelationGraphDataTrackingItemPojoList) {
                    Map<String, String> dimensionAndMemberNumberMap = cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
                    // A cell with no dimension map gets no box, and its memberPojoList stays
                    // unset.
                    if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                        continue;
                    }

                    // The list is attached to the item before it is filled. It is filled inside
                    // the row loop and serialised with the item, and getFirstInfoHtmlString and
                    // getInfoHtmlString later read it.
                    List<MemberPojo> memberPojoList = new ArrayList<>(16);
                    cellRelationGraphDataTrackingItemPojo.setMemberPojoList(memberPojoList);

                    relationGraphShowBoxPojoList.add(LambdaUtils.get(() -> {
                        RelationGraphShowBoxPojo relationGraphShowBoxPojo = new RelationGraphShowBoxPojo();
                        relationGraphShowBoxPojo.setTypeString(RelationGraphShowBoxTypeEnum.MOURCE.name());
                        // The box id is the cell's uuid, the same value stored as
                        // currentCellIdString on the tracking item.
                        relationGraphShowBoxPojo.setIdString(cellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());

                        // The box content is HTML. Its message is the string ElementUtils builds
                        // from the element list below.
                        relationGraphShowBoxPojo.setBoxStyleTypeString("HTML");

                        List<ElementPojo> elementPojoList = new ArrayList<>(16);

                        // 根节点.
                        ElementPojo elementPojo1 = LambdaUtils.get(() -> {
                            // Root element of the box. The tree is expressed through parent links,
                            // and elements are appended to the list as they are created.
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            StylePojo stylePojo1 = new StylePojo();
                            elementPojo.setStylePojo(stylePojo1);
                            // 视觉上不换行.
                            stylePojo1.setWhiteSpaceString("nowrap");
                            // 边缘空间5px.
                            stylePojo1.setPaddingString("5px");
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });

                        // 访问DOM的成员变量作为外部变量,必须为final.
                        // 根节点的子节点1, 维度信息标题.
                        ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                            // Container that the title row and every dimension row hang under.
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            elementPojo.setParentElementPojo(elementPojo1);

                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // Title row, 20px high like the dimension rows, which the box height
                        // formula below assumes.
                        LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            StylePojo stylePojo1 = new StylePojo();
                            elementPojo.setStylePojo(stylePojo1);

                            // 高度20px.
                            stylePojo1.setLineHeightString("20px");
                            stylePojo1.setHeightString("20px");

                            elementPojo.setValueString(ResManager.loadKDString("维度信息", "RelationGraphPlugin_48", "epm-eb-formplugin"));
                            elementPojo.setParentElementPojo(elementPojo1Sub1);
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });

                        // 计算维度及成员的最大宽度.
                        Integer maxDimensionNumberStringCssLengthInteger = 0;
                        // Both maxima start at 0 and are raised per entry. They are measured with
                        // getCssLength on the dimension and member number strings of the map.
                        Integer maxMemberNumberStringCssLengthInteger = 0;

                        List<ElementPojo> dimensionElementPojoList = new ArrayList<>(16);
                        List<ElementPojo> memberElementPojoList = new ArrayList<>(16);

                        // View map for the cell's dimensions, needed so OlapUtils.getMember
                        // resolves members in the right view.
                        Map<String, Long> viewMap = OlapUtils.getViewMap(modelIdLong, dimensionAndMemberNumberMap);
                        // Rows follow the map's iteration order. When the map comes from
                        // getRelationGraphNodePojo it is ordered account first, then by dimension
                        // seq.
                        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                            String dimensionNumberString = entry.getKey();
                            String memberNumberString = entry.getValue();
                            Integer dimensionNumberStringCssLengthInteger = RelationGraphUtils.getCssLength(dimensionNumberString);
                            if (dimensionNumberStringCssLengthInteger > maxDimensionNumberStringCssLengthInteger) {
                                maxDimensionNumberStringCssLengthInteger = dimensionNumberStringCssLengthInteger;
                            }
                            Integer memberNumberStringCssLengthInteger = RelationGraphUtils.getCssLength(memberNumberString);
                            if (memberNumberStringCssLengthInteger > maxMemberNumberStringCssLengthInteger) {
                                maxMemberNumberStringCssLengthInteger = memberNumberStringCssLengthInteger;
                            }

                            // 访问DOM的成员变量作为外部变量,必须为final.
                            final ElementPojo elementPojo1Sub1Subn = LambdaUtils.get(() -> {
                                // 创建行节点, 包含维度及成员节点.
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                // Row element for one dimension, 20px high, holding the dimension
                                // and member cells as inline blocks.
                                StylePojo stylePojo1 = new StylePojo();
                                elementPojo.setStylePojo(stylePojo1);

                                // 高度20px.
                                stylePojo1.setLineHeightString("20px");
                                stylePojo1.setHeightString("20px");

                                elementPojo.setParentElementPojo(elementPojo1Sub1);

                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });

                            // The model cache lookup gives the dimension whose name is displayed
                            // and whose id and number go into the DimensionPojo below.
                            final Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            // 维度节点.
                            LambdaUtils.get(() -> {
                                // Dimension cell. It is also collected so its width can be set
                                // once the widest entry is known.
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                elementPojo.setValueString(dimension.getName());

                                StylePojo stylePojo = new StylePojo();
                                stylePojo.setDisplayString("inline-block");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Subn);

                                elementPojoList.add(elementPojo);
                                dimensionElementPojoList.add(elementPojo);
                                return elementPojo;
                            });

                            // 成员节点.
                            final Member member = OlapUtils.getMember(modelIdLong, dimensionNumberString, viewMap, memberNumberString);
                            // 访问DOM的成员变量作为外部变量,必须为final.
                            LambdaUtils.get(() -> {
                                // Member cell. It is likewise collected for the shared width pass.
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                elementPojo.setValueString(member.getName());

                                StylePojo stylePojo = new StylePojo();
                                stylePojo.setDisplayString("inline-block");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Subn);

                                elementPojoList.add(elementPojo);
                                memberElementPojoList.add(elementPojo);
                                return elementPojo;
                            });

                            // The MemberPojo records ids, numbers and names of the dimension and
                            // member. These later feed the info panel table in
                            // getBaseInfoHtmlElementPojoList.
                            MemberPojo memberPojo = new MemberPojo();
                            memberPojoList.add(memberPojo);

                            DimensionPojo dimensionPojo = new DimensionPojo();
                            memberPojo.setDimensionPojo(dimensionPojo);
                            dimensionPojo.setDimensionNumberString(dimension.getNumber());
                            dimensionPojo.setDimensionIdLong(dimension.getId());
                            dimensionPojo.setDimensionNameString(dimension.getName());

                            memberPojo.setMemberIdLong(member.getId());
                            memberPojo.setMemberNumberString(member.getNumber());
                            memberPojo.setMemberNameString(member.getName());
                        }

                        // 上面已经计算完最大宽度, 重新设置每一个节点的宽度为最大宽度.
                        for (ElementPojo elementPojo : dimensionElementPojoList) {
                            // Every dimension cell gets the same width so the columns line up.
                            // Example: a widest measured length of 64 gives "84px".
                            StylePojo stylePojo = elementPojo.getStylePojo();
                            // 最大宽度+20px.
                            stylePojo.setWidthString((maxDimensionNumberStringCssLengthInteger + 20) + "px");
                        }
                        // Same alignment for the member column, using the member maximum plus
                        // 20px.
                        for (ElementPojo elementPojo : memberElementPojoList) {
                            StylePojo stylePojo = elementPojo.getStylePojo();
                            // 最大宽度+20px.
                            stylePojo.setWidthString((maxMemberNumberStringCssLengthInteger + 20) + "px");
                        }

                        // 自定义框的内容及样式.
                        relationGraphShowBoxPojo.setMessageString(ElementUtils.getString(elementPojoList, false));
                        StylePojo stylePojo = new StylePojo();
                        // Box width is both maxima plus 10, with a floor of 300px. Example: 120 +
                        // 90 + 10 = 220, which is raised to 300.
                        int widthInt = maxDimensionNumberStringCssLengthInteger + maxMemberNumberStringCssLengthInteger + 10;
                        if (widthInt < 300) {
                            // 最小是300px.
                            widthInt = 300;
                        }
                        stylePojo.setWidthString(widthInt + "px");
                        // One 20px line per dimension plus one for the title, plus 10px. Example:
                        // 4 dimensions gives (4 + 1) × 20 + 10 = 110px.
                        stylePojo.setHeightString(((dimensionAndMemberNumberMap.size() + 1) * 20 + 10) + "px");

                        relationGraphShowBoxPojo.setStylePojo(stylePojo);

                        return relationGraphShowBoxPojo;
                    }));
                }
            });

        }

        // 加入自定义参数.
        {
            // Insertion-ordered map. The tracking pojo is stored under its class name as JSON, and
            // every reader looks it up under that same key.
            Map<String, String> customParamMap = new LinkedHashMap<>(16);
            RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = new RelationGraphDataTrackingPojo();
            relationGraphDataTrackingPojo.setModelIdLong(modelIdLong);
            relationGraphDataTrackingPojo.setRelationGraphDataTrackingItemPojoList(relationGraphDataTrackingItemPojoList);

            // The JSON snapshot is taken after the hover-box loop has filled each item's
            // memberPojoList.
            customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
            relationGraphModelPojo.setCustomParamMap(customParamMap);
        }
        return relationGraphModelPojo;
    }

    /**
     * Opens the first data-tracking graph for a report cell's rule. It builds the model and copies
     * the report/task JSON from the form's custom params so later clicks can use it. It then sets
     * the title, builds the info panel for the left-hand cell, greys that cell, disables context
     * menu and initial expansion, and opens the form.
     */
    public static void openRelationGraphByReportShowBizRuleBo(IFormView formView, ReportShowBizRuleBo reportShowBizRuleBo, Long modelIdLong) {
        RelationGraphModelPojo relationGraphModelPojo = getCurrentRelationGraphModelPojo(reportShowBizRuleBo, modelIdLong);

        // The same map instance the model carries, so additions here travel with the model into
        // the opened form.
        Map<String, String> customParamMap = relationGraphModelPojo.getCustomParamMap();

        ReportOrTaskPojo reportOrTaskPojo = LambdaUtils.get(() -> {
            // The report/task descriptor arrives as a JSON string in the form's custom params. A
            // missing map, a non-string value or a blank string all give null.
            Map<String, Object> formCustomParamMap = formView.getFormShowParameter().getCustomParams();
            if (MapUtils.isEmpty(formCustomParamMap)) {
                return null;
            }
            Object reportOrTaskPojoJsonStringObject = formCustomParamMap.get(ReportOrTaskPojo.class.getName());
            if (!(reportOrTaskPojoJsonStringObject instanceof String)) {
                return null;
            }

            String reportOrTaskPojoJsonString = (String) reportOrTaskPojoJsonStringObject;
            if (StringUtils.isBlank(reportOrTaskPojoJsonString)) {
                return null;
            }
            // The raw JSON is stored before parsing, so the click handler can later read the
            // report/task descriptor from the cached custom-param map.
            customParamMap.put(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
            return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
        });
        LambdaUtils.run(() -> {
            if (reportOrTaskPojo == null) {
                return;
            }
            // The graph title comes from the report/task descriptor and is only set when one was
            // supplied.
            relationGraphModelPojo.setGraphTitleString(reportOrTaskPojo.getTitleString());
        });

        // A fresh object parsed from JSON, so any change to its items must be serialised back into
        // the custom-param map to persist.
        RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
        LambdaUtils.run(() -> {
            // 处理维度及成员显示(左值)
            RelationGraphDataTrackingItemPojo leftRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && BooleanUtils.isTrue(item.getLeftBoolean()));
            // Nothing else in this block runs without a left cell, which is the CELL item flagged
            // leftBoolean in getRelationGraphNodePojo.
            if (leftRelationGraphDataTrackingItemPojo == null) {
                return;
            }

            LambdaUtils.run(() -> {
                // Uses the member list gathered while the hover boxes were built, and the current
                // form's page id for the click scripts inside the panel.
                String infoHtmlString = RelationGraphService.getFirstInfoHtmlString(formView.getPageId(), modelIdLong, leftRelationGraphDataTrackingItemPojo.getMemberPojoList(), reportOrTaskPojo);
                // The panel HTML goes both on the model, shown now, and on the left item, reused
                // by later clicks on that cell.
                relationGraphModelPojo.setInfoHtmlString(infoHtmlString);
                leftRelationGraphDataTrackingItemPojo.setInfoHtmlString(infoHtmlString);
                // 更新关系链自定义参数.
                customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
            }, throwable -> {
                // The failure handler logs the stack and shows the exception message, or its
                // toString when the message is blank.
                log.info(ThrowableHelper.printError(throwable));
                String messageString = throwable.getMessage();
                if (StringUtils.isBlank(messageString)) {
                    messageString = throwable.toString();
                }
                formView.showTipNotification(messageString);
            });

            // 修改左值单元格背景色
            RelationGraphNodeDataCellPojo targetRelationGraphNodeDataCellPojo = LambdaUtils.get(() -> {
                // The model built above has a single node, so the search only needs to find the
                // left cell's id among that node's rows.
                List<RelationGraphNodePojo> relationGraphNodePojoList = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList();

                for (RelationGraphNodePojo relationGraphNodePojo : relationGraphNodePojoList) {
                    // Node and cell are matched by the uuids stored on the tracking item.
                    if (!leftRelationGraphDataTrackingItemPojo.getCurrentNodeIdString().equals(relationGraphNodePojo.getIdString())) {
                        continue;
                    }

                    List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
                    for (RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo : relationGraphNodeDataRowPojoList) {
                        List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList();
                        for (RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo : relationGraphNodeDataCellPojoList) {
                            if (leftRelationGraphDataTrackingItemPojo.getCurrentCellIdString().equals(relationGraphNodeDataCellPojo.getIdString())) {
                                return relationGraphNodeDataCellPojo;
                            }
                        }
                    }
                }
                // No match leaves the styling step below with nothing to colour.
                return null;
            });
            if (targetRelationGraphNodeDataCellPojo == null) {
                return;
            }
            // 修改单元格背景色为灰色.
            StylePojo stylePojo = targetRelationGraphNodeDataCellPojo.getStylePojo();
            // Cells without a style get one, so the background can be set.
            if (stylePojo == null) {
                stylePojo = new StylePojo();
                targetRelationGraphNodeDataCellPojo.setStylePojo(stylePojo);
            }
            // Same grey highlight that dataTrackingActionMethod uses to mark the selected cell.
            stylePojo.setBackgroundColorString("#E1E7EE");
        });

        {
            // 节点默认关闭.
            relationGraphModelPojo.setClickToExpandBoolean(true);
            // 禁用右键菜单.
            relationGraphModelPojo.setDisableContextmenuBoolean(true);
        }

        // The model carries the custom-param map, including the tracking JSON and the report/task
        // JSON, into the opened form.
        RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
    }

    /**
     * 关系图
     */


    /**
     * 构建 业务规则节点
     *
     * @param relationGraphDataTrackingItemPojoList 级联查找
     */
    public static RelationGraphNodePojo getRelationGraphNodePojo(ReportShowBizRuleBo reportShowBizRuleBo, List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList, Long modelIdLong) {
        // Builds one data-tracking node for a business rule and appends its tracking items to the
        // caller's list as a side effect. The NODE item comes first, then one CELL item per member
        // in formula order. Row 0 shows the formula: member cells with name and value that fire
        // CLICK_CELL, and operator cells as plain text. Row 1 shows the rule number, which fires
        // NODE_JUMP_TO_BIZ_RULE, and row 2 shows the rule name. The formula pieces come from
        // RuleManageQueryOp by rule id and are matched to members by key string.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        //公式集合
        List<FormulaPojo> formulaPojoList = RuleManageQueryOp.getFormulaPojoList(reportShowBizRuleBo.getId());

        //组成公式的元素map<memberKey,成员> 单元格生成时用
        Map<String, ReportShowBizRuleMemberBo> reportShowBizRuleMemberBoMap = RelationGraphService.getReportShowBizRuleMemberBoMap(reportShowBizRuleBo);

        //左成员keyString
        String leftMemberKeyString = reportShowBizRuleBo.getLeftMember().getMemberKey();

        // Each call creates a new uuid-based id. Building the same rule twice therefore gives two
        // distinct nodes, and merged nodes never collide with existing ones.
        RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
        //节点id
        LambdaUtils.run(() -> {
            relationGraphNodePojo.setIdString(StrUtils.getUuidIdWithDataString());

            //添加级联查找items层使用
            RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = new RelationGraphDataTrackingItemPojo();
            // This NODE item is what the data-tracking handler looks for in the merged items to
            // learn the new node's id.
            relationGraphDataTrackingItemPojoList.add(relationGraphDataTrackingItemPojo);
            relationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.NODE.name());
            relationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
        });

        //节点配置对象
        RelationGraphNodeDataPojo relationGraphNodeDataPojo = new RelationGraphNodeDataPojo();
        relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);
        //节点数据区域
        RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = new RelationGraphNodeDataAreaPojo();
        relationGraphNodeDataPojo.setRelationGraphNodeDataAreaPojo(relationGraphNodeDataAreaPojo);
        //节点行集合
        List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = new ArrayList<>(16);
        relationGraphNodeDataAreaPojo.setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);

        //第0行
        LambdaUtils.run(() -> {
            //节点数据行
            RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
            //样式 设置框线
            LambdaUtils.run(() -> {
                StylePojo stylePojo = new StylePojo();
                relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
                // The dashed bottom border separates the formula row from the number and name
                // rows.
                stylePojo.setBorderBottomString("#b2b2b2 dashed 1px");
                stylePojo.setPaddingString("5px");
            });

            relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
            //获取行集合下的 节点数据单元格集合
            List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(16);

            // Cells follow the order of formulaPojoList, so row 0 reads as the formula.
            relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);
            //生成单元格pojo
            for (FormulaPojo formulaPojo : formulaPojoList) {
                //单元格数据
                RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                // The cell is added first. Operator cells continue early, but they still take
                // their place in the row.
                relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

                //keystring
                ReportShowBizRuleMemberBo reportShowBizRuleMemberBo = reportShowBizRuleMemberBoMap.get(formulaPojo.getKeyString());

                //若不为成员  如 + - 号等
                if (reportShowBizRuleMemberBo == null) {
                    // Formula pieces with no matching member, such as operators, get black text,
                    // no id, no events and no tracking item.
                    StylePojo stylePojo = new StylePojo();
                    relationGraphNodeDataCellPojo.setStylePojo(stylePojo);
                    stylePojo.setColorString("black");
                    // The piece text is repeated around a line break, so an operator takes two
                    // lines like member cells do with name and value. Example: "+" becomes
                    // "+</br>+".
                    relationGraphNodeDataCellPojo.setValueString(formulaPojo.getValueString() + "</br>" + formulaPojo.getValueString());
                    continue;
                }
                //单元格id
                LambdaUtils.run(() -> {
                    // Member cells get a uuid id. The tracking item below stores it as
                    // currentCellIdString, and click handlers match on it.
                    relationGraphNodeDataCellPojo.setIdString(StrUtils.getUuidIdWithDataString());
                    //添加级联查找items层使用
                    RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = new RelationGraphDataTrackingItemPojo();
                    relationGraphDataTrackingItemPojoList.add(relationGraphDataTrackingItemPojo);
                    relationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.CELL.name());
                    relationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
                    relationGraphDataTrackingItemPojo.setCurrentCellIdString(relationGraphNodeDataCellPojo.getIdString());

                    //设置 维度 成员
                    Map<String, String> sortedDimensionAndMemberNumberMap = LambdaUtils.get(() -> {
                        //先按 维度成员排序
                        Map<String, String> dimensionAndMemberNumberMap = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();
                        // An empty or null dimension map is passed through unsorted.
                        if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                            return dimensionAndMemberNumberMap;
                        }
                        //过滤科目维度
                        List<Dimension> dimensionList = new ArrayList<>(16);
                        // The account dimension is left out of the seq sort and placed first
                        // separately below.
                        for (String dimensionNumberString : dimensionAndMemberNumberMap.keySet()) {
                            //为科目维度  跳过
                            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                // Skips only the account entry. Every other dimension is looked up
                                // and sorted.
                                continue;
                            }
                            //根据number 查询维度信息
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            if (dimension == null) {
                                // If any dimension cannot be resolved, the original map is kept as
                                // is instead of a partly sorted one.
                                return dimensionAndMemberNumberMap;
                            }
                            dimensionList.add(dimension);
                        }
                        // Sorted by the dimension's seq. Example: {Entity:E1, Account:A1,
                        // Period:P1} with Period seq 2 and Entity seq 5 becomes {Account:A1,
                        // Period:P1, Entity:E1}.
                        List<Dimension> sortedDimensionList = dimensionList.stream()
                                .sorted(Comparator.comparing(BaseCache::getSeq))
                                .collect(Collectors.toList());


                        Map<String, String> newDimensionAndMemberNumberMap = new LinkedHashMap<>(16);

                        // Account goes in first when present, ahead of the seq-sorted dimensions.
                        if (dimensionAndMemberNumberMap.containsKey(SysDimensionEnum.Account.getNumber())) {
                            newDimensionAndMemberNumberMap.put(SysDimensionEnum.Account.getNumber(), dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
                        }
                        for (Dimension dimension : sortedDimensionList) {
                            newDimensionAndMemberNumberMap.put(dimension.getNumber(), dimensionAndMemberNumberMap.get(dimension.getNumber()));
                        }
                        //返回排序好的map
                        return newDimensionAndMemberNumberMap;
                    });
                    // The sorted map fixes the row order of this cell's hover box and is the key
                    // map the click handler uses to find the next rule.
                    relationGraphDataTrackingItemPojo.setDimensionAndMemberNumberMap(sortedDimensionAndMemberNumberMap);

                    relationGraphDataTrackingItemPojo.setNameString(reportShowBizRuleMemberBo.getName());

                    //若是左成员 设置为true
                    if (formulaPojo.getKeyString().equals(leftMemberKeyString)) {
                        // Only the formula piece whose key equals the left member's key is
                        // flagged. Exactly that item is what the left-cell lookups search for.
                        relationGraphDataTrackingItemPojo.setLeftBoolean(true);
                    }
                    //维度与成员集合
                    relationGraphDataTrackingItemPojo.setDimensionAndMemberNumberSetMap(reportShowBizRuleMemberBo.getDimToMemMap());
                });
                //单元格 设置颜色 和 cursor
                StylePojo stylePojo = new StylePojo();
                relationGraphNodeDataCellPojo.setStylePojo(stylePojo);
                // Blue text and a pointer cursor mark member cells as clickable.
                stylePojo.setColorString("#5582F3");
                stylePojo.setCursorString("pointer");
                stylePojo.setTextAlignString("center");

                //成员名称  左右成员配置名称
                String nameString = reportShowBizRuleMemberBo.getName();
                //keystring ->名称
                formulaPojo.setValueString(nameString);
                //单元格数值
                String valueString = LambdaUtils.get(() -> {
                    //已填报的值 originValueObject
                    if (reportShowBizRuleMemberBo.getOriginValueObject() != null) {
                        // The value already entered takes priority. Otherwise the rule member's
                        // value is used, and "0" is shown when both are null.
                        return KdUtils.getNumberString(reportShowBizRuleMemberBo.getOriginValueObject(), true);
                    } else if (reportShowBizRuleMemberBo.getValue() != null) {
                        return KdUtils.getNumberString(reportShowBizRuleMemberBo.getValue(), true);
                    }
                    return "0";
                });
                // Member cells show the configured name, a line break, then the formatted number.
                relationGraphNodeDataCellPojo.setValueString(nameString + "</br>" + valueString);

                //单元格类型
                relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(), RelationGraphTypeEnum.RULE_MEMBER.name()));

                //监听事件集合
                List<MethodPojo> methodPojoList = new ArrayList<>(3);
                // Three listeners: mouseover and mouseout carry no event name, while click raises
                // CLICK_CELL for dataTrackingActionMethod.
                relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);

                //监听 鼠标进入
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("mouseover");
                    methodPojoList.add(methodPojo);
                });
                //监听 鼠标离开
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("mouseout");
                    methodPojoList.add(methodPojo);
                });
                //监听单击
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("click");
                    // CLICK_CELL is the case that expands the rule behind this member.
                    methodPojo.setEventNameString(RelationGraphInteractionTypeEnum.CLICK_CELL.name());
                    methodPojoList.add(methodPojo);
                });

            }
        });


        //第1行
        LambdaUtils.run(() -> {
            //节点数据行
            RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();

            relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
            LambdaUtils.run(() -> {
                StylePojo stylePojo = new StylePojo();
                relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
                // No bottom padding, so rows 1 and 2 sit close together.
                stylePojo.setPaddingString("5px 5px 0 5px");
            });

            //获取此行下的 节点数据单元格集合
            List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(16);
            relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

            //单元格Pojo
            LambdaUtils.run(() -> {
                RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
                // Label cell, static text with no events.
                relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("规则编码:", "RelationGraphPlugin_43", "epm-eb-formplugin"));
            });

            //单元格Pojo
            LambdaUtils.run(() -> {
                RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
                // The rule number is the clickable value in this row.
                relationGraphNodeDataCellPojo.setValueString(reportShowBizRuleBo.getNumber());
                StylePojo stylePojo = new StylePojo();
                relationGraphNodeDataCellPojo.setStylePojo(stylePojo);
                stylePojo.setCursorString("pointer");
                stylePojo.setColorString("#5582F3");
                // Typed as a rule number, unlike the formula cells typed as rule members.
                relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(), RelationGraphTypeEnum.RULE_NUMBER.name()));
                //监听事件集合
                List<MethodPojo> methodPojoList = new ArrayList<>(3);
                // Same listener layout as the member cells, but the click raises
                // NODE_JUMP_TO_BIZ_RULE.
                relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);

                //业务规则id
                relationGraphNodeDataCellPojo.setIdString(ObjUtils.getString(reportShowBizRuleBo.getId()));

                //监听 鼠标进入
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("mouseover");
                    methodPojoList.add(methodPojo);
                });
                //监听 鼠标离开
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("mouseout");
                    methodPojoList.add(methodPojo);
                });
                //监听单击
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("click");
                    // bizRuleActionMethod reads this cell's id, which is the rule id set just
                    // above, to open the rule.
                    methodPojo.setEventNameString(RelationGraphInteractionTypeEnum.NODE_JUMP_TO_BIZ_RULE.name());
                    methodPojoList.add(methodPojo);
                });
            });
        });

        //第2行
        LambdaUtils.run(() -> {
            //节点数据行
            RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
            LambdaUtils.run(() -> {
                StylePojo stylePojo = new StylePojo();
                relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
                stylePojo.setPaddingString("5px");
            });

            relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
            //获取此行下的 节点数据单元格集合
            List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(16);
            relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

            //单元格Pojo
            LambdaUtils.run(() -> {
                RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
                // Name label and value, both static.
                relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("规则名称:", "RelationGraphPlugin_47", "epm-eb-formplugin"));
            });

            //单元格Pojo
            LambdaUtils.run(() -> {
                RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
                relationGraphNodeDataCellPojo.setValueString(reportShowBizRuleBo.getName());
            });
        });

        return relationGraphNodePojo;
    }

    /**
     * 将左右成员按memberKey组成map
     */
    public static Map<String, ReportShowBizRuleMemberBo> getReportShowBizRuleMemberBoMap(ReportShowBizRuleBo reportShowBizRuleBo) {
        // Puts the left member first, then the right members in list order, keyed by memberKey. A
        // right member whose key repeats an earlier one replaces that entry's value but keeps its
        // original position, as LinkedHashMap does on re-put.
        ReportShowBizRuleMemberBo leftReportShowBizRuleMemberBo = reportShowBizRuleBo.getLeftMember();

        List<ReportShowBizRuleMemberBo> rightReportShowBizRuleMemberBoList = reportShowBizRuleBo.getRightMembers();

        Map<String, ReportShowBizRuleMemberBo> reportShowBizRuleMemberBoMap = new LinkedHashMap<>(16);

        // memberkey存键
        reportShowBizRuleMemberBoMap.put(leftReportShowBizRuleMemberBo.getMemberKey(), leftReportShowBizRuleMemberBo);

        for (ReportShowBizRuleMemberBo reportShowBizRuleMemberBo : rightReportShowBizRuleMemberBoList) {
            // The map is only looked up by key, so later order does not matter to
            // getRelationGraphNodePojo beyond this replacement behaviour.
            reportShowBizRuleMemberBoMap.put(reportShowBizRuleMemberBo.getMemberKey(), reportShowBizRuleMemberBo);
        }

        return reportShowBizRuleMemberBoMap;
    }


	//数据追踪交互方法
	public static void dataTrackingActionMethod(RelationGraphPlugin relationGraphPlugin
			,CustomEventArgs customEventArgs
			,RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum){
		// Dispatches the data-tracking interactions. CLICK_CELL expands or collapses what follows
		// a formula cell. DATA_TRACKING_JUMP_TO_REPORT_NUMBER opens a report.
		// RULE_SELECT_DIMENSION_COMBINATION opens a row picker for an aggregated node. Other types
		// do nothing.
		switch (relationGraphInteractionTypeEnum) {
			//单元格点击
			case CLICK_CELL:
				LambdaUtils.run(()->{
					// The front end sends the full model, including the clicked node and cell ids
					// in the action pojo.
					JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
					RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
					RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
					// Tracking state comes from the page cache, not from the front end. It is
					// written back at the end of this case.
					Map<String,String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP",new TypeReference<Map<String,String>>(){});
					RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
					// Finds the CELL item for the clicked cell. Every block below does nothing
					// when it is null, apart from the final refresh.
					RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item ->
							RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && item.getCurrentCellIdString().equals(relationGraphActionPojo.getCellIdString()));
					
					//处理模型自带的提示文字
					LambdaUtils.run(()->{
						// Clears the info first, so a click on an untracked cell does not keep
						// showing the previous cell's panel.
						relationGraphModelPojo.setInfoHtmlString(null);
						if(cellRelationGraphDataTrackingItemPojo==null){
							return;
						}
						// The panel HTML is built on the first click and stored on the item, which
						// is persisted with the tracking JSON, so later clicks reuse it.
						if(StringUtils.isBlank(cellRelationGraphDataTrackingItemPojo.getInfoHtmlString())){
							ReportOrTaskPojo reportOrTaskPojo = LambdaUtils.get(() -> {
								if (MapUtils.isEmpty(customParamMap)) {
									return null;
								}
								// Reads the report/task JSON that
								// openRelationGraphByReportShowBizRuleBo copied into the
								// custom-param map.
								String reportOrTaskPojoJsonString = customParamMap.get(ReportOrTaskPojo.class.getName());
								if (StringUtils.isBlank(reportOrTaskPojoJsonString)) {
									return null;
								}
								return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
							});
							cellRelationGraphDataTrackingItemPojo.setInfoHtmlString(getInfoHtmlString(relationGraphPlugin.getView().getPageId(),relationGraphDataTrackingPojo.getModelIdLong()
									,cellRelationGraphDataTrackingItemPojo,reportOrTaskPojo));
						}
						relationGraphModelPojo.setInfoHtmlString(cellRelationGraphDataTrackingItemPojo.getInfoHtmlString());
					});
					
					//处理后续的节点，只需要显示到1层即可
					LambdaUtils.run(()->{
						if(cellRelationGraphDataTrackingItemPojo==null){
							return;
						}
						// Works as a toggle on the cell's follow-up node. On the first click the
						// follow-up id is still blank, so the expansion block creates and shows
						// the node. On the next click the node is visible and is hidden with what
						// follows it. A later click shows it again without rebuilding, because
						// expansion is skipped once a follow-up id exists.
						Set<String> currentNodeIdStringSet = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream().map(RelationGraphNodePojo::getIdString).collect(Collectors.toSet());
						if(currentNodeIdStringSet.contains(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString())){
							//如果已经展开了，则点击后收起该节点及其所有后续节点
							currentNodeIdStringSet.remove(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString());
							// Built from the full data, so descendants that were hidden by other
							// actions are removed too.
							MutableGraph<String> currentGraph = RelationGraphUtils.getWithoutDefaultRootGraph(relationGraphModelPojo.getFullRelationGraphDataPojo());
							currentNodeIdStringSet.removeAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph,cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString()));
						}else{
							currentNodeIdStringSet.add(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString());
						}
						// Rebuilds the visible data from the full data restricted to the new id
						// set.
						relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(relationGraphModelPojo.getFullRelationGraphDataPojo(),currentNodeIdStringSet));
					});

					//展开单元格后续的节点
					LambdaUtils.run(()->{
						if(cellRelationGraphDataTrackingItemPojo==null){
							return;
						}
						//左侧的单元格不做处理
						if(RelationGraphDataTrackingTypeEnum.CELL.name().equals(cellRelationGraphDataTrackingItemPojo.getTypeString()) &&
								BooleanUtils.isTrue(cellRelationGraphDataTrackingItemPojo.getLeftBoolean())){
							return;
						}

						//如果已经展开过规则，也不做处理
						String laterNodeIdString = cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString();
						// A cell already has a follow-up node. Showing or hiding it is the toggle
						// above.
						if(StringUtils.isNotBlank(laterNodeIdString)){
							return;
						}

						//如果之前标记过后续未查找到规则，就不进行规则处理了
						if(BooleanUtils.isTrue(cellRelationGraphDataTrackingItemPojo.getWithoutNextNodeBoolean())){
							// A previous lookup for this cell found no rule, and the flag persists
							// in the tracking JSON, so the rule search is not repeated.
							relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[]{}));
							return;
						}

						// The single member per dimension and the declared member sets of the
						// cell, both set when getRelationGraphNodePojo built its item.
						Map<String, String> dimensionAndMemberNumberMap = cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
						Map<String, Set<String>> dimensionAndMemberNumberSetMap = cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();

						//获取维度对应的视图
						Map<String,Long> viewMap = OlapUtils.getViewMap(relationGraphDataTrackingPojo.getModelIdLong(),dimensionAndMemberNumberMap);
						//如果是集合的情况，因为应该不会存在层级的情况，所以如果数量对不上，就直接成员不做处理了，然后如果集合对应的成员多于1个，也认为不做处理
						Boolean normalMemberBoolean = LambdaUtils.get(()->{
							if(MapUtils.isNotEmpty(dimensionAndMemberNumberSetMap)){
								// More declared dimensions than resolved ones cannot be matched
								// one to one.
								if(dimensionAndMemberNumberSetMap.size()>dimensionAndMemberNumberMap.size()){
									return false;
								}
								for (Map.Entry<String,Set<String>> entry : dimensionAndMemberNumberSetMap.entrySet()){
									Set<String> memberNumberStringSet = entry.getValue();
									// A set with several members, or one that does not contain the
									// resolved member, means the cell covers a range rather than
									// one member.
									if(memberNumberStringSet.size()>1 ||
											!memberNumberStringSet.contains(dimensionAndMemberNumberMap.get(entry.getKey()))){
										return false;
									}
								}
							}

							//如果所有的dimensionAndMemberNumberMap都是子成员，就直接根据模型找规则了，不需要汇总了
							boolean allLeafBoolean = LambdaUtils.get(()->{
								for (Map.Entry<String,String> entry : dimensionAndMemberNumberMap.entrySet()){
									// Every resolved member must be a leaf for the metric check to
									// be skipped.
									Member member = OlapUtils.getMember(relationGraphDataTrackingPojo.getModelIdLong(), entry.getKey(), viewMap, entry.getValue());
									if(!member.isLeaf()){
										return false;
									}
								}
								return true;
							});
							if(!allLeafBoolean){
								// 若是聚合展示的成员，不处理后续规则
								Member metricMember = OlapUtils.getMember(relationGraphDataTrackingPojo.getModelIdLong(), SysDimensionEnum.Metric.getNumber(), viewMap, dimensionAndMemberNumberMap.get(SysDimensionEnum.Metric.getNumber()));
								if(metricMember!=null &&
										metricMember.hasAgg()){
									return false;
								}
							}

							return true;
						});

						//如果是普通的明细点击，那即使没有规则也直接后续做规则就行了
						//否则要处理
						if(normalMemberBoolean){
							//选择的就是后续规则的整合
							LambdaUtils.run(()->{
								//找到对应的规则
								ReportShowBizRuleBo rightReportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(dimensionAndMemberNumberMap, relationGraphDataTrackingPojo.getModelIdLong(), getAnalysisContext(relationGraphPlugin.getView()));
								if(rightReportShowBizRuleBo==null){
									// Remembers the negative result on the item, so the early exit
									// above handles the next click.
									cellRelationGraphDataTrackingItemPojo.setWithoutNextNodeBoolean(true);
									relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[]{}));
									return;
								}
								//最终会获得一个RelationGraphModelPojo，然后根据这个来进行处理
								RelationGraphModelPojo targetRelationGraphModelPojo = getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, relationGraphDataTrackingPojo.getModelIdLong());

								LambdaUtils.run(()->{
									//从targetRelationGraphModelPojo中拿出节点直接合并即可
									RelationGraphNodePojo targetRelationGraphNodePojo = targetRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0);
									// The new rule's single node is added to the full data, with a
									// link from the clicked node to it, and then made visible.
									relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphNodePojoList().add(targetRelationGraphNodePojo);
									RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
									// The action's id is the clicked node's id. The cell id is
									// carried separately, so the link joins node to node.
									relationGraphLinkPojo.setFromString(relationGraphActionPojo.getIdString());
									relationGraphLinkPojo.setToString(targetRelationGraphNodePojo.getIdString());
									relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphLinkPojoList().add(relationGraphLinkPojo);
									Set<String> currentNodeIdStringSet = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream().map(RelationGraphNodePojo::getIdString).collect(Collectors.toSet());
									currentNodeIdStringSet.add(targetRelationGraphNodePojo.getIdString());
									// Visible ids are the current ones plus the new node, re-read
									// from the full data.
									relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(relationGraphModelPojo.getFullRelationGraphDataPojo(),currentNodeIdStringSet));
								});

								//数据追踪pojo进行合并
								RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo = JsonUtils.readValue(targetRelationGraphModelPojo.getCustomParamMap().get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
								// The new node's tracking items are appended so its cells become
								// clickable in later rounds.
								LambdaUtils.run(()->{
									List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList = targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();
									if(CollectionUtils.isEmpty(targetRelationGraphDataTrackingItemPojoList)){
										return;
									}
									//全部合并进来
									relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().addAll(targetRelationGraphDataTrackingItemPojoList);
									RelationGraphDataTrackingItemPojo laterNodeRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(targetRelationGraphDataTrackingItemPojoList, item -> RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString()));
									if(laterNodeRelationGraphDataTrackingItemPojo!=null){
										// Links this cell to the new node, which drives the toggle
										// and the highlight of the follow-up node.
										cellRelationGraphDataTrackingItemPojo.setLaterNodeIdString(laterNodeRelationGraphDataTrackingItemPojo.getCurrentNodeIdString());
									}

									RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(targetRelationGraphDataTrackingItemPojoList
											, item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && BooleanUtils.isTrue(item.getLeftBoolean()));
									// Records the new node's left cell id on this cell, creating
									// the insertion-ordered set on first use.
									if(leftCellRelationGraphDataTrackingItemPojo!=null){
										Set<String> laterNodeLeftCellIdStringSet = cellRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
										if(laterNodeLeftCellIdStringSet==null){
											laterNodeLeftCellIdStringSet = new LinkedHashSet<>(16);
											cellRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
										}
										laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
									}
								});

								//提示窗口合并
								LambdaUtils.run(()->{
									// Adds the new node's member hover boxes to the visible
									// model's boxes.
									if(targetRelationGraphModelPojo.getRelationGraphShowBoxParent()==null){
										return;
									}
									List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = targetRelationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList();
									if(CollectionUtils.isEmpty(relationGraphShowBoxPojoList)){
										return;
									}
									relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList().addAll(relationGraphShowBoxPojoList);
								});

							});
							// The rule path ends here. The code below handles aggregated cells.
							return;
						}

						//下面是没有规则的情况
						OlapPojo olapPojo = new OlapPojo();
						olapPojo.setModelIdLong(relationGraphDataTrackingPojo.getModelIdLong());
						olapPojo.setDimensionAndMemberNumberSetMap(dimensionAndMemberNumberSetMap);
						olapPojo.setLeafMemberBoolean(true);
						List<CellPojo> cellPojoList = ShowBizRuleUtils.getCellPojoList(olapPojo, getAnalysisContext(relationGraphPlugin.getView()));
						// No leaf data means nothing to pick from, so only a tip is shown and no
						// node is added.
						if(CollectionUtils.isEmpty(cellPojoList)){
							relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[]{}));
							return;
						}
						
						//生成对应的后续节点
						RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
						// Synthesized node with two rows. The first row has the cell's name and a
						// right-aligned count of the leaf cells. The second row has a clickable
						// "select dimension aggregation" link that raises
						// RULE_SELECT_DIMENSION_COMBINATION.
						LambdaUtils.run(()->{
							relationGraphNodePojo.setIdString(StrUtils.getUuidIdWithDataString());
							RelationGraphNodeDataPojo relationGraphNodeDataPojo = new RelationGraphNodeDataPojo();
							relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);
							RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = new RelationGraphNodeDataAreaPojo();
							relationGraphNodeDataPojo.setRelationGraphNodeDataAreaPojo(relationGraphNodeDataAreaPojo);
							List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = new ArrayList<>(16);
							relationGraphNodeDataAreaPojo.setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);

							LambdaUtils.run(()->{
								RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
								LambdaUtils.run(()->{
									StylePojo stylePojo = new StylePojo();
									relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
									stylePojo.setPaddingString("5px 5px 0 5px");
									// Relative positioning on the row lets the count cell be
									// placed absolutely at its right edge.
									stylePojo.setPositionString("relative");
								});
								relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
								List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(2);
								relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);
								LambdaUtils.run(()->{
									RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
									relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
									// Falls back to a generic "dimension member" label when the
									// cell has no name.
									String valueString = cellRelationGraphDataTrackingItemPojo.getNameString();
									if(StringUtils.isBlank(valueString)){
										valueString = ResManager.loadKDString("维度成员", "RelationGraphPlugin_55", "epm-eb-formplugin", new Object[]{});
									}
									relationGraphNodeDataCellPojo.setValueString(valueString);
								});
								LambdaUtils.run(()->{
									RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
									relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
									StylePojo stylePojo = new StylePojo();
									relationGraphNodeDataCellPojo.setStylePojo(stylePojo);
									stylePojo.setColorString("#b2b2b2");
									stylePojo.setPositionString("absolute");
									stylePojo.setRightString("0");
									// The count is the number of leaf cells returned by the query.
									relationGraphNodeDataCellPojo.setValueString(ResManager.loadResFormat("共%1个数据","RelationGraphPlugin_56" , "epm-eb-formplugin" , new Object[]{cellPojoList.size()}));
								});

								LambdaUtils.run(()->{
									String rowValueString = relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList().stream().map(item -> item.getValueString()).collect(Collectors.joining());
									// Minimum row width is the measured length of the joined row
									// text plus 20, with a floor of 150px. Example: text measuring
									// 100 gives 120, which is raised to 150.
									int lengthInt = RelationGraphUtils.getCssLength(rowValueString).intValue()+20;
									if(lengthInt<150){
										lengthInt = 150;
									}
									relationGraphNodeDataRowPojo.getStylePojo().setMinWidthString(lengthInt+"px");
								});
							});
							LambdaUtils.run(()->{
								RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
								relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);

								LambdaUtils.run(()->{
									StylePojo stylePojo = new StylePojo();
									relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
									stylePojo.setPaddingString("5px");
								});

								List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(16);
								relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);
								LambdaUtils.run(()->{
									RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
									relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
									StylePojo stylePojo = new StylePojo();
									relationGraphNodeDataCellPojo.setStylePojo(stylePojo);
									stylePojo.setCursorString("pointer");
									stylePojo.setColorString("#5582F3");
									relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("选择维度聚合","RelationGraphPlugin_57" , "epm-eb-formplugin" , new Object[]{}));
									List<MethodPojo> methodPojoList = new ArrayList<>(16);
									relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);
									relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name()));
									LambdaUtils.run(()->{
										MethodPojo methodPojo = new MethodPojo();
										methodPojo.setListenMethodNameString("mouseover");
										methodPojoList.add(methodPojo);
									});
									LambdaUtils.run(()->{
										MethodPojo methodPojo = new MethodPojo();
										methodPojo.setListenMethodNameString("mouseout");
										methodPojoList.add(methodPojo);
									});
									LambdaUtils.run(()->{
										MethodPojo methodPojo = new MethodPojo();
										methodPojo.setListenMethodNameString("click");
										methodPojo.setEventNameString(RelationGraphInteractionTypeEnum.RULE_SELECT_DIMENSION_COMBINATION.name());
										methodPojoList.add(methodPojo);
									});
								});
							});
						});

						// The cell now points at the synthesized node. Unlike the rule path, no
						// no-rule flag is set here.
						cellRelationGraphDataTrackingItemPojo.setLaterNodeIdString(relationGraphNodePojo.getIdString());

						// NODE item for the synthesized node. The picker case and its callback
						// find it by node id and read its cell list and dimension maps.
						RelationGraphDataTrackingItemPojo newRelationGraphDataTrackingItemPojo = new RelationGraphDataTrackingItemPojo();
						relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().add(newRelationGraphDataTrackingItemPojo);

						newRelationGraphDataTrackingItemPojo.setDimensionAndMemberNumberMap(cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap());
						newRelationGraphDataTrackingItemPojo.setDimensionAndMemberNumberSetMap(cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap());
						newRelationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.NODE.name());
						newRelationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
						newRelationGraphDataTrackingItemPojo.setCellPojoList(cellPojoList);

						// With exactly one leaf cell there is nothing to pick, so its rule is
						// resolved immediately and embedded in the synthesized node.
						if(cellPojoList.size()==1){
							LambdaUtils.run(()->{
								//找到对应的规则
								ReportShowBizRuleBo rightReportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(cellPojoList.get(0).getDimensionAndMemberStringMap(), relationGraphDataTrackingPojo.getModelIdLong(), getAnalysisContext(relationGraphPlugin.getView()));
								if(rightReportShowBizRuleBo==null){
									relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[]{}));
									return;
								}
								//最终会获得一个RelationGraphModelPojo，然后根据这个来进行处理
								RelationGraphModelPojo itemRelationGraphModelPojo = getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, relationGraphDataTrackingPojo.getModelIdLong());

								//展示图接着显示到该节点上
								Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap = new LinkedHashMap<>(16);
								// Cached under "0", the same string form the callback builds from
								// the selected row index, so selecting row 0 later reuses this
								// model.
								itemRelationGraphModelPojoMap.put(ObjUtils.getString(0),itemRelationGraphModelPojo);
								newRelationGraphDataTrackingItemPojo.setItemRelationGraphModelPojoMap(itemRelationGraphModelPojoMap);

								//数据追踪pojo进行合并
								RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo = JsonUtils.readValue(itemRelationGraphModelPojo.getCustomParamMap().get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);

								List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList = targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();
								if(CollectionUtils.isEmpty(targetRelationGraphDataTrackingItemPojoList)){
									return;
								}
								//只拿出单元格的来合并即可
								List<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoList = targetRelationGraphDataTrackingItemPojoList.stream().filter(item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())).collect(Collectors.toList());
								relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().addAll(cellRelationGraphDataTrackingItemPojoList);
								// Records the embedded rule's left cell on the clicked cell, as in
								// the rule path.
								RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(cellRelationGraphDataTrackingItemPojoList, item -> BooleanUtils.isTrue(item.getLeftBoolean()));
								if(leftCellRelationGraphDataTrackingItemPojo!=null){
									Set<String> laterNodeLeftCellIdStringSet = cellRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
									if(laterNodeLeftCellIdStringSet==null){
										laterNodeLeftCellIdStringSet = new LinkedHashSet<>(16);
										cellRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
									}
									laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
								}

								//提示窗口合并
								LambdaUtils.run(()->{
									// Hover boxes of the embedded rule are merged so its cells
									// show dimension info.
									if(itemRelationGraphModelPojo.getRelationGraphShowBoxParent()==null){
										return;
									}
									List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = itemRelationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList();
									if(CollectionUtils.isEmpty(relationGraphShowBoxPojoList)){
										return;
									}
									relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList().addAll(relationGraphShowBoxPojoList);
								});

								//如果是这里找到的，则把规则节点的行追加到该节点后面，并在其第一行上方增加一条横线
								LambdaUtils.run(()->{
									// The rule's rows are appended after the two synthesized rows,
									// so the rule's row 0 lands at index 2. That is the index the
									// picker callback compares.
									List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
									List<RelationGraphNodeDataRowPojo> targetRelationGraphNodeDataRowPojoList = itemRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0).getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
									relationGraphNodeDataRowPojoList.addAll(targetRelationGraphNodeDataRowPojoList);
									RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = targetRelationGraphNodeDataRowPojoList.get(0);
									StylePojo stylePojo = relationGraphNodeDataRowPojo.getStylePojo();
									if(stylePojo==null){
										stylePojo = new StylePojo();
										relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
									}
									// A solid top border separates the embedded rule rows from the
									// synthesized header.
									stylePojo.setBorderTopString("#b2b2b2 solid 1px");
								});

							});
						}
						//把新添加的节点进行挂载，然后重新渲染一遍就行了
						relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphNodePojoList().add(relationGraphNodePojo);
						// The synthesized node is attached and shown whether or not a rule was
						// embedded.
						RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
						relationGraphLinkPojo.setFromString(relationGraphActionPojo.getIdString());
						relationGraphLinkPojo.setToString(relationGraphNodePojo.getIdString());
						relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphLinkPojoList().add(relationGraphLinkPojo);
						Set<String> currentNodeIdStringSet = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream().map(RelationGraphNodePojo::getIdString).collect(Collectors.toSet());
						currentNodeIdStringSet.add(relationGraphNodePojo.getIdString());
						relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(relationGraphModelPojo.getFullRelationGraphDataPojo(),currentNodeIdStringSet));
					});

					//给获取到的明细单元格调整颜色，并把其它的都调整颜色为正常
					//然后把后续的节点也全部调整颜色，这样就能够显示目前选择的规则情况了
					LambdaUtils.run(()->{
						// Recolouring pass. It clears node and cell backgrounds across visible
						// nodes, then greys the follow-up node and the clicked cell. It runs after
						// the toggle, so a follow-up node that was just hidden is not among the
						// visible nodes and only the cell is highlighted.
						if(cellRelationGraphDataTrackingItemPojo==null){
							return;
						}
						String laterNodeIdString = cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString();

						RelationGraphNodePojo nextRelationGraphNodePojo = null;
						RelationGraphNodeDataCellPojo currentRelationGraphNodeDataCellPojo = null;
						List<RelationGraphNodePojo> relationGraphNodePojoList = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList();
						for (RelationGraphNodePojo relationGraphNodePojo : relationGraphNodePojoList) {
							RelationGraphNodeDataPojo relationGraphNodeDataPojo = relationGraphNodePojo.getRelationGraphNodeDataPojo();
							// Nodes without data or a data area have nothing to recolour.
							if(relationGraphNodeDataPojo==null){
								continue;
							}
							RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = relationGraphNodeDataPojo.getRelationGraphNodeDataAreaPojo();
							if(relationGraphNodeDataAreaPojo==null){
								continue;
							}

							// The follow-up node is only remembered if it is currently visible.
							if(StringUtils.isNotBlank(laterNodeIdString) && laterNodeIdString.equals(relationGraphNodePojo.getIdString())){
								nextRelationGraphNodePojo = relationGraphNodePojo;
							}

							//节点背景颜色为自动
							if(relationGraphNodeDataAreaPojo.getStylePojo()!=null){
								relationGraphNodeDataAreaPojo.getStylePojo().setBackgroundColorString(null);
							}
							List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodeDataAreaPojo.getRelationGraphNodeDataRowPojoList();
							for (RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo : relationGraphNodeDataRowPojoList) {
								List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList();
								for (RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo : relationGraphNodeDataCellPojoList) {
									// The clicked cell is found by the action's cell id while
									// every cell is being reset.
									if(relationGraphActionPojo.getCellIdString().equals(relationGraphNodeDataCellPojo.getIdString())){
										currentRelationGraphNodeDataCellPojo = relationGraphNodeDataCellPojo;
									}
									//单元格背景颜色为自动
									if(relationGraphNodeDataCellPojo.getStylePojo()!=null){
										relationGraphNodeDataCellPojo.getStylePojo().setBackgroundColorString(null);
									}
									// Clears the flag on every cell, so only the clicked cell
									// keeps it after this pass.
									relationGraphNodeDataCellPojo.setNotUpdateBackgroundColorBoolean(null);
								}
							}
						}

						//后续节点背景高亮
						RelationGraphNodePojo finalNextRelationGraphNodePojo = nextRelationGraphNodePojo;
						// A null follow-up node, either collapsed or never created, leaves only
						// the cell highlight.
						LambdaUtils.run(()->{
							if(finalNextRelationGraphNodePojo==null){
								return;
							}
							RelationGraphNodeDataPojo relationGraphNodeDataPojo1 = finalNextRelationGraphNodePojo.getRelationGraphNodeDataPojo();
							if(relationGraphNodeDataPojo1==null){
								return;
							}
							RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo1 = relationGraphNodeDataPojo1.getRelationGraphNodeDataAreaPojo();
							if(relationGraphNodeDataAreaPojo1==null){
								return;
							}
							StylePojo stylePojo = relationGraphNodeDataAreaPojo1.getStylePojo();
							if(stylePojo==null){
								stylePojo = new StylePojo();
								relationGraphNodeDataAreaPojo1.setStylePojo(stylePojo);
							}
							// The follow-up node's whole data area gets the grey highlight.
							stylePojo.setBackgroundColorString("#E1E7EE");
						});

						//当前单元格背景高亮，并标记在更新时背景不再变化
						RelationGraphNodeDataCellPojo finalCurrentRelationGraphNodeDataCellPojo = currentRelationGraphNodeDataCellPojo;
						LambdaUtils.run(()->{
							if(finalCurrentRelationGraphNodeDataCellPojo==null){
								return;
							}
							StylePojo stylePojo = finalCurrentRelationGraphNodeDataCellPojo.getStylePojo();
							if(stylePojo==null){
								stylePojo = new StylePojo();
								finalCurrentRelationGraphNodeDataCellPojo.setStylePojo(stylePojo);
							}
							stylePojo.setBackgroundColorString("#E1E7EE");
							// Marks the clicked cell so the front end keeps its background on
							// update.
							finalCurrentRelationGraphNodeDataCellPojo.setNotUpdateBackgroundColorBoolean(true);
						});

					});

					// Persists every tracking change made above (new items, follow-up ids,
					// left-cell sets, info HTML, no-rule flags). Without this write-back the next
					// click would read stale state.
					customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
					CacheUtils.put(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP",customParamMap);

					//检查并整理关系图
					RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);

					//进行刷新
					List<String> evalStringList = new ArrayList<>(16);
					evalStringList.add("Vue.set(vm.$data, 'relationGraphShowBoxPojoList', [])");
					// The model JSON replaces the {} placeholder. The show-box array is reset
					// first, then the graph is redrawn from the Vue data.
					evalStringList.add(StrUtils.format("Vue.set(vm.$data, 'relationGraphModelPojo', {});",JsonUtils.getWithoutNullJsonString(relationGraphModelPojo)));
					//执行更新
					evalStringList.add("vm.$options.methods.updateRelationGraphByVueData();");
					EventPojo eventPojo = new EventPojo();
					eventPojo.setPreventDefaultBoolean(true);
					EvalPojo evalPojo = new EvalPojo();
					evalPojo.setConsoleBoolean(true);
					evalPojo.setEvalStringList(evalStringList);
					eventPojo.setEvalPojo(evalPojo);
					// The scripts run on the client with default handling prevented and console
					// output on.
					RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), customEventArgs.getEventName(),"eval",EventUtils.getEventEvalString(eventPojo),null);
				});

				break;
			//点击链接跳转到对应的报表
			case DATA_TRACKING_JUMP_TO_REPORT_NUMBER:
				LambdaUtils.run(()->{
					JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
					// The payload is Base64 text of the process pojo JSON, encoded the same way
					// when the report and task panels built the link.
					String base64ReportProcessPojoJsonString = jsonNode.get(FrontUtils.getNameString(ReportProcessPojo.class)).asText();
					String reportProcessPojoJsonString = StrUtils.getBase64unEncodeString(base64ReportProcessPojoJsonString);
					ReportProcessPojo reportProcessPojo = JsonUtils.readValue(reportProcessPojoJsonString, ReportProcessPojo.class);
					// Opens the report described by the decoded process pojo in the plugin's view.
					ReportOpenUtil.openReoprt(relationGraphPlugin.getView(),reportProcessPojo);
				});
				break;
			//打开维度聚合选择页面，展示维度成员的组合
			case RULE_SELECT_DIMENSION_COMBINATION:
				// Opens a row picker for an aggregated node. Each row is one leaf cell, with its
				// value and the members of the dimensions that vary. The state needed by the close
				// callback is stashed in the page cache and in the picker's param map.
				LambdaUtils.run(()->{
					JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
					RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
					RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
					Map<String,String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP",new TypeReference<Map<String,String>>(){});
					RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);

					// Only the NODE item whose node is the clicked one carries the leaf cells to
					// list.
					RelationGraphDataTrackingItemPojo nodeRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item ->
							RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString()) && relationGraphActionPojo.getIdString().equals(item.getCurrentNodeIdString()));

					if(nodeRelationGraphDataTrackingItemPojo==null){
						return;
					}

					List<CellPojo> cellPojoList = nodeRelationGraphDataTrackingItemPojo.getCellPojoList();
					// Nothing to list without cells, so no picker opens.
					if(CollectionUtils.isEmpty(cellPojoList)){
						return;
					}

					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(relationGraphDataTrackingPojo.getModelIdLong());

					Map<String,String> headerMap = new LinkedHashMap<>(16);
					// The "value" column is always first, so the header map size is at least 1.
					headerMap.put("value",ResManager.loadKDString("值", "RelationGraphPlugin_58", "epm-eb-formplugin", new Object[]{}));
					//目前找到所有的父成员，确认哪些维度是需要展示的
					LambdaUtils.run(()->{
						// Adds a column for each dimension whose resolved member is not a leaf,
						// and for each declared set holding more than one member. These are the
						// dimensions that vary across the listed cells.
						Map<String, String> dimensionAndMemberNumberMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
						Map<String, Set<String>> dimensionAndMemberNumberSetMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();
						// With neither map there is nothing to derive columns from, and the
						// fallback below adds none either.
						if(MapUtils.isEmpty(dimensionAndMemberNumberMap) && MapUtils.isEmpty(dimensionAndMemberNumberSetMap)){
							return;
						}
						Map<String,Long> viewMap = OlapUtils.getViewMap(relationGraphDataTrackingPojo.getModelIdLong(),dimensionAndMemberNumberMap);
						dimensionAndMemberNumberMap.forEach((dimensionNumberString,memberNumberString)->{
							Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
							if(dimension==null){
								return;
							}
							Member member = OlapUtils.getMember(relationGraphDataTrackingPojo.getModelIdLong(), dimensionNumberString, viewMap, memberNumberString);
							if(member!=null && !member.isLeaf()){
								headerMap.put(dimensionNumberString,dimension.getName());
							}
						});
						dimensionAndMemberNumberSetMap.forEach((dimensionNumberString,memberNumberStringSet)->{
							Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
							// A dimension already added as a column is skipped, so the header
							// keeps one entry per dimension.
							if(dimension==null || headerMap.containsKey(dimension.getNumber())){
								return;
							}
							if(CollectionUtils.isEmpty(memberNumberStringSet)){
								return;
							}
							if(memberNumberStringSet.size()>1){
								headerMap.put(dimensionNumberString,dimension.getName());
							}
						});
					});
					//成员集合中有多个成员的维度也需要展示
					LambdaUtils.run(()->{
						// Repeats the multi-member-set check with the same skip for existing
						// columns.
						Map<String, Set<String>> dimensionAndMemberNumberSetMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();
						if(MapUtils.isEmpty(dimensionAndMemberNumberSetMap)){
							return;
						}
						dimensionAndMemberNumberSetMap.forEach((dimensionNumberString,memberNumberStringSet)->{
							Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
							if(dimension==null || headerMap.containsKey(dimension.getNumber())){
								return;
							}
							if(CollectionUtils.isEmpty(memberNumberStringSet)){
								return;
							}
							if(memberNumberStringSet.size()>1){
								headerMap.put(dimensionNumberString,dimension.getName());
							}
						});
					});
					//如果都没找到，就把所有的都加进去
					LambdaUtils.run(()->{
						// More than one entry means at least one dimension column was found.
						// Otherwise every resolvable dimension of the cell becomes a column.
						if(headerMap.size()>1){
							return;
						}
						Map<String, String> dimensionAndMemberNumberMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
						if(MapUtils.isEmpty(dimensionAndMemberNumberMap)){
							return;
						}
						Map<String,Long> viewMap = OlapUtils.getViewMap(relationGraphDataTrackingPojo.getModelIdLong(),dimensionAndMemberNumberMap);
						dimensionAndMemberNumberMap.forEach((dimensionNumberString,memberNumberString)->{
							Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
							if(dimension==null){
								return;
							}
							Member member = OlapUtils.getMember(relationGraphDataTrackingPojo.getModelIdLong(), dimensionNumberString, viewMap, memberNumberString);
							if(member!=null){
								headerMap.put(dimensionNumberString,dimension.getName());
							}
						});
					});

					DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
					// The CELL item whose follow-up is this node supplies the picker's title
					// prefix.
					RelationGraphDataTrackingItemPojo previousRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item ->
							RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && relationGraphActionPojo.getIdString().equals(item.getLaterNodeIdString()));
					List<String> stringList = new ArrayList<>(2);
					stringList.add(previousRelationGraphDataTrackingItemPojo.getNameString());
					stringList.add(ResManager.loadKDString("维度聚合选择", "RelationGraphPlugin_72", "epm-eb-formplugin", new Object[]{}));
					// Title is "<cell name>-<localized picker label>".
					dynamicEntryEntityPojo.setPageTitleString(String.join("-",stringList));
					dynamicEntryEntityPojo.setHeaderMap(headerMap);
					List<Map<String, String>> rowMapList = new ArrayList<>(16);
					dynamicEntryEntityPojo.setRowMapList(rowMapList);
					// Row order follows cellPojoList, so a selected row index maps straight back
					// to the same cell pojo in the callback.
					for (CellPojo cellPojo : cellPojoList){
						Map<String, String> dimensionAndMemberStringMap = cellPojo.getDimensionAndMemberStringMap();

						Map<String,String> rowMap = new LinkedHashMap<>(16);
						rowMap.put("value",cellPojo.getValueString());

						rowMapList.add(rowMap);

						Map<String,Long> viewMap = OlapUtils.getViewMap(relationGraphDataTrackingPojo.getModelIdLong(),dimensionAndMemberStringMap);
						dimensionAndMemberStringMap.forEach((keyString,valueString)->{
							// Only dimensions that are columns are filled, with the member name
							// looked up in the cell's view.
							if(MapUtils.isEmpty(headerMap) || !headerMap.containsKey(keyString)){
								return;
							}
							rowMap.put(keyString, OlapUtils.getMember(relationGraphDataTrackingPojo.getModelIdLong(),keyString,viewMap,valueString).getName());
						});
					}
					Map<String,String> paramMap = new LinkedHashMap<>(16);
					// The action pojo goes through the picker's params so the callback knows which
					// node was clicked.
					paramMap.put(RelationGraphActionPojo.class.getName(), JsonUtils.getJsonString(relationGraphActionPojo));
					dynamicEntryEntityPojo.setParamMap(paramMap);

					// The callback receives only the picker result, so the full model is cached
					// here under its class name for it to read.
					CacheUtils.put(relationGraphPlugin.getPageCache(), RelationGraphModelPojo.class.getName(), relationGraphModelPojo);

					// Closing with the "btnok" action calls back into the plugin, which reaches
					// ruleSelectDimensionCombinationCallback.
					DynamicEntryEntityUtils.openDynamicEntryEntity(relationGraphPlugin.getView(),dynamicEntryEntityPojo,new CloseCallBack(relationGraphPlugin, "btnok"));
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the analysis context that the page cached as JSON and parses it with fastjson
	 * JSON.parseObject. A blank value gives null, and null is passed on to ShowBizRuleUtils as is.
	 */
	private static AnalysisContext getAnalysisContext(IFormView view) {
		String cacheStr = view.getPageCache().get("ANALYSIS_CONTEXT");
		if(StringUtils.isBlank(cacheStr)) {
			return null;
		}
		return JSON.parseObject(cacheStr,AnalysisContext.class);
	}

	/**
	 * Convenience overload that takes the dimension map and member list from the tracking item.
	 */
	public static String getInfoHtmlString(String pageIdString, Long modelIdLong, RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo, ReportOrTaskPojo reportOrTaskPojo) {
		return RelationGraphService.getInfoHtmlString(pageIdString, modelIdLong, relationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap(), relationGraphDataTrackingItemPojo.getMemberPojoList(), reportOrTaskPojo);
	}

	/**
	 * Builds the element tree for the info panel's dimension table. The outer div is keyed
	 * ORIGIN_STRING, the inner div ROOT_STRING (callers find it to attach more blocks), then a
	 * title and a four-column table (dimension, member, member number, leaf flag) with one row per
	 * MemberPojo. Column widths are the widest measured text plus 5px.
	 */
	public static List<ElementPojo> getBaseInfoHtmlElementPojoList(Long modelIdLong, List<MemberPojo> memberPojoList) {
		List<ElementPojo> elementPojoList = new ArrayList<>(16);

		ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			// The unique key lets callers identify this outer element.
			elementPojo.setUniqueKeyString("ORIGIN_STRING");
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setBackgroundColorString("white");
			stylePojo.setWhiteSpaceString("nowrap");
			elementPojoList.add(elementPojo);
			return elementPojo;
		});
		ElementPojo rootElementPojo = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			// Callers look up this key to attach report or task blocks under the same root.
			elementPojo.setUniqueKeyString("ROOT_STRING");
			StylePojo stylePojo = new StylePojo();
			elementPojo.setStylePojo(stylePojo);
			stylePojo.setMarginString("10px");
			elementPojo.setParentElementPojo(zeroElementPojo);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});
		LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("维度信息", "RelationGraphPlugin_48", "epm-eb-formplugin", new Object[0]));

			StylePojo stylePojo = new StylePojo();
			stylePojo.setHeightString("30px");
			stylePojo.setLineHeightString("30px");
			stylePojo.setFontSizeString("15px");
			stylePojo.setFontWeightString("600");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(rootElementPojo);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});

		ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			StylePojo stylePojo = new StylePojo();
			stylePojo.setLineHeightString("30px");
			stylePojo.setBorderString("#F4F4F4 solid 1px");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(rootElementPojo);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});

		ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			StylePojo stylePojo = new StylePojo();
			stylePojo.setHeightString("30px");
			stylePojo.setBackgroundColorString("#F4F4F4");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(elementPojo1Sub1);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});

		ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("维度", "RelationGraphPlugin_44", "epm-eb-formplugin", new Object[0]));
			StylePojo stylePojo = new StylePojo();
			stylePojo.setPaddingLeftString("5px");
			stylePojo.setDisplayString("inline-block");
			stylePojo.setBorderString("#F4F4F4 solid 1px");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});
		ElementPojo elementPojo1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("维度成员", "RelationGraphPlugin_45", "epm-eb-formplugin", new Object[0]));
			StylePojo stylePojo = new StylePojo();
			stylePojo.setPaddingLeftString("5px");
			stylePojo.setDisplayString("inline-block");
			stylePojo.setBorderString("#F4F4F4 solid 1px");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});
		ElementPojo elementPojo1Sub1Sub1Sub3 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("维度成员编码", "RelationGraphPlugin_61", "epm-eb-formplugin", new Object[0]));
			StylePojo stylePojo = new StylePojo();
			stylePojo.setPaddingLeftString("5px");
			stylePojo.setDisplayString("inline-block");
			stylePojo.setBorderString("#F4F4F4 solid 1px");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});
		ElementPojo elementPojo1Sub1Sub1Sub4 = LambdaUtils.get(() -> {
			ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			elementPojo.setValueString(ResManager.loadKDString("是否为明细成员", "RelationGraphPlugin_64", "epm-eb-formplugin", new Object[0]));
			StylePojo stylePojo = new StylePojo();
			stylePojo.setPaddingLeftString("5px");
			stylePojo.setDisplayString("inline-block");
			stylePojo.setBorderString("#F4F4F4 solid 1px");
			elementPojo.setStylePojo(stylePojo);
			elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
			elementPojoList.add(elementPojo);
			return elementPojo;
		});

		// Widths start from the header text lengths, so a column is never narrower than its
		// header.
		int dimensionMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub1.getValueString());
		int memberNameMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub2.getValueString());
		int memberNumberMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub3.getValueString());
		// The leaf column is measured on its header only. Its cells hold the short yes/no labels.
		int leafMemberMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub4.getValueString());

		for (MemberPojo memberPojo : memberPojoList) {
			Integer dimensionCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getDimensionPojo().getDimensionNameString());
			Integer memberNameCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getMemberNameString());
			Integer memberNumberCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getMemberNumberString());
			if(dimensionMaxCssLengthInt<dimensionCssLengthInt) {
				dimensionMaxCssLengthInt = dimensionCssLengthInt;
			}
			if(memberNameMaxCssLengthInt<memberNameCssLengthInt) {
				memberNameMaxCssLengthInt = memberNameCssLengthInt;
			}
			if(memberNumberMaxCssLengthInt<memberNumberCssLengthInt) {
				memberNumberMaxCssLengthInt = memberNumberCssLengthInt;
			}
		}
		// Each column gets 5px extra. Example: widest dimension text 60 gives 65px.
		dimensionMaxCssLengthInt += 5;
		memberNameMaxCssLengthInt += 5;
		memberNumberMaxCssLengthInt += 5;
		leafMemberMaxCssLengthInt += 5;

		elementPojo1Sub1Sub1Sub1.getStylePojo().setWidthString(dimensionMaxCssLengthInt+"px");
		elementPojo1Sub1Sub1Sub2.getStylePojo().setWidthString(memberNameMaxCssLengthInt+"px");
		elementPojo1Sub1Sub1Sub3.getStylePojo().setWidthString(memberNumberMaxCssLengthInt+"px");
		elementPojo1Sub1Sub1Sub4.getStylePojo().setWidthString(leafMemberMaxCssLengthInt+"px");

		// The table's width is the sum of the four column widths.
		elementPojo1Sub1.getStylePojo().setWidthString((dimensionMaxCssLengthInt + memberNameMaxCssLengthInt + memberNumberMaxCssLengthInt + leafMemberMaxCssLengthInt)+"px");

		// Copies of the widths that are effectively final, so the lambdas below can use them.
		int finalDimensionMaxCssLengthInt = dimensionMaxCssLengthInt;
		int finalMemberNameMaxCssLengthInt = memberNameMaxCssLengthInt;
		int finalMemberNumberMaxCssLengthInt = memberNumberMaxCssLengthInt;
		int finalLeafMemberMaxCssLengthInt = leafMemberMaxCssLengthInt;
		// The first member in the account dimension, or null when there is none, picks the views
		// used to resolve members.
		String accountMemberNumberString = memberPojoList.stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimensionPojo().getDimensionNumberString()) ).map(item -> item.getMemberNumberString()).findFirst().orElse(null);
		Map<String, Long> viewMap = OlapUtils.getViewMap(modelIdLong,accountMemberNumberString);
		for (MemberPojo memberPojo : memberPojoList) {
			ElementPojo elementPojo1Sub1Subn = LambdaUtils.get(() -> {
				ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				StylePojo stylePojo = new StylePojo();
				stylePojo.setHeightString("30px");
				elementPojo.setStylePojo(stylePojo);
				elementPojo.setParentElementPojo(elementPojo1Sub1);
				elementPojoList.add(elementPojo);
				return elementPojo;
			});

			LambdaUtils.get(() -> {
				ElementPojo elementPojo1Sub1SubnSub1 = ElementUtils.createDivElementPojo();
				elementPojo1Sub1SubnSub1.setValueString(memberPojo.getDimensionPojo().getDimensionNameString());
				StylePojo stylePojo = new StylePojo();
				stylePojo.setDisplayString("inline-block");
				stylePojo.setWidthString(finalDimensionMaxCssLengthInt+"px");
				stylePojo.setBorderString("#F4F4F4 solid 1px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo1Sub1SubnSub1.setStylePojo(stylePojo);
				elementPojo1Sub1SubnSub1.setParentElementPojo(elementPojo1Sub1Subn);
				elementPojoList.add(elementPojo1Sub1SubnSub1);
				return elementPojo1Sub1SubnSub1;
			});

			LambdaUtils.get(() -> {
				ElementPojo elementPojo1Sub1SubnSub2 = ElementUtils.createDivElementPojo();
				elementPojo1Sub1SubnSub2.setValueString(memberPojo.getMemberNameString());
				StylePojo stylePojo = new StylePojo();
				stylePojo.setWidthString(finalMemberNameMaxCssLengthInt+"px");
				stylePojo.setDisplayString("inline-block");
				stylePojo.setBorderString("#F4F4F4 solid 1px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo1Sub1SubnSub2.setStylePojo(stylePojo);
				elementPojo1Sub1SubnSub2.setParentElementPojo(elementPojo1Sub1Subn);
				elementPojoList.add(elementPojo1Sub1SubnSub2);
				return elementPojo1Sub1SubnSub2;
			});

			LambdaUtils.get(() -> {
				ElementPojo elementPojo1Sub1SubnSub3 = ElementUtils.createDivElementPojo();
				elementPojo1Sub1SubnSub3.setValueString(memberPojo.getMemberNumberString());
				StylePojo stylePojo = new StylePojo();
				stylePojo.setWidthString(finalMemberNumberMaxCssLengthInt+"px");
				stylePojo.setDisplayString("inline-block");
				stylePojo.setBorderString("#F4F4F4 solid 1px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo1Sub1SubnSub3.setStylePojo(stylePojo);
				elementPojo1Sub1SubnSub3.setParentElementPojo(elementPojo1Sub1Subn);
				elementPojoList.add(elementPojo1Sub1SubnSub3);
				return elementPojo1Sub1SubnSub3;
			});
			LambdaUtils.get(() -> {
				Member member = OlapUtils.getMember(modelIdLong, memberPojo.getDimensionPojo().getDimensionNumberString(), viewMap, memberPojo.getMemberNumberString());
				ElementPojo elementPojo1Sub1SubnSub4 = ElementUtils.createDivElementPojo();
				// The last column shows the localized yes/no depending on whether the member is a
				// leaf.
				if(member.isLeaf()){
					elementPojo1Sub1SubnSub4.setValueString(ResManager.loadKDString("是", "RelationGraphPlugin_65", "epm-eb-formplugin", new Object[0]));
				}else{
					elementPojo1Sub1SubnSub4.setValueString(ResManager.loadKDString("否", "RelationGraphPlugin_66", "epm-eb-formplugin", new Object[0]));
				}
				StylePojo stylePojo = new StylePojo();
				stylePojo.setWidthString(finalLeafMemberMaxCssLengthInt+"px");
				stylePojo.setDisplayString("inline-block");
				stylePojo.setBorderString("#F4F4F4 solid 1px");
				stylePojo.setPaddingLeftString("5px");
				elementPojo1Sub1SubnSub4.setStylePojo(stylePojo);
				elementPojo1Sub1SubnSub4.setParentElementPojo(elementPojo1Sub1Subn);
				elementPojoList.add(elementPojo1Sub1SubnSub4);
				return elementPojo1Sub1SubnSub4;
			});
		}

		return elementPojoList;
	}


	/**
	 * Info panel for a clicked cell. It starts from the dimension table, then adds a matching
	 * report block, or failing that a task block, under the root. When neither applies it appends
	 * the "no matching report" block.
	 */
	public static String getInfoHtmlString(String pageIdString, Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, List<MemberPojo> memberPojoList, ReportOrTaskPojo reportOrTaskPojo) {
		List<ElementPojo> elementPojoList = getBaseInfoHtmlElementPojoList(modelIdLong, memberPojoList);

		ElementPojo rootElementPojo = LambdaUtils.getTarget(elementPojoList, (item) -> "ROOT_STRING".equals(item.getUniqueKeyString()));
		// Without the root element nothing can be attached, so no HTML is returned.
		if(rootElementPojo == null) {
			return null;
		}

		List<ElementPojo> reportOrTaskElementPojoList = LambdaUtils.get(() -> {
			if(reportOrTaskPojo == null) {
				return null;
			}
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
			// A cell without an account member cannot be tied to a dataset, so no report lookup
			// happens.
			String accountMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
			if(StringUtils.isBlank(accountMemberNumberString)) {
				return null;
			}
			Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
			List<Dimension> dimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
			// The cell must name a member for every dimension of the account's dataset. Example: 6
			// map entries against a 7-dimension dataset skips the lookup and leads to the fallback
			// block.
			if(dimensionList.size()!=dimensionAndMemberNumberMap.size()) {
				return null;
			}
			List<ElementPojo> reportElementPojoList = getReportElementPojoList(reportOrTaskPojo, modelIdLong, dimensionAndMemberNumberMap, pageIdString);
			if(CollectionUtils.isNotEmpty(reportElementPojoList)) {
				// The first element of each block is its data root, so re-parenting it moves the
				// whole block under ROOT.
				reportElementPojoList.get(0).setParentElementPojo(rootElementPojo);
				elementPojoList.addAll(reportElementPojoList);
				return reportElementPojoList;
			}
			// The task block is only tried when the report block came back empty, and each builder
			// returns null for a descriptor of the other type.
			List<ElementPojo> taskDataElementPojoList = getTaskDataElementPojoList(reportOrTaskPojo, modelIdLong, dimensionAndMemberNumberMap, pageIdString);
			if(CollectionUtils.isNotEmpty(taskDataElementPojoList)) {
				taskDataElementPojoList.get(0).setParentElementPojo(rootElementPojo);
				elementPojoList.addAll(taskDataElementPojoList);
				return taskDataElementPojoList;
			}
			return null;
		});

		if(CollectionUtils.isEmpty(reportOrTaskElementPojoList)) {
			// The fallback block is already parented to the root.
			elementPojoList.addAll(RelationGraphService.dataElementPojoList(rootElementPojo));
		}

		return ElementUtils.getString(elementPojoList, false);
	}


	/**
	 * Info panel for the left cell when the graph first opens. It finds the report process the
	 * current report or task belongs to, first by the descriptor's process id and type, then by
	 * matching the cell's members. It shows that one process with its number greyed. Unlike
	 * getInfoHtmlString it adds no fallback block when nothing matches.
	 */
	public static String getFirstInfoHtmlString(String pageIdString, Long modelIdLong,List<MemberPojo> memberPojoList, ReportOrTaskPojo reportOrTaskPojo) {
		List<ElementPojo> elementPojoList = getBaseInfoHtmlElementPojoList(modelIdLong, memberPojoList);

		ElementPojo rootElementPojo = LambdaUtils.getTarget(elementPojoList, (item) -> "ROOT_STRING".equals(item.getUniqueKeyString()));
		if(rootElementPojo == null) {
			return null;
		}

		LambdaUtils.run(() -> {
			if(reportOrTaskPojo == null) {
				return ;
			}
			// An unrecognised type string gives null, and then only the dimension table is shown.
			ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
			if(processTypeEnum == null) {
				return ;
			}
			ReportProcessPojo reportProcessPojo = LambdaUtils.get(() -> {
				List<ReportProcessPojo> reportProcessPojoList = getByIdReportProcessPojoList(reportOrTaskPojo.getReportProcessIdLong());
				// Prefers the process whose id and type match the descriptor exactly.
				ReportProcessPojo _reportProcessPojo = LambdaUtils.getTarget(reportProcessPojoList, item -> reportOrTaskPojo.getTypeString().equals(item.getReportProcessTypeString()) && reportOrTaskPojo.getReportProcessIdLong().equals(item.getReportProcessIdLong()));
				if(_reportProcessPojo != null) {
					return _reportProcessPojo;
				}

				// Collectors.toMap throws if two members share a dimension number.
				Map<String, String> dimensionAndMemberNumberMap = memberPojoList.stream().collect(Collectors.toMap(item -> item.getDimensionPojo().getDimensionNumberString(), item -> item.getMemberNumberString()));
				List<ReportProcessPojo> matchedReportProcessPojoList = getMatchedReportProcessPojoList(modelIdLong, dimensionAndMemberNumberMap, processTypeEnum);
				if(CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
					return null;
				}
				// Takes the first of the matched processes.
				return matchedReportProcessPojoList.get(0);
			});
			if(reportProcessPojo == null) {
				return ;
			}

			if(ProcessTypeEnum.TASK == processTypeEnum) {
				List<ElementPojo> taskDataElementPojoList = getTaskDataElementPojoList(Lists.newArrayList(reportProcessPojo), pageIdString);
				if(CollectionUtils.isNotEmpty(taskDataElementPojoList)) {
					taskDataElementPojoList.get(0).setParentElementPojo(rootElementPojo);

					for(ElementPojo elementPojo : taskDataElementPojoList) {
						// Greys the task number of the process being viewed and clears its key.
						// The key was set in getTaskDataElementPojoList.
						if("TASK_NUMBER".equals(elementPojo.getUniqueKeyString())) {
							StylePojo stylePojo = elementPojo.getStylePojo();
							if(stylePojo == null) {
								continue;
							}
							stylePojo.setColorString("#b2b2b2");
							elementPojo.setUniqueKeyString(null);
						}
					}

					elementPojoList.addAll(taskDataElementPojoList);
				}
			} else if(ProcessTypeEnum.REPORT == processTypeEnum) {
				List<ElementPojo> reportElementPojoList = getReportElementPojoList(Lists.newArrayList(reportProcessPojo), pageIdString);
				if(CollectionUtils.isNotEmpty(reportElementPojoList)) {
					reportElementPojoList.get(0).setParentElementPojo(rootElementPojo);

					for(ElementPojo elementPojo : reportElementPojoList) {
						// Same treatment for the report number element of a report process.
						if("REPORT_NUMBER".equals(elementPojo.getUniqueKeyString())) {
							StylePojo stylePojo = elementPojo.getStylePojo();
							if(stylePojo == null) {
								continue;
							}
							stylePojo.setColorString("#b2b2b2");
							elementPojo.setUniqueKeyString(null);
						}
					}

					elementPojoList.addAll(reportElementPojoList);
				}
			}

		});

		return ElementUtils.getString(elementPojoList, false);
	}

	/**
	 * Returns null unless the descriptor is a REPORT one, then matches report processes by the
	 * cell's members and builds their block.
	 */
	public static List<ElementPojo> getReportElementPojoList(ReportOrTaskPojo reportOrTaskPojo, Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, String pageIdString) {
		if(reportOrTaskPojo == null || !ProcessTypeEnum.REPORT.name().equals(reportOrTaskPojo.getTypeString())) {
			return null;
		}
		List<ReportProcessPojo> matchedReportProcessPojoList = getMatchedReportProcessPojoList(modelIdLong, dimensionAndMemberNumberMap, ProcessTypeEnum.REPORT);

		return getReportElementPojoList(matchedReportProcessPojoList, pageIdString);
	}


    //region -------------------<< Data-Tracking Data >>-------------------
    /**
     * 获取前端元素[报表编制]数据集合
     *
     * @param matchedReportProcessPojoList 报表流程集合
     * @param pageIdString                 页面标识
     * @return 前端元素集合
     */
    @SuppressWarnings("unused")
    public static List<ElementPojo> getReportElementPojoList(
            final List<ReportProcessPojo> matchedReportProcessPojoList,
            final String pageIdString) {

        //region 参数校验
        if (matchedReportProcessPojoList == null || matchedReportProcessPojoList.isEmpty()) {
            // Null or empty input gives null, which callers treat as "no block".
            return null;
        }
        //endregion

        //region 构造参数
        List<ElementPojo> dataElementPojoList = new ArrayList<>(16);
        // 数据根
        ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
            // Data root of the block. It is added first and given no parent, so callers find it at
            // index 0 and attach it themselves.
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setBackgroundColorString("white");
            stylePojo.setWhiteSpaceString("nowrap");
            dataElementPojoList.add(elementPojo);
            return elementPojo;
        });
        LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin", new Object[0]));
            elementPojo.setParentElementPojo(dataRootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setHeightString("30px");
            stylePojo.setLineHeightString("30px");
            stylePojo.setFontSizeString("15px");
            stylePojo.setFontWeightString("600");
            dataElementPojoList.add(elementPojo);
            return elementPojo;
        });
        //endregion

        //region 循环构造所有节点
        int sizeInt = matchedReportProcessPojoList.size();
        // One bordered box per matched process, each holding a label, a clickable report number,
        // the report name, the entity and the status.
        for (int i = 0; i < sizeInt; i++) {
            @SuppressWarnings("unused")
            int iInt = i;
            ReportProcessPojo reportProcessPojo = matchedReportProcessPojoList.get(iInt);
            ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setBorderString("#F4F4F4 solid 2px");
                stylePojo.setPaddingLeftString("10px");
                elementPojo.setParentElementPojo(dataRootElementPojo);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            // Boxes after the first get a 5px top margin to separate them.
            if (iInt != 0) {
                elementPojo2.getStylePojo().setMarginTopString("5px");
            }
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("报表编制", "RelationGraphPlugin_50", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setFontWeightString("600");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(reportProcessPojo.getTemplatePojo().getTemplateNumberString());
                // getFirstInfoHtmlString searches for this key to grey the number of the current
                // report.
                elementPojo.setUniqueKeyString("REPORT_NUMBER");
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#5582F3");
                stylePojo.setCursorString("pointer");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                elementPojo.setParentElementPojo(elementPojo2);
                // region 事件点击
                Map<String, String> attributeMap = new LinkedHashMap<>(16);
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    // The click runs a front-end invoke with DATA_TRACKING_JUMP_TO_REPORT_NUMBER
                    // and the process pojo as Base64 JSON. Base64 text has no quote characters, so
                    // it fits inside the single-quoted script literal.
                    evalStringList.add(
                            StrUtils.format(
                                    "vm.$options.methods.invoke(" +
                                            "vm.CommonUtils.getMap(" +
                                            "vm.CommonUtils.EVENT_NAME_STRING, '{}', " +
                                            "'relationGraphModelPojo', vm.$data.relationGraphModelPojo, " +
                                            "'reportProcessPojo', '{}'" +
                                            ")" +
                                            ");",
                                    RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name(),
                                    StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo))
                            )
                    );
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                // region 事件-移入
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    // Hover in sets the grey highlight on the link, and hover out unsets it.
                    evalStringList.add("event.target.style.backgroundColor = '#E1E7EE';");
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onmouseover", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                // region 事件-移出
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add("event.target.style.backgroundColor = 'unset';");
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onmouseout", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                elementPojo.setAttributeMap(attributeMap);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadResFormat(
                        "报表名称:%1",
                        "RelationGraphPlugin_63",
                        "epm-eb-formplugin",
                        new Object[]{reportProcessPojo.getTemplatePojo().getTemplateNameString()}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 获取 编制组织成员POJO
                MemberPojo entityMemberPojo = LambdaUtils.getTarget(
                        reportProcessPojo.getMemberPojoList(),
                        itemMemberPojo ->
                                itemMemberPojo != null
                                        && itemMemberPojo.getDimensionPojo() != null
                                        && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
                // Shows the name of the process's Entity member, found among its member pojos.
                elementPojo.setValueString(ResManager.loadResFormat(
                        "编制组织:%1",
                        "RelationGraphPlugin_51",
                        "epm-eb-formplugin",
                        new Object[]{entityMemberPojo.getMemberNameString()}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // A status that is blank, non-numeric or matches no BgTaskStateEnum number shows
                // the localized "unknown" label.
                String statusString = LambdaUtils.get(() -> {
                    // region 获取状态
                    if (StringUtils.isBlank(reportProcessPojo.getStatusString())
                            || !NumberUtils.isCreatable(reportProcessPojo.getStatusString())) {
                        return null;
                    }
                    // Compared as strings against each enum's number.
                    BgTaskStateEnum bgTaskStateEnum = LambdaUtils.getTarget(
                            BgTaskStateEnum.values(),
                            item -> item.getNumber().equals(reportProcessPojo.getStatusString()));
                    if (bgTaskStateEnum != null) {
                        return bgTaskStateEnum.getName();
                    } else {
                        return null;
                    }
                    // endregion
                });
                if (StringUtils.isBlank(statusString)) {
                    statusString = ResManager.loadKDString("未知", "RelationGraphPlugin_75", "epm-eb-formplugin", new Object[0]);
                }
                elementPojo.setValueString(ResManager.loadResFormat(
                        "状态:%1",
                        "RelationGraphPlugin_74",
                        "epm-eb-formplugin",
                        new Object[]{statusString}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
        }
        //endregion

        //region 返回结果
        return dataElementPojoList;
        //endregion
    }
    //endregion

    //region -------------------<< Task-Tracking Data >>-------------------

    /**
     * 获取前端元素[任务执行]数据集合
     *
     * @param reportOrTaskPojo           报表或任务（数据追踪节点）
     * @param modelIdLong                模型标识
     * @param dimensionAndMemberNumberMap （维度：成员）集合
     * @param pageIdString               页面标识
     * @return 前端元素集合
     */
    @SuppressWarnings("unused")
    public static List<ElementPojo> getTaskDataElementPojoList(
            final ReportOrTaskPojo reportOrTaskPojo,
            final Long modelIdLong,
            final Map<String, String> dimensionAndMemberNumberMap,
            final String pageIdString) {

        //region 参数校验
        if ((reportOrTaskPojo == null)
                || !ProcessTypeEnum.TASK.name().equals(reportOrTaskPojo.getTypeString())) {
            // Returns null unless the descriptor is a TASK one, then matches task processes and
            // builds their block.
            return null;
        }
        //endregion

        List<ReportProcessPojo> matchedReportProcessPojoList = getMatchedReportProcessPojoList(
                modelIdLong,
                dimensionAndMemberNumberMap,
                ProcessTypeEnum.TASK);

        return getTaskDataElementPojoList(matchedReportProcessPojoList, pageIdString);
    }

    /**
     * 获取前端元素[任务执行]数据集合
     *
     * @param matchedReportProcessPojoList 报表流程集合
     * @param pageIdString                 页面标识
     * @return 前端元素集合
     */
    public static List<ElementPojo> getTaskDataElementPojoList(
            final List<ReportProcessPojo> matchedReportProcessPojoList,
            final String pageIdString) {

        //region 参数校验
        if (matchedReportProcessPojoList == null || matchedReportProcessPojoList.isEmpty()) {
            return null;
        }
        //endregion

        //region 构造参数
        List<ElementPojo> dataElementPojoList = new ArrayList<>(16);
        ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setBackgroundColorString("white");
            stylePojo.setWhiteSpaceString("nowrap");
            dataElementPojoList.add(elementPojo);
            return elementPojo;
        });
        LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin", new Object[0]));
            elementPojo.setParentElementPojo(dataRootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setHeightString("30px");
            stylePojo.setLineHeightString("30px");
            stylePojo.setFontSizeString("15px");
            stylePojo.setFontWeightString("600");
            dataElementPojoList.add(elementPojo);
            return elementPojo;
        });
        //endregion

        //region 循环构造所有节点
        int sizeInt = matchedReportProcessPojoList.size();
        for (int i = 0; i < sizeInt; i++) {
            @SuppressWarnings("unused")
            int iInt = i;
            ReportProcessPojo reportProcessPojo = matchedReportProcessPojoList.get(iInt);
            ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setBorderString("#F4F4F4 solid 1px");
                elementPojo.setParentElementPojo(dataRootElementPojo);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            if (iInt != 0) {
                elementPojo2.getStylePojo().setMarginTopString("5px");
            }
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("我执行的任务", "RelationGraphPlugin_54", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setFontWeightString("600");
                stylePojo.setPaddingLeftString("5px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(reportProcessPojo.getTemplatePojo().getTemplateNumberString());
                // getFirstInfoHtmlString searches for this key to grey the current task's number.
                elementPojo.setUniqueKeyString("TASK_NUMBER");
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#5582F3");
                stylePojo.setCursorString("pointer");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setPaddingLeftString("5px");
                elementPojo.setParentElementPojo(elementPojo2);
                // region 事件点击
                Map<String, String> attributeMap = new LinkedHashMap<>(16);
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    // Same invoke payload as the report block, so both open through the same jump
                    // case.
                    evalStringList.add(
                            StrUtils.format(
                                    "vm.$options.methods.invoke(" +
                                            "vm.CommonUtils.getMap(" +
                                            "vm.CommonUtils.EVENT_NAME_STRING, '{}', " +
                                            "'relationGraphModelPojo', vm.$data.relationGraphModelPojo, " +
                                            "'reportProcessPojo', '{}'" +
                                            ")" +
                                            ");",
                                    RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name(),
                                    StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo))
                            ));
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                // region 事件-移入
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add("event.target.style.backgroundColor = '#E1E7EE';");
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onmouseover", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                // region 事件-移出
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add("event.target.style.backgroundColor = 'unset';");
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onmouseout", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                elementPojo.setAttributeMap(attributeMap);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadResFormat(
                        "报表名称:%1",
                        "RelationGraphPlugin_63",
                        "epm-eb-formplugin",
                        new Object[]{reportProcessPojo.getTemplatePojo().getTemplateNameString()}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setPaddingLeftString("5px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 获取 编制组织成员POJO
                MemberPojo entityMemberPojo = LambdaUtils.getTarget(
                        reportProcessPojo.getMemberPojoList(),
                        itemMemberPojo ->
                                itemMemberPojo != null
                                        && itemMemberPojo.getDimensionPojo() != null
                                        && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
                elementPojo.setValueString(ResManager.loadResFormat(
                        "编制组织:%1",
                        "RelationGraphPlugin_51",
                        "epm-eb-formplugin",
                        new Object[]{entityMemberPojo.getMemberNameString()}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setPaddingLeftString("5px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                String statusString = LambdaUtils.get(() -> {
                    // region 获取状态
                    if (StringUtils.isBlank(reportProcessPojo.getStatusString())
                            || !NumberUtils.isCreatable(reportProcessPojo.getStatusString())) {
                        return null;
                    }
                    BgTaskStateEnum bgTaskStateEnum = LambdaUtils.getTarget(
                            BgTaskStateEnum.values(),
                            item -> item.getNumber().equals(reportProcessPojo.getStatusString()));
                    if (bgTaskStateEnum != null) {
                        return bgTaskStateEnum.getName();
                    } else {
                        return null;
                    }
                    // endregion
                });
                if (StringUtils.isBlank(statusString)) {
                    statusString = ResManager.loadKDString("未知", "RelationGraphPlugin_75", "epm-eb-formplugin", new Object[0]);
                }
                elementPojo.setValueString(ResManager.loadResFormat(
                        "状态:%1",
                        "RelationGraphPlugin_74",
                        "epm-eb-formplugin",
                        new Object[]{statusString}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setPaddingLeftString("5px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
        }
        //endregion

        //region 返回结果
        return dataElementPojoList;
        //endregion
    }
    //endregion



    /**
     * 获取需要添加的Elmenet的数据
     * @param rootElementPojo
     * @return
     */
    public static List<ElementPojo> dataElementPojoList(ElementPojo rootElementPojo) {
        // Fallback block saying no related report matched. Unlike the report and task builders, it
        // is parented to the given root here.
        List<ElementPojo> dataElementPojoList = new ArrayList<>(16);

        ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            elementPojo.setParentElementPojo(rootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setBackgroundColorString("white");
            stylePojo.setWhiteSpaceString("nowrap");
            dataElementPojoList.add(elementPojo);

            return elementPojo;
        });

        LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin", new Object[0]));
            elementPojo.setParentElementPojo(dataRootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setHeightString("30px");
            stylePojo.setLineHeightString("30px");
            stylePojo.setFontSizeString("15px");
            stylePojo.setFontWeightString("600");
            dataElementPojoList.add(elementPojo);

            return elementPojo;
        });

        LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            elementPojo.setValueString(ResManager.loadKDString("未匹配到相关报表", "RelationGraphPlugin_62", "epm-eb-formplugin", new Object[0]));
            elementPojo.setParentElementPojo(dataRootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setColorString("#b2b2b2");
            stylePojo.setHeightString("25px");
            stylePojo.setLineHeightString("25px");
            stylePojo.setFontSizeString("10px");
            stylePojo.setPaddingLeftString("5px");
            dataElementPojoList.add(elementPojo);

            return elementPojo;
        });

        return dataElementPojoList;
    }

    /**
     * 从reportProcessPojoList筛选出entityMember对应的主体的下的与之匹配的报告过程
     * @param reportProcessPojoList
     * @param entityMember
     * @return
     */
    public static List<ReportProcessPojo> getTargetReportProcessPojoList(Long modelIdLong, List<ReportProcessPojo> reportProcessPojoList, Member entityMember, Map<String, Long> viewMap) {
        // Walks up the entity hierarchy to find processes owned by the nearest entity that has
        // any. Example: no process for E111, while its parent E11 has one, so E11's processes are
        // returned. A null entity, a blank parent number or an unresolvable parent ends the walk
        // with null.
        if (entityMember == null) {
            return null;
        }

        List<ReportProcessPojo> targetReportProcessPojoList = reportProcessPojoList.stream().filter(item -> {
            // A process's entity comes from its member pojos. Processes without an entity member
            // never match.
            MemberPojo memberPojo = LambdaUtils.getTarget(item.getMemberPojoList(), itemMemberPojo -> {
                return itemMemberPojo != null && itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString());
            });

            return memberPojo != null && entityMember.getNumber().equals(memberPojo.getMemberNumberString());
        }).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(targetReportProcessPojoList)) {
            String parentMemberNumberString = entityMember.getParentNumber();
            if (StringUtils.isBlank(parentMemberNumberString)) {
                return null;
            }
            Member parentEntityMember = OlapUtils.getMember(modelIdLong, SysDimensionEnum.Entity.getNumber(), viewMap, parentMemberNumberString);
            if (parentEntityMember == null) {
                return null;
            }

            // Recursion ends at the top of the hierarchy, where the parent number is blank.
            return getTargetReportProcessPojoList(modelIdLong, reportProcessPojoList, parentEntityMember, viewMap);
        } else {
            return targetReportProcessPojoList;
        }
    }

    /**
     * 获取有效的报告过程
     * @param modelIdLong
     * @return
     */
    public static List<ReportProcessPojo> getReportProcessPojoList(Long modelIdLong) {

        // Loads the model's report processes and converts them. The resulting list is what
        // getReportProcessPojoListFromCache caches.
        return RelationGraphService.getReportProcessPojoList(ReportProcessServiceImpl.getInstance().getReportProcessList(modelIdLong, true));
    }

    /**
     * 通过报告过程Id获取对应的报告过程
     * @param reportProcessIdLong
     * @return
     */
    public static List<ReportProcessPojo> getByIdReportProcessPojoList(Long reportProcessIdLong) {
        // A null or zero id gives null without querying.
        if (ObjUtils.nullOrZero(reportProcessIdLong)) {
            return null;
        }

        List<ReportProcessPojo> reportProcessPojoList = RelationGraphService.getReportProcessPojoList(ReportProcessServiceImpl.getInstance().getReportProcessList(Sets.newHashSet(reportProcessIdLong)));

        return reportProcessPojoList;
    }

    /**
     * 将报告过程实体转为POJO
     * @param reportProcessList
     * @return
     */
    public static List<ReportProcessPojo> getReportProcessPojoList(List<ReportProcess> reportProcessList) {
        // Converts process entities to pojos. It resolves entity, version, data type and period
        // member pojos once per distinct member, creates one pojo per process quote, then attaches
        // template info and a dimension scope built from the template, the task variables,
        // resolved period variables and the process's entity. An empty input gives null.
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return null;
        }

        // All processes are assumed to share the model of the first one.
        Long modelIdLong = reportProcessList.get(0).getModelId();

        Map<String, MemberPojo> memberPojoKeyMap = LambdaUtils.get(() -> {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

            Map<String, MemberPojo> resultMemberPojoKeyMap = new LinkedHashMap<>(16);
            for (ReportProcess reportProcess : reportProcessList) {
                Map<String, Long> dimensionNumberAndMemberIdLongMap = new LinkedHashMap<>(16);

                // The four dimensions a process is keyed on, in a fixed order.
                dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.Entity.getNumber(), reportProcess.getEntityId());
                dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.Version.getNumber(), reportProcess.getVersionId());
                dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.DataType.getNumber(), reportProcess.getDataTypeId());
                dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), reportProcess.getPeriodId());

                dimensionNumberAndMemberIdLongMap.forEach((dimensionNumberString, memberIdLong) -> {
                    Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                    if (dimension == null) {
                        return;
                    }

                    // Zero or null member ids are skipped, so that dimension has no member pojo.
                    if (!ObjUtils.notNullOrZero(memberIdLong)) {
                        return;
                    }

                    Member member = dimension.getMember(memberIdLong);
                    if (member == null) {
                        return;
                    }

                    // The key is dimension number, "!", member id. It is built the same way when
                    // member lists are assembled below, and a member shared by several processes
                    // is resolved once.
                    String keyString = String.join("!", dimensionNumberString, ObjUtils.getString(member.getId()));
                    if (resultMemberPojoKeyMap.containsKey(keyString)) {
                        return;
                    }

                    MemberPojo memberPojo = new MemberPojo();
                    memberPojo.setMemberIdLong(member.getId());
                    memberPojo.setMemberNumberString(member.getNumber());
                    memberPojo.setMemberNameString(member.getName());

                    DimensionPojo dimensionPojo = new DimensionPojo();
                    memberPojo.setDimensionPojo(dimensionPojo);

                    dimensionPojo.setDimensionIdLong(dimension.getId());
                    dimensionPojo.setDimensionNumberString(dimension.getNumber());
                    dimensionPojo.setDimensionNameString(dimension.getName());

                    resultMemberPojoKeyMap.put(keyString, memberPojo);

                });
            }

            return resultMemberPojoKeyMap;
        });

        // Collectors.toMap throws if two processes share an id.
        Map<Long, ReportProcess> reportProcessMap = reportProcessList.stream().collect(Collectors.toMap(ReportProcess::getId, item-> item));

        List<ReportProcessPojo> reportProcessPojoList = LambdaUtils.get(() -> {

            // Quotes, grouped by process type, describe which report or task references each
            // process.
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance().getReportProcessQuote(reportProcessMap.keySet(), modelIdLong);

            // Without quotes no pojos are produced and the result list is null.
            if (MapUtils.isEmpty(reportProcessQuoteMap)) {
                return null;
            }

            List<ReportProcessPojo> resultReportProcessPojoList = new ArrayList<>(16);
            Collection<Set<ReportProcessQuote>> reportProcessQuoteSetCollection = reportProcessQuoteMap.values();
            for (Set<ReportProcessQuote> reportProcessQuoteSet : reportProcessQuoteSetCollection) {
                if (CollectionUtils.isEmpty(reportProcessQuoteSet)) {
                    continue;
                }
                for (ReportProcessQuote reportProcessQuote : reportProcessQuoteSet) {
                    // One pojo per quote, so a process referenced by two reports yields two pojos.
                    ReportProcessPojo reportProcessPojo = new ReportProcessPojo();
                    resultReportProcessPojoList.add(reportProcessPojo);
                    reportProcessPojo.setReportProcessTypeString(reportProcessQuote.getProcessTypeEnum().name());

                    // 报告或任务Id
                    reportProcessPojo.setReportOrTaskIdLong(reportProcessQuote.getReportOrTaskIdLong());

                    // 报告过程Id
                    reportProcessPojo.setReportProcessIdLong(reportProcessQuote.getReportProcessId());

                    if (ProcessTypeEnum.TASK == reportProcessQuote.getProcessTypeEnum()) {
                        // Task quotes carry the task list id as their source id, used later to
                        // fetch variable values.
                        reportProcessPojo.setTaskListIdLong(reportProcessQuote.getSourceId());
                    }

                    ReportProcess reportProcess = reportProcessMap.get(reportProcessPojo.getReportProcessIdLong());

                    List<MemberPojo> memberPojoList = LambdaUtils.get(() -> {
                        List<MemberPojo> resultMemberPojoList = new ArrayList<>(4);

                        // Member pojos in the order entity, version, data type, period. Missing
                        // ones are filtered out.
                        resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.Entity.getNumber(), ObjUtils.getString(reportProcess.getEntityId()))));
                        resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.Version.getNumber(), ObjUtils.getString(reportProcess.getVersionId()))));
                        resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.DataType.getNumber(), ObjUtils.getString(reportProcess.getDataTypeId()))));
                        resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.BudgetPeriod.getNumber(), ObjUtils.getString(reportProcess.getPeriodId()))));

                        return resultMemberPojoList.stream().filter(item -> item != null).collect(Collectors.toList());
                    });

                    reportProcessPojo.setMemberPojoList(memberPojoList);
                }
            }

            return resultReportProcessPojoList;
        });

        LambdaUtils.run(() -> {
            // Collects the template ids used by the processes.
            Set<Long> templateIdLongSet = reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(templateIdLongSet)) {
                return;
            }

            // Loads only the template columns needed (id, layout data, number, name, dataset),
            // keyed by fid.
            Map<Long, EbTemplate> ebTemplateMap = OrmBuilder.clazz(EbTemplate.class).field("fid", "fdata", "fnumber", "fname", "fdatasetid")
                    .whereIn("fid", templateIdLongSet)
                    .toLongRowMap("fid");
            if (MapUtils.isEmpty(ebTemplateMap)) {
                return;
            }

            LambdaUtils.run(() -> {
                Map<Long, TemplatePojo> templatePojoMap = ebTemplateMap.entrySet().stream().collect(Collectors.toMap(item -> item.getValue().getIdLong(), item -> {
                    TemplatePojo templatePojo = new TemplatePojo();

                    EbTemplate ebTemplate = item.getValue();

                    templatePojo.setTemplateIdLong(ebTemplate.getIdLong());
                    templatePojo.setTemplateNumberString(ebTemplate.getNumberString());
                    templatePojo.setTemplateNameString(ebTemplate.getNameString());
                    templatePojo.setDatasetIdLong(ebTemplate.getDatasetidLong());

                    return templatePojo;
                }));

                for (ReportProcessPojo reportProcessPojo : reportProcessPojoList) {
                    ReportProcess reportProcess = reportProcessMap.get(reportProcessPojo.getReportProcessIdLong());

                    // A process whose template row was not loaded gets a null template pojo.
                    TemplatePojo templatePojo = templatePojoMap.get(reportProcess.getTemplateId());

                    reportProcessPojo.setTemplatePojo(templatePojo);

                }
            });

            LambdaUtils.run(() -> {
                // Per-template member scope: dimension number mapped to member numbers.
                Map<Long, Map<String, Set<String>>> templateIdAndDimNumberAndMemberSetNumberMap = RelationGraphService.getTemplateIdAndDimNumberAndMemberNumberSetMap(modelIdLong, ebTemplateMap.values());
                if (MapUtils.isEmpty(templateIdAndDimNumberAndMemberSetNumberMap)) {
                    return;
                }

                Set<Long> reportOrTaskIdLongSet = reportProcessPojoList.stream().map(ReportProcessPojo::getReportOrTaskIdLong).collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(reportOrTaskIdLongSet)) {
                    return;
                }

                // The report/task ids are looked up as fids of EbTaskvariableset rows.
                List<EbTaskvariableset> ebTaskvariablesetList = OrmBuilder.clazz(EbTaskvariableset.class).field("fid", "fdimension", "fvariablejsontext")
                        .whereIn("fid", reportOrTaskIdLongSet)
                        .toRowList();

                Map<String, Map<String, Set<String>>> variableIdAndDimNumberMemberNumberSetMap = RelationGraphService.getVariableIdAndDimNumberMemberNumberSetMap(ebTaskvariablesetList, modelIdLong);



                for (ReportProcessPojo reportProcessPojo : reportProcessPojoList) {
                    ReportProcess reportProcess = reportProcessMap.get(reportProcessPojo.getReportProcessIdLong());

                    // The status is copied only inside this loop. When no template scopes exist,
                    // the pojos keep no status and the info boxes show the "unknown" label.
                    reportProcessPojo.setStatusString(reportProcess.getStatus());
                    Map<String, Set<String>> dimNumberAndMemberNumberCollecionMap = templateIdAndDimNumberAndMemberSetNumberMap.get(reportProcess.getTemplateId());
                    if (MapUtils.isEmpty(dimNumberAndMemberNumberCollecionMap)) {
                        continue;
                    }

                    // A copy of the template's map, so per-process changes do not leak into other
                    // processes using the same template.
                    LinkedHashMap<String, Set<String>> dimensionAndMemberSetNumberMap = new LinkedHashMap<>(dimNumberAndMemberNumberCollecionMap);

                    if (MapUtils.isNotEmpty(variableIdAndDimNumberMemberNumberSetMap)) {
                        Map<String, Set<String>> variableDimensionAndMemberSetNumberMap = variableIdAndDimNumberMemberNumberSetMap.get(ObjUtils.getString(reportProcessPojo.getReportOrTaskIdLong()));
                        if (MapUtils.isNotEmpty(variableDimensionAndMemberSetNumberMap)) {

                            // 将变量中的维度及成员与模板中的维度及成员合并
                            for (Map.Entry<String, Set<String>> variableDimensionAndMemberSetNumberMapEntry : variableDimensionAndMemberSetNumberMap.entrySet()) {
                                String variableDimensionNumberString = variableDimensionAndMemberSetNumberMapEntry.getKey();
                                Set<String> memberNumberStringSet = variableDimensionAndMemberSetNumberMapEntry.getValue();
                                // An empty variable set means the variable covers the whole
                                // dimension, so there is nothing to merge.
                                if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                                    // 变量中引用维度，为所有成员，不会存在需合并的成员
                                    continue;
                                }

                                // New set per dimension, so the template's own set is not mutated.
                                // Example: template {Version:{V1}} with variable {Version:{V2}}
                                // gives {V1, V2}.
                                Set<String> mergedMemberNumberStringSet = new LinkedHashSet<>(dimensionAndMemberSetNumberMap.getOrDefault(variableDimensionNumberString, Collections.emptySet()));
                                mergedMemberNumberStringSet.addAll(memberNumberStringSet);
                                dimensionAndMemberSetNumberMap.put(variableDimensionNumberString, mergedMemberNumberStringSet);
                            }
                        }
                    }

                    LambdaUtils.run(() -> {

                        // Gathers the period members of the scope. Numbers starting with "@" are
                        // variables to resolve.
                        Set<String> budgetPeriodMemberNumberStringSet = dimensionAndMemberSetNumberMap.entrySet().stream().filter(item -> SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getKey())).map(item -> item.getValue()).flatMap(Collection::stream).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(budgetPeriodMemberNumberStringSet)) {
                            return;
                        }

                        // 获取变量编码
                        Pair<List<String>, List<String>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(budgetPeriodMemberNumberStringSet, item -> item.startsWith("@"));

                        List<String> variableNumberStringList = matchedAndNotMatchedListPair.getLeft();
                        if (CollectionUtils.isEmpty(variableNumberStringList)) {
                            return;
                        }

                        Map<String, Map<String, String>> varValueMap = LambdaUtils.get(() -> {
                            // Variable values are fetched by report id for report processes and by
                            // task list id for task processes.
                            if (ProcessTypeEnum.REPORT.name().equals(reportProcessPojo.getReportProcessTypeString())) {
                                return ReportVarUtil.getVarValues(ObjUtils.getString(ProcessTypeEnum.REPORT.getIndex()), modelIdLong, reportProcessPojo.getReportOrTaskIdLong());
                            } else {
                                return ReportVarUtil.getVarValues(ObjUtils.getString(ProcessTypeEnum.TASK.getIndex()), modelIdLong, reportProcessPojo.getTaskListIdLong());
                            }
                        });
                        if (MapUtils.isEmpty(varValueMap)) {
                            return;
                        }

                        // 获取变量对应的成员编码
                        Set<String> realMemberNumberStringSet = variableNumberStringList.stream().map(item -> ReportVarUtil.getRealDimByVar(modelIdLong, item, SysDimensionEnum.BudgetPeriod.getNumber(), varValueMap)).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(realMemberNumberStringSet)) {
                            return;
                        }

                        // The period scope becomes the literal members plus the resolved variable
                        // members. Example: {"P1","@X"} with @X resolving to "P2" gives
                        // {"P1","P2"}.
                        dimensionAndMemberSetNumberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), Sets.union(new HashSet<>(matchedAndNotMatchedListPair.getRight()), realMemberNumberStringSet));
                    });

                    LambdaUtils.run(() -> {

                        Set<String> entityMemberNumberStringSet = dimensionAndMemberSetNumberMap.get(SysDimensionEnum.Entity.getNumber());

                        // A template that already names entities keeps them. Otherwise the
                        // process's own entity becomes the scope.
                        if (CollectionUtils.isNotEmpty(entityMemberNumberStringSet)) {
                            return;
                        }

                        MemberPojo entityMemberPojo =
                                LambdaUtils.getTarget(reportProcessPojo.getMemberPojoList(),
                                        item -> item.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(item.getDimensionPojo().getDimensionNumberString()));
                        if (entityMemberPojo == null) {
                            return;
                        }

                        dimensionAndMemberSetNumberMap.put(SysDimensionEnum.Entity.getNumber(), Sets.newHashSet(entityMemberPojo.getMemberNumberString()));

                    });

                    // getMatchedReportProcessPojoList tests this scope against a cell's members.
                    reportProcessPojo.setDimensionAndMemberSetNumberMap(dimensionAndMemberSetNumberMap);
                }
            });
        });

        return reportProcessPojoList;
    }

	
	/**
	 * Parses each template's layout and collects, per dimension, the member numbers it can show.
	 * The sources are members carrying the page dimension property values, row and column members
	 * expanded by their range, viewpoint members expanded by scope, and page members expanded by
	 * scope. Variable members starting with "@" are kept unexpanded. Blank or unparseable
	 * templates are skipped.
	 */
	public static Map<Long,Map<String,Set<String>>> getTemplateIdAndDimNumberAndMemberNumberSetMap(Long modelIdLong,Collection<EbTemplate> ebTemplateCollection){
		if(CollectionUtils.isEmpty(ebTemplateCollection)) {
			return null;
		}
		
		Map<Long,Map<String,Set<String>>> templateIdAndDimNumberAndMemberNumberSetMap=new LinkedHashMap<Long, Map<String,Set<String>>>(16);
		
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelIdLong);
		
		MemberPropCache memberPropCache=MemberPropCacheService.getOrCreate(modelIdLong);
		
		for(EbTemplate ebTemplate:ebTemplateCollection) {
			Long templateIdLong=ebTemplate.getIdLong();
			String dataString=ebTemplate.getDataString();
			if(StringUtils.isBlank(dataString)) {
				continue;
			}
			
			ITemplateModel templateModel;
			// Layout data starting with "{" is read by FixtemplateSerializerUtil. Anything else
			// goes to TemplateModelJSONUtil.
			if(dataString.startsWith("{")) {
				templateModel=FixtemplateSerializerUtil.read(dataString);
			}
			else {
				templateModel=TemplateModelJSONUtil.parseITemplateModel(dataString);
			}
			if(templateModel==null) {
				continue;
			}
			Map<String,Long> viewMap=modelCacheHelper.getViewsByDataSet(ebTemplate.getDatasetidLong());
			// Analyse members are resolved through the base-inclusive view map, other members
			// through the dataset's normal views.
			Map<String,Long> baseViewMap = modelCacheHelper.getViewsByDataSetIncludeBase(ebTemplate.getDatasetidLong());
			
			Map<String,Set<String>> finalDimNumberAndMemberNumberMap=new LinkedHashMap<String, Set<String>>(16);
			
			//页面维度属性值 pagemembpropentry
			LambdaUtils.run(()->{
				
				// Page dimension property values are turned into the members that carry them.
				List<IPageDimPropEntry> pageDimPropEntryList=templateModel.getPagemembpropentry();
				if(CollectionUtils.isEmpty(pageDimPropEntryList)) {
					return;
				}
				
				for(IPageDimPropEntry pageDimPropEntry:pageDimPropEntryList) {
					IDimension dimension=pageDimPropEntry.getDimension();
					List<PropertyEntry> propertyEntryList=pageDimPropEntry.getPropertyEntries();
					if(CollectionUtils.isEmpty(propertyEntryList)) {
						continue;
					}
					
					for(PropertyEntry propertyEntry:propertyEntryList) {
						List<PropertyValueEntry> propertyValueEntryList=propertyEntry.getPropertyValueEntries();
						if(CollectionUtils.isEmpty(propertyValueEntryList)) {
							continue;
						}
							
						for(PropertyValueEntry propertyValueEntry:propertyValueEntryList) {
							List<Member> memberList=memberPropCache.getMembersByPropValues(dimension.getId(), propertyValueEntry.getId());
							if(CollectionUtils.isEmpty(memberList)) {
								continue;
							}
							
							// Sets are created on demand and merged, so several sources can add to
							// the same dimension.
							Set<String> memberNumberStringSet=finalDimNumberAndMemberNumberMap.computeIfAbsent(dimension.getNumber(), k->new LinkedHashSet<String>(16));
							memberNumberStringSet.addAll(memberList.stream().map(item->item.getNumber()).collect(Collectors.toSet()));
						}//end for propertyValueEntryList
					}//end for propertyEntryList
					
				}//end for pageDimPropEntryList
				
			});
			
			
			//行列表格维度
			LambdaUtils.run(()->{
				
				// Row and column members come with their range. Note they are the common.model
				// Member type, not the cache Member.
				Map<String, Collection<kd.epm.eb.common.model.Member>> membersWithScopeMap=templateModel.retrieveRowColMembersWithScope();
				if(MapUtils.isEmpty(membersWithScopeMap)) {
					return;
				}
				
				for(Entry<String, Collection<kd.epm.eb.common.model.Member>> membersWithScopeMapEntry:membersWithScopeMap.entrySet()) {
					String dimensionNumberString=membersWithScopeMapEntry.getKey();
					Collection<kd.epm.eb.common.model.Member> memberCollection=membersWithScopeMapEntry.getValue();
					if(CollectionUtils.isEmpty(memberCollection)) {
						continue;
					}
					
					// Members whose number starts with "@" are variables and are kept as raw
					// numbers.
					Pair<List<kd.epm.eb.common.model.Member>,List<kd.epm.eb.common.model.Member>> matchedAndNotMatchedListPair=LambdaUtils.getMatchedAndNotMatchedListPair(memberCollection, item->item.getNumber().startsWith("@"));
					
					//可变成员编码集合
					Set<String> variableMemberNumberStringSet=matchedAndNotMatchedListPair.getLeft().stream().map(item->item.getNumber()).collect(Collectors.toSet());
					
					//非可变成员编码集合
					Set<String> itemMemberNumberStringSet=matchedAndNotMatchedListPair.getRight().stream()
							.map(item->LambdaUtils.get(()->{
								int rangeInt=item.getRange();
								// A missing or non-positive range defaults to RangeEnum.ONLY.
								if(rangeInt<=0) {
									rangeInt=RangeEnum.ONLY.getIndex();
								}
								
								String memberNumberString=item.getNumber();
								
								// An unknown member gives null, which the stream filters out
								// before flattening.
								Member member=modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), memberNumberString);
					            if(member==null) {
					                return null;
					            }
					            // Analyse members are expanded in the analyse view derived from
					            // the base view. Others use the dataset view.
					            if(!member.isAnalyzeMember()) {
					                return modelCacheHelper.getMember(dimensionNumberString,viewMap.get(dimensionNumberString), item.getNumber(),rangeInt);
					            }
					            
					            Long viewId=modelCacheHelper.getAnalyzeMemberViewId(baseViewMap.get(dimensionNumberString), member);
								return modelCacheHelper.getMember(dimensionNumberString,viewId, item.getNumber(),rangeInt);
							}))
							.filter(Objects::nonNull)
							.flatMap(List::stream)
							.filter(Objects::nonNull)
							.map(item->item.getNumber())
							.collect(Collectors.toSet());
					
					
					Set<String> memberNumberStringSet=finalDimNumberAndMemberNumberMap.computeIfAbsent(dimensionNumberString, k->new LinkedHashSet<String>(16));
					memberNumberStringSet.addAll(itemMemberNumberStringSet);//非可变成员
					memberNumberStringSet.addAll(variableMemberNumberStringSet);//可变成员
				}
			});
			
			
			//视点维度 viewpointmembentry
			LambdaUtils.run(()->{
				
				List<IViewPointDimensionEntry> viewPointDimensionEntryList=templateModel.getViewpointmembentry();
				if(CollectionUtils.isEmpty(viewPointDimensionEntryList)) {
					return;
				}
				
				for(IViewPointDimensionEntry viewPointDimensionEntry:viewPointDimensionEntryList) {
					IDimension dimension=viewPointDimensionEntry.getDimension();
					
					
					IDimensionMember member=viewPointDimensionEntry.getMember();
					
					
					Set<String> memberNumberStringSet=finalDimNumberAndMemberNumberMap.computeIfAbsent(dimension.getNumber(), k->new LinkedHashSet<String>(16));
					
					List<Member> memberList=LambdaUtils.get(()->{
						// Viewpoint scope follows the same default and view rules, with an empty
						// list for unknown members.
						int scopeInt=member.getScope();
						if(scopeInt<=0) {
							scopeInt=RangeEnum.ONLY.getIndex();
						}
						
						String dimensionNumberString=dimension.getNumber();
						
						Member currentMember=modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), member.getNumber());
			            if(currentMember==null) {
			                return Collections.emptyList();
			            }
			            if(!currentMember.isAnalyzeMember()) {
			                return modelCacheHelper.getMember(dimensionNumberString,viewMap.get(dimensionNumberString), currentMember.getNumber(),scopeInt);
			            }
			            
			            
			            Long  viewId=modelCacheHelper.getAnalyzeMemberViewId(baseViewMap.get(dimensionNumberString), currentMember);
			            return modelCacheHelper.getMember(dimensionNumberString,viewId, currentMember.getNumber(),scopeInt);
					});
					
					
					memberNumberStringSet.addAll(memberList.stream().map(item->item.getNumber()).collect(Collectors.toSet()));
				}
			});
			
			
			//页面维度成员 pagemembentry
			LambdaUtils.run(()->{
				List<IPageDimensionEntry> pageDimensionEntryList=templateModel.getPagemembentry();
				if(CollectionUtils.isEmpty(pageDimensionEntryList)) {
					return;
				}
				
				for(IPageDimensionEntry pageDimensionEntry:pageDimensionEntryList) {
					IDimension dimension=pageDimensionEntry.getDimension();
					List<IDimensionMember> dimensionMemberList=pageDimensionEntry.getMembers();
					if(CollectionUtils.isEmpty(dimensionMemberList)) {
						continue;
					}
					
					Set<String> memberNumberStringSet=finalDimNumberAndMemberNumberMap.computeIfAbsent(dimension.getNumber(), k->new LinkedHashSet<String>(16));
					for(IDimensionMember member:dimensionMemberList) {
					
						List<Member> memberList=LambdaUtils.get(()->{
							// Page members follow the same expansion, once for each listed member.
							int scopeInt=member.getScope();
							if(scopeInt<=0) {
								scopeInt=RangeEnum.ONLY.getIndex();
							}
							
							String dimensionNumberString=dimension.getNumber();
							
							Member currentMember=modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), member.getNumber());
				            if(currentMember==null) {
				                return Collections.emptyList();
				            }
				            if(!currentMember.isAnalyzeMember()) {
				                return modelCacheHelper.getMember(dimensionNumberString,viewMap.get(dimensionNumberString), currentMember.getNumber(),scopeInt);
				            }
				            
				            
				            Long  viewId=modelCacheHelper.getAnalyzeMemberViewId(baseViewMap.get(dimensionNumberString), currentMember);
				            return modelCacheHelper.getMember(dimensionNumberString,viewId, currentMember.getNumber(),scopeInt);
						});
						
						
						memberNumberStringSet.addAll(memberList.stream().map(item->item.getNumber()).collect(Collectors.toSet()));
					}
				}
			});
			
			
			// Even an empty map is stored. getReportProcessPojoList skips empty scopes.
			templateIdAndDimNumberAndMemberNumberSetMap.put(templateIdLong, finalDimNumberAndMemberNumberMap);
		}
		
		return templateIdAndDimNumberAndMemberNumberSetMap;
	}
	
	/**
	 * Maps each task variable-set record id (as a string) to dimension number and member numbers.
	 * The member number is read from the "number" field of the record's variable JSON. The entry
	 * is created before any check, so a record that fails a check still maps to an empty map,
	 * which callers treat as no variables.
	 */
	public static Map<String,Map<String,Set<String>>> getVariableIdAndDimNumberMemberNumberSetMap(List<EbTaskvariableset> ebTaskvariablesetList,Long modelIdLong){
		if(CollectionUtils.isEmpty(ebTaskvariablesetList)) {
			return null;
		}
		
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelIdLong);
		Map<String,Map<String,Set<String>>> variableIdAndDimNumberMemberNumberSetMap=new LinkedHashMap<>(16);
		
		ebTaskvariablesetList.forEach(item->{
			Map<String,Set<String>> dimNumberAndMemberNumberSetMap=variableIdAndDimNumberMemberNumberSetMap.computeIfAbsent(ObjUtils.getString(item.getIdLong()), v->new LinkedHashMap<>(16));
			
			// The record's dimension id is resolved in the model cache. Unknown dimensions leave
			// the entry empty.
			Dimension dimension=modelCacheHelper.getDimension(item.getDimensionLong());
			if(dimension==null) {
				return;
			}
			
			String variablejsontextString=item.getVariablejsontextString();
			if(StringUtils.isBlank(variablejsontextString)) {
				return;
			}
			
			JsonNode jsonNode=JsonUtils.readTree(variablejsontextString);
			JsonNode memberNumberJsonNode=jsonNode.get("number");
			if(memberNumberJsonNode==null) {
				return;
			}
			
			String memberNumberString=memberNumberJsonNode.asText();
			if(StringUtils.isBlank(memberNumberString)) {
				return;
			}
			
			// The number must name a member of that dimension. Its canonical number is what gets
			// stored.
			Member member=dimension.getMember(memberNumberString);
			if(member==null) {
				return;
			}
			
			Set<String> memberNumberStringSet=dimNumberAndMemberNumberSetMap.computeIfAbsent(dimension.getNumber(), v->new LinkedHashSet<String>());
			memberNumberStringSet.add(member.getNumber());
			
			
		});
		
		
		return variableIdAndDimNumberMemberNumberSetMap;
	}
	
	
	/**
	 * The per-model process list is cached under the class name plus the model id. A null result
	 * is replaced by an empty list, so the cache holds a value.
	 */
	public static List<ReportProcessPojo> getReportProcessPojoListFromCache(Long modeIdLong) {
		
		return CacheUtils.loadingCacheComputeIfAbsent(ReportProcessPojo.class.getName()+modeIdLong, ()->{
			List<ReportProcessPojo> reportProcessPojoList=getReportProcessPojoList(modeIdLong);
			if(reportProcessPojoList==null) {
				reportProcessPojoList=new ArrayList<>(16);
			}
			return reportProcessPojoList;
		});
		
	}
	
	/**
	 * Invalidates the same key, forcing the next read to rebuild the list.
	 */
	public static void clearReportProcessPojoListFromCache(Long modelIdLong) {
	    CacheUtils.loadingCacheInvalidate(ReportProcessPojo.class.getName()+modelIdLong);
	}
	
	//根据维度和维度成员获取匹配的报表流程
	public static List<ReportProcessPojo> getMatchedReportProcessPojoList(Long modelIdLong,Map<String,String> dimensionAndMemberNumberMap,ProcessTypeEnum processTypeEnum) {
		
		// Matches a cell to report processes of one type. It turns the cell's members into a
		// scope, where the entity expands to the numbers getAllMembers returns for it and every
		// other dimension is its single member. It keeps processes of the type whose scope passes
		// insideScopeBoolean, then narrows them with the priority rules.
		List<ReportProcessPojo> reportProcessPojoList=getReportProcessPojoListFromCache(modelIdLong);
		if(CollectionUtils.isEmpty(reportProcessPojoList)) {
			return null;
		}
		
		Map<String, Set<String>> dimensionAndMemberSetNumberMap=new LinkedHashMap<String,Set<String>>(dimensionAndMemberNumberMap.size());
		
		Map<String,Long> viewMap=OlapUtils.getViewMap(modelIdLong, dimensionAndMemberNumberMap);
		dimensionAndMemberNumberMap.forEach((dimensonNumberString,memberNumberString)->{
			
			if(SysDimensionEnum.Entity.getNumber().equals(dimensonNumberString)) {
				
				Member member=OlapUtils.getMember(modelIdLong, SysDimensionEnum.Entity.getNumber(), viewMap, memberNumberString);
				// The entity is the only dimension widened to several members.
				dimensionAndMemberSetNumberMap.put(dimensonNumberString, member.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
			}
			else {
				dimensionAndMemberSetNumberMap.put(dimensonNumberString, Sets.newHashSet(memberNumberString));
			}
		});
		
		
		IModelCacheHelper modelCacheHelper=LambdaUtils.get(()->{
            // A null or zero model id passes a null cache helper to the scope test.
            if(ObjUtils.nullOrZero(modelIdLong)) {
                return null;
            }
            
            return ModelCacheContext.getOrCreate(modelIdLong);
        });
        
		
		
		// Filtered in parallel. Collectors.toList keeps the encounter order, so the result follows
		// the cached list's order.
		List<ReportProcessPojo> matchedReportProcessPojoList=reportProcessPojoList
				.parallelStream()
				.filter(item->{
					
					if(item==null) {
						return false;
					}
					
					//根据流程类型过滤
					if(null != processTypeEnum && processTypeEnum.name().equals(item.getReportProcessTypeString())){
					    return RelationGraphUtils.insideScopeBoolean(modelCacheHelper, viewMap, item.getDimensionAndMemberSetNumberMap(), dimensionAndMemberSetNumberMap);
					}else{
							return false;
						}
				}).collect(Collectors.toList());
		
		if(CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
			return null;
		}
		
		
		return getTargetReportProcessPojoList(matchedReportProcessPojoList, modelIdLong, dimensionAndMemberNumberMap);
	}
	
	//根据优先级,获取最终匹配的成员
	//可能会匹配出多个报表流程
	public static List<ReportProcessPojo> getTargetReportProcessPojoList(List<ReportProcessPojo> matchedReportProcessPojoList,Long modelIdLong,Map<String,String> dimensionAndMemberNumberMap){
		// Narrows several matches in stages. Each stage returns as soon as one process is left and
		// falls back to the previous list when it leaves none. The stages are: nearest entity up
		// the hierarchy; exact version, data type and period; then one process per template.
		// Example: P1(E1,V1), P2(E1,V2), P3(E2,V1) for a cell at E1,V1 leaves P1 and P2 after the
		// entity stage and P1 after the version stage.
		if(matchedReportProcessPojoList.size()==1) {
			return matchedReportProcessPojoList;
		}
		
		Map<String,Long> viewMap=OlapUtils.getViewMap(modelIdLong, dimensionAndMemberNumberMap);
		String currentEntityMemberNumberString=dimensionAndMemberNumberMap.get(SysDimensionEnum.Entity.getNumber());
		Member currentEntityMember=OlapUtils.getMember(modelIdLong, SysDimensionEnum.Entity.getNumber(), viewMap, currentEntityMemberNumberString);
		// Entity priority: processes of the cell's entity, else of its nearest ancestor that has
		// any.
		List<ReportProcessPojo> targetReportProcessPojoList= getTargetReportProcessPojoList(modelIdLong,matchedReportProcessPojoList, currentEntityMember, viewMap);
		if(targetReportProcessPojoList!=null && targetReportProcessPojoList.size()==1) {
			return targetReportProcessPojoList;
		}
		
		
		if(CollectionUtils.isEmpty(targetReportProcessPojoList)) {
			targetReportProcessPojoList=matchedReportProcessPojoList;
		}
		
		
		if (targetReportProcessPojoList == null || targetReportProcessPojoList.isEmpty()) {
	        return targetReportProcessPojoList;
	    }

		
		String currentVersionNumberString=dimensionAndMemberNumberMap.get(SysDimensionEnum.Version.getNumber());
		String currentDataTypeNumberString=dimensionAndMemberNumberMap.get(SysDimensionEnum.DataType.getNumber());
		String currentPeriodNumberString=dimensionAndMemberNumberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
		
		
		// All three must match exactly. A process missing any of these member pojos is dropped.
		List<ReportProcessPojo> finalTargetReportProcessPojoList= targetReportProcessPojoList.stream().filter(item->{
			List<MemberPojo> memberPojoList=item.getMemberPojoList();
			
			MemberPojo versionMemberPojo=LambdaUtils.getTarget(memberPojoList, itemMemberPojo->itemMemberPojo!=null && itemMemberPojo.getDimensionPojo()!=null && SysDimensionEnum.Version.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
			if(versionMemberPojo==null) {
				return false;
			}
			if(!currentVersionNumberString.equals(versionMemberPojo.getMemberNumberString())) {
				return false;
			}
			
			
			MemberPojo dataTypeMemberPojo=LambdaUtils.getTarget(memberPojoList, itemMemberPojo->itemMemberPojo!=null && itemMemberPojo.getDimensionPojo()!=null && SysDimensionEnum.DataType.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
			if(dataTypeMemberPojo==null) {
				return false;
			}
			if(!currentDataTypeNumberString.equals(dataTypeMemberPojo.getMemberNumberString())) {
				return false;
			}
			
			MemberPojo periodMemberPojo=LambdaUtils.getTarget(memberPojoList, itemMemberPojo->itemMemberPojo!=null && itemMemberPojo.getDimensionPojo()!=null && SysDimensionEnum.BudgetPeriod.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
			if(periodMemberPojo==null) {
				return false;
			}
			if(!currentPeriodNumberString.equals(periodMemberPojo.getMemberNumberString())) {
				return false;
			}
			
			return true;
		}).collect(Collectors.toList());
		
		if(finalTargetReportProcessPojoList.size()==1) {
			return finalTargetReportProcessPojoList;
		}
		
		if(CollectionUtils.isEmpty(finalTargetReportProcessPojoList)) {
			finalTargetReportProcessPojoList=targetReportProcessPojoList;
		}
		
		//按模板分组,每个模板只保留一个报表流程:当前组织为明细成员时取首个含组织成员的流程,否则取第一个
		Map<Long,List<ReportProcessPojo>> templateIdReportProcessPojoListMap=finalTargetReportProcessPojoList.stream().collect(Collectors.groupingBy(item->item.getTemplatePojo().getTemplateIdLong()));
		
		// Groups by template id. Collectors.groupingBy gives no defined group order, so the order
		// of the returned processes is not fixed.
		return templateIdReportProcessPojoListMap.values().stream().map(reportProcessPojoList->{
			if(reportProcessPojoList.size()==1) {
				return reportProcessPojoList.get(0);
			}
			
			// The loop tests the cell's own entity member, not the process's. When that member is
			// a leaf, the first process in the group with any entity member is taken, otherwise
			// the group's first process.
			for (ReportProcessPojo reportProcessPojo : reportProcessPojoList) {
                MemberPojo entityMemberPojo = LambdaUtils.getTarget(reportProcessPojo.getMemberPojoList(),
                        item -> item != null && item.getDimensionPojo() != null
                                && SysDimensionEnum.Entity.getNumber().equals(item.getDimensionPojo().getDimensionNumberString()));
                if (entityMemberPojo == null) {
                    continue;
                }
                Member entityMember = OlapUtils.getMember(modelIdLong, SysDimensionEnum.Entity.getNumber(), viewMap,
                        currentEntityMemberNumberString);
                if(entityMember==null) {
                    continue;
                }
                if(!entityMember.isLeaf()) {
                    continue;
                }
                return reportProcessPojo;
            }
			
			return reportProcessPojoList.get(0);
		}).collect(Collectors.toList());
		
	}

    /**
     * Runs after rows are picked for an aggregated node. It resolves the first selected row's
     * rule, memoising the result per row index. It embeds that rule's rows under the node's two
     * header rows, merges tracking items and hover boxes, hides everything after the node, pushes
     * the model to the client and writes the tracking state back to the page cache.
     */
    public static void ruleSelectDimensionCombinationCallback(RelationGraphPlugin relationGraphPlugin, DynamicEntryEntityPojo dynamicEntryEntityPojo) {
        // 获取区域参数
        Map<String, String> paramMap = dynamicEntryEntityPojo.getParamMap();
        // The action was stored in the picker's params when the picker was opened.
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
        // The NODE item of the aggregated node carries its leaf cells. Without it nothing happens.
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

        // No selection closes without change.
        List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
        if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList)) {
            return;
        }
        // Indices map into cellPojoList in the order the picker rows were built. Only the first
        // selected cell is used below.
        List<CellPojo> selectCellPojoList = outputSelectRowIndexIntegerList.stream()
                .map(cellPojoList::get)
                .collect(Collectors.toList());

        // 计算被点击节点单元格的指标体系
        RelationGraphModelPojo itemRelationGraphModelPojo = LambdaUtils.get(() -> {
            // 从缓存中读取
            Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap = cellRelationGraphDataTrackingItemPojo.getItemRelationGraphModelPojoMap();
            // The memo map lives on the tracking item and is created on first use.
            if (itemRelationGraphModelPojoMap == null) {
                itemRelationGraphModelPojoMap = new LinkedHashMap<>(16);
                cellRelationGraphDataTrackingItemPojo.setItemRelationGraphModelPojoMap(itemRelationGraphModelPojoMap);
            }
            String indexString = ObjUtils.getString(outputSelectRowIndexIntegerList.get(0));
            // A cached entry is reused, including a cached null for a row known to have no rule.
            if (itemRelationGraphModelPojoMap.containsKey(indexString)) {
                return itemRelationGraphModelPojoMap.get(indexString);
            }

            // 根据选中单元格的维度组合获取业务规则
            ReportShowBizRuleBo rightReportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(selectCellPojoList.get(0).getDimensionAndMemberStringMap(),
                    relationGraphDataTrackingPojo.getModelIdLong(), getAnalysisContext(relationGraphPlugin.getView()));
            if (rightReportShowBizRuleBo == null) {
                // A null is cached for a row with no rule. This method then returns before the
                // final write-back, so that null is not saved to the page cache.
                itemRelationGraphModelPojoMap.put(indexString, null);
                return null;
            }
            // A new model is built only for a row not seen before.
            RelationGraphModelPojo targetItemRelationGraphModelPojo = getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, relationGraphDataTrackingPojo.getModelIdLong());
            itemRelationGraphModelPojoMap.put(indexString, targetItemRelationGraphModelPojo);
            return targetItemRelationGraphModelPojo;
        });
        // 指标体系为空直接提示
        if (itemRelationGraphModelPojo == null) {
            relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 左侧单元格相同直接返回
        RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = relationGraphNodePojo.getRelationGraphNodeDataPojo()
                .getRelationGraphNodeDataAreaPojo();
        // More than two rows means rule rows were already embedded. If the first cell of row 2 has
        // the same id as the first cell of the chosen model's row 0, the same model object is
        // already shown. Since every build uses new uuids, this happens when the memoised model is
        // reused, for example picking row 0 after the single-cell path.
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
            // The chosen rule's tracking JSON, parsed from its custom-param map.
            RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo = JsonUtils.readValue(itemRelationGraphModelPojo.getCustomParamMap()
                            .get(RelationGraphDataTrackingPojo.class.getName()),
                    RelationGraphDataTrackingPojo.class);
            List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList = targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();
            // 迁移指标体系中的单元格
            LambdaUtils.run(() -> {
                // CELL items of the embedded rule are added to the page's tracking state.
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
                // Without a left cell there is no link to record.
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
                // The left cell id is recorded only on a NODE item whose follow-up id is this
                // node. If none exists, nothing is recorded.
                if (beforeRelationGraphDataTrackingItemPojo == null) {
                    return;
                }
                // 赋值
                Set<String> laterNodeLeftCellIdStringSet = beforeRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
                // Creates the insertion-ordered set on first use.
                if (laterNodeLeftCellIdStringSet == null) {
                    laterNodeLeftCellIdStringSet = new LinkedHashSet<>(16);
                    beforeRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
                }
                laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
            });

            // 合并指标体系中的单元格边框集合
            LambdaUtils.run(() -> {
                // Hover boxes of the embedded rule are merged into the cached model's boxes.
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
                // List.subList gives a view backed by the row list. addAll on it inserts the new
                // rows right after the first two header rows, and setting the view back shows the
                // two header rows plus the new rule rows. Rows embedded earlier stay in the
                // backing list but fall outside the view. subList(0, 2) throws if the node has
                // fewer than two rows.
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
                // The new rule's rows come after the aggregated node's own two rows.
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
                // A solid top border separates the embedded rows from the header, as in the
                // single-cell path.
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
        // Built with getGraph from the full data, so nodes hidden earlier but still linked are
        // counted as later nodes too.
        MutableGraph<String> graph = RelationGraphUtils.getGraph(relationGraphModelPojo.getFullRelationGraphDataPojo());
        // Removes what getLaterGraphNodeIdStringSet returns for the node, so follow-ups from the
        // previously embedded rule are hidden.
        currentNodeIdStringSet.removeAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(graph, relationGraphNodePojo.getIdString()));
        // 过滤节点
        relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(relationGraphModelPojo.getFullRelationGraphDataPojo(),
                currentNodeIdStringSet));
        // 校验是否需要重组指标体系
        RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);

        // Same client refresh as the click handler. The show boxes are reset, the model is set
        // from JSON and the graph is redrawn.
        EventPojo eventPojo = new EventPojo();
        eventPojo.setPreventDefaultBoolean(true);
        EvalPojo evalPojo = new EvalPojo();
        evalPojo.setConsoleBoolean(true);
        // 设置要执行的事件
        List<String> evalStringList = new ArrayList<>(16);
        evalStringList.add("Vue.set(vm.$data, 'relationGraphShowBoxPojoList', [])");
        evalStringList.add(StrUtils.format("Vue.set(vm.$data, 'relationGraphModelPojo', {});",
                new Object[]{JsonUtils.getWithoutNullJsonString(relationGraphModelPojo)}));
        evalStringList.add("vm.$options.methods.updateRelationGraphByVueData();");
        evalPojo.setEvalStringList(evalStringList);
        eventPojo.setEvalPojo(evalPojo);
        // Sent with no event name because this call comes from a form close callback, not a client
        // event.
        RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), null, "eval", EventUtils.getEventEvalString(eventPojo), null);

        // 写回缓存
        customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
        // Writes the tracking state back so later clicks see the merged cells and the memoised row
        // models.
        CacheUtils.put(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", customParamMap);
    }
}
