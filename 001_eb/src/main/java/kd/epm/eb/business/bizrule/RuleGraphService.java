/*
 * Builds and stores the dependency graph between the business rules of a business model, and
 * answers graph queries on it, using Guava directed graphs whose nodes are GraphNode objects built
 * from rule ids. On the update path, rules are loaded and the enabled ones kept. Each pair of
 * rules is then compared in a thread pool to split links into successors and offset successors.
 * Offset successors that add no cycle are promoted, the result is checked with buildDagGraph, and
 * both lists are written back to t_eb_bizruleset as comma-separated ids before the rule cache is
 * cleared. Read paths rebuild a graph from the stored successor strings, cut out sub-graphs
 * reachable from chosen rules, or narrow them to a template scope, while the cycle checks either
 * report the looping path or turn a failed graph build into a boolean. The service keeps no
 * mutable fields; all state comes from the database, the model cache and the rules passed in.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Sets;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleGraphService {

    private static final Log log = LogFactory.getLog(RuleGraphService.class);

    /**
     * The holder class is initialised only when getInstance first reads it, and the JVM runs class
     * initialisation once, so every caller gets the same instance without locking.
     */
    private static class InnerClass {
        private static RuleGraphService instance = new RuleGraphService();
    }

    public static RuleGraphService getInstance() {
        return InnerClass.instance;
    }

    private RuleGraphService() {
    }


    /**
     * 更新指定模型下全部业务规则的后继
     *
     * @param modelId 模型id
     */
    public void updateGraphByModel(long modelId) {
        List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
        // A model with no business models returns without touching any rule.
        if (CollectionUtils.isEmpty(bizmodelIds)) {
            return;
        }
        // Each business model is handled on its own, and its template reassignment runs only after
        // its graph has been rewritten.
        for (Long bizmodelId : bizmodelIds) {

            // 构造所有规则的有向图
            updateGraphByBizCtrlRange(bizmodelId, null, modelId);
            //根据后继关系重新分配该业务模型下规则的模板
            RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(bizmodelId);
        }
    }

    /**
     * 更新指定业务模型下全部业务规则的后继
     *
     * @param bizctrlrangeid 业务模型id
     * @param currRuleIds 需要同步后继的规则
     */
    public void updateGraphByBizCtrlRange(long bizctrlrangeid, Set<Long> currRuleIds, Long modelId) {
        // The null currRuleIds flows on to filterRelationRule, which then returns a tester built
        // with false, so no pair filter is applied.
        List<RuleDto> allRules = RuleService.getInstance().listRule(bizctrlrangeid, null, null);
        // An empty list stops here without clearing the rule cache, unlike the empty-enabled case
        // in the overload below.
        if (allRules.isEmpty()) {
            log.info("查询不到规则");
            return;
        }
        updateGraphByBizCtrlRange(bizctrlrangeid, allRules, currRuleIds, modelId);
    }


    /**
     * 重新刷新同步指定规则的后继和预留后继关系
     *
     * @param bizmodelId 业务模型id
     * @param allRules   当前模板所有规则
     * @param currRuleIds 目标规则列表
     */
    public void updateGraphByBizCtrlRange(long bizmodelId, List<RuleDto> allRules, Set<Long> currRuleIds, Long modelId) {

        // Status is filtered on the original list, while the list from rebuildRightMember is
        // filtered again below, because only that list carries the rebuilt right members and the
        // successor strings filterRelationRule may change.
        List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(enableRules)) {
            log.info("enableRules 为空");
            // With no enabled rule nothing is written to t_eb_bizruleset, so the stored successors
            // stay as they were; only the cache is cleared.
            RuleService.getInstance().deleteRuleFromCache(bizmodelId);
            return;
        }
        //构造规则关系所需左右端成员
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules, modelCache);
        // Must run before buildAdjNodeList: it may strip the current rules from other rules'
        // successor strings, and buildAdjNodeList reads those strings to keep old successors of
        // non-current rules.
        AccountRelationTester accountRelationTester = filterRelationRule(copyRules, currRuleIds);
        List<RuleDto> enableCopyRules = copyRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());

        // Only enabled rules become nodes, so only their rows are updated below; rows of disabled
        // rules keep their stored lists.
        List<GraphNode> nodes = RuleGraphService.getInstance().buildAdjNodeList(enableCopyRules, currRuleIds, modelCache, accountRelationTester);
        // 校验下构造的DAG图
        MutableGraph<GraphNode> graph = buildDagGraph(nodes, enableRules, modelCache, true);
        log.info("构造DAG图:" + graph);
        // 保存规则依赖关系
        List<Object[]> adjObjs = new ArrayList<>(10);
        // Each node yields one batch row (successors, offset successors, id); e.g. successors {12,
        // 15} and no offset successors give ("12,15", "", id), joined in the set's iteration
        // order.
        for (GraphNode node : nodes) {
            Long ruleId = node.getNodeId();
            List<String> successors = node.getSuccessors()
                    .stream().map(e -> e + "")
                    .collect(Collectors.toList());
            List<String> offSuccessors = node.getOffsetSuccessors()
                    .stream().map(e -> e + "")
                    .collect(Collectors.toList());
            // 更新规则的后继、预留后继值
            adjObjs.add(new Object[]{String.join(",", successors), String.join(",", offSuccessors), ruleId});
        }
        String sql = "update t_eb_bizruleset set fsuccessors=? , foffsetsuccessors=? where fid=?";
        // One batch update for all nodes; the cache is cleared only after it returns, so a failing
        // write leaves the cache untouched.
        DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
        // 更新完依赖关系后 需要删除规则数据缓存数据
        RuleService.getInstance().deleteRuleFromCache(bizmodelId);
    }


    /**
     * 获取图中的零前置节点
     *
     * @param graph 有向图
     * @return 图中的零前置节点
     */
    public Set<GraphNode> getZeroNodes(Graph<GraphNode> graph) {
        // A node with no incoming edge has no predecessor inside this graph; an empty graph yields
        // an empty set.
        return graph.nodes().stream().filter(node -> graph.inDegree(node) == 0).collect(Collectors.toSet());
    }

    /**
     * 获取当前规则受影响的子图
     *
     * @param templateNodes     当前规则
     * @param graph             依赖图
     * @param allEnableRule     当前模板启用规则
     * @param ruleTemplateInfo  规则模板对象
     * @return 影响子图
     */
    public MutableGraph<GraphNode> getSyncGraph(Collection<GraphNode> templateNodes, MutableGraph<GraphNode> graph,
                                                RuleTemplateInfo ruleTemplateInfo, List<RuleDto> allEnableRule) {
        // Empty input returns a fresh empty graph rather than anything derived from the given one.
        if (CollectionUtils.isEmpty(templateNodes)) {
            return initEmptyGraph();
        }

        // 带走前置的所有依赖规则
        Graph<GraphNode> transposeGraph = Graphs.transpose(graph);
        log.info("反转图transposeGraph:" + transposeGraph);
        MutableGraph<GraphNode> subTransposeGraph = getSubGraphForStarNode(templateNodes, transposeGraph);
        Set<GraphNode> filterNodes = Sets.newHashSet();
        // Without template info or scope, filterNodes stays empty and the method returns an empty
        // graph.
        if (ruleTemplateInfo != null && ruleTemplateInfo.getTemplateScope() != null) {
            Map<Long, RuleDto> ruleMap = allEnableRule.stream().collect(Collectors.toMap(RuleDto::getId, e -> e));
            Map<String, Set<String>> templateScope = ruleTemplateInfo.getTemplateScope();
            // 将子图的节点再走一次。从模板范围判断,筛选出左成员与模板范围有关联的规则和它的所有直接或间接后继依赖
            MutableGraph<GraphNode> tempGraph = Graphs.copyOf(subTransposeGraph);
            while (!tempGraph.nodes().isEmpty()) {
                // Each round needs a node without incoming edges, which any acyclic remaining
                // graph has; which one is taken among several depends on set iteration order.
                Set<GraphNode> zeroNodes = getZeroNodes(tempGraph);
                GraphNode zNode = zeroNodes.iterator().next();
                RuleDto nodeRule = ruleMap.get(zNode.getNodeId());
                // Every node id of the sub-graph is expected to be present in allEnableRule, since
                // ruleMap is built only from that list.
                boolean relate = RuleRelationService.getInstance().checkRelate(nodeRule.getLeftMembers(), templateScope);
                if (relate) {
                    // 所有出边
                    Set<GraphNode> reachableNodes = Graphs.reachableNodes(tempGraph, zNode);
                    filterNodes.addAll(reachableNodes);
                    // 删除所有出边节点
                    tempGraph.removeNode(zNode);
                    // Removing a node that is already gone just returns false, so overlapping
                    // reach sets need no extra check.
                    reachableNodes.forEach(tempGraph::removeNode);
                } else {
                    // 删除当前节点
                    tempGraph.removeNode(zNode);
                }
            }
        }
        // The kept nodes are expanded again over the untouched transposed sub-graph, then
        // transposed back and copied, so the caller gets a mutable graph with the original edge
        // direction.
        MutableGraph<GraphNode> filterGraph = getSubGraphForStarNode(filterNodes, subTransposeGraph);
        return Graphs.copyOf(Graphs.transpose(filterGraph));
    }

    public MutableGraph<GraphNode> initEmptyGraph() {
        // Self loops are disallowed, so putEdge(n, n) on this graph throws
        // IllegalArgumentException.
        return GraphBuilder.directed().allowsSelfLoops(false).build();
    }

    /**
     * 取子依赖图
     *
     * @param ruleIds 规则id列表
     * @param graph   原始有向图
     * @return 子图
     */
    public MutableGraph<GraphNode> getSubExecutionGraph(Collection<Long> ruleIds, MutableGraph<GraphNode> graph) {
        List<GraphNode> nodes = new ArrayList<>(ruleIds.size());
        for (Long ruleId : ruleIds) {
            // These nodes carry only the id, so they match graph nodes only if GraphNode equality
            // compares ids; an id that is not in the graph makes Graphs.reachableNodes throw
            // IllegalArgumentException.
            GraphNode obj = new GraphNode(ruleId);
            nodes.add(obj);
        }
        return getSubGraphForStarNode(nodes, graph);
    }

    /**
     * 获取从指定节点出发可达的全部节点构成的子图。这个子图中的规则包含原始出入边关系
     *
     * @param nodes 指定节点列表
     * @param graph 原始有向图
     * @return 子图
     */
    public MutableGraph<GraphNode> getSubGraphForStarNode(Collection<GraphNode> nodes, Graph<GraphNode> graph) {
        // Example: with edges A→B, B→C and D→B, starting from B gives {B, C}; the induced
        // sub-graph keeps edge B→C and drops D even though D points to B.
        Set<GraphNode> nodeSet = new HashSet<>(16);
        for (GraphNode node : nodes) {
            Set<GraphNode> reachableNodes = Graphs.reachableNodes(graph, node);
            nodeSet.addAll(reachableNodes);
        }
        // Guava's inducedSubgraph returns a new mutable graph holding every source edge whose two
        // ends are both in nodeSet.
        return Graphs.inducedSubgraph(graph, nodeSet);
    }


    public MutableGraph<GraphNode> getDagGraphByBizmodel(long bizmodelId) {
        // The cached rule list goes to the overload, which throws when it is empty.
        List<RuleDto> ruleDtos = RuleService.getInstance().listRuleFromCache2(bizmodelId);
        return getDagGraphByBizmodel(ruleDtos);
    }

    /**
     * 获取指定业务模板下的全部有向图
     *
     * @param ruleDtos 指定模板下已建立后继关系的规则列表
     * @return 有向图
     */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(List<RuleDto> ruleDtos) {
        //指定规则得到Graph
        if (CollectionUtils.isEmpty(ruleDtos)) {
            // An empty list has no first rule to take the model id from.
            throw new KDBizException(ResManager.loadKDString("规则列表不能为空。", "RuleGraphService_0", "epm-eb-business", new Object[0]));
        }
        // Edges come only from the stored successor strings; relations are not recomputed here.
        List<GraphNode> nodes = getAdjNodeList(ruleDtos);
        //校验Dag图是否正确
        Long modelId = ruleDtos.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        QFilter qFilter = new QFilter("modelid", "=", modelId);
        // A missing config row counts as cycles not allowed, and the flag is handed to
        // buildDagGraph.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
        boolean batchswitch = false;
        if (dynamicObject != null) {
            batchswitch = dynamicObject.getBoolean("cyclicswitch");
        }
        return buildDagGraph(nodes, ruleDtos, modelCache, batchswitch);
    }

    /**
     * 多线程生成规则之间的后继、预留后继关系
     *
     * @param ruleDtos  业务模型下的全部启用规则
     * @param currRules 执行的指定后继规则
     * @return 规则节点列表
     */
    public List<GraphNode> buildAdjNodeList(List<RuleDto> ruleDtos, Set<Long> currRules, IModelCacheHelper modelCache, AccountRelationTester accountRelationTester) {
        //使用Set 避免 自依赖 在skipSelf 是true的情况 出现两条记录的问题
        ConcurrentHashSet<GraphNode> nodes = new ConcurrentHashSet<>();
        //里面存放的是关系校验出现的错误信息
        ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet<>(16);
        // Used later to keep only enabled ids when restoring stored successors.
        Set<Long> enableSet = ruleDtos.stream().map(RuleDto::getId).collect(Collectors.toSet());
        // One count per rule; each task counts down in finally, so await returns even when a task
        // throws.
        CountDownLatch latch = new CountDownLatch(ruleDtos.size());
        // The caller's trace id is copied into each pool thread's request context so that worker
        // logs share it.
        String traceId = RequestContext.getOrCreate().getTraceId();
        for (RuleDto preNode : ruleDtos) {
            EpmThreadPools.CommPools.execute((Runnable) () -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                GraphNode preGraphNode = new GraphNode(preNode.getId(), preNode.getNumber(), preNode.getName());
                try {
                    // Every rule is compared with every rule, itself included, so the work grows
                    // with the square of the rule count.
                    for (RuleDto nextNode : ruleDtos) {
                        //部分后继判断 标志生效 且当前前驱规则非指定后继规则时 非指定关联对禁止建立关联关系
                        if (accountRelationTester.isInit() &&
                                !accountRelationTester.testRelation(preNode.getId(), nextNode.getId())) {
                            // A pair the tester rejects gets neither kind of link.
                            continue;
                        }
                        //MAX_VALUE：跳过；0：后继关系；其它：预留后继关系
                        int isSuccessor = RuleRelationService.getInstance().isRuleSuccessor(preNode, nextNode, modelCache);
                        if (isSuccessor == Integer.MAX_VALUE) {
                            continue;
                        }
                        if (isSuccessor == 0) {
                            // A self link with skipSelf set is dropped without an edge; otherwise
                            // the exception is caught below and reported through errorMsg.
                            if (!preNode.getId().equals(nextNode.getId())) {
                                preGraphNode.addSuccessor(nextNode.getId());
                            } else {
                                if (!preNode.isSkipSelf()) {
                                    throw new KDBizException(ResManager.loadResFormat("规则：%1 存在循环依赖", "RuleGraphService_4", "epm-eb-business", new Object[]{preNode.getNumber()}));
                                }
                            }
                        } else {
                            // Any other value marks the pair as an offset successor, self pairs
                            // included; those self entries are skipped again when offset
                            // successors are promoted.
                            preGraphNode.addOffsetSuccessor(nextNode.getId());
                        }

                    }
                    //开启部分后继判断后需要在全关系图中添加当前规则的原始后继关系
                    if (accountRelationTester.isInit() && !accountRelationTester.testCurrent(preGraphNode.getNodeId())
                            && StringUtils.isNotBlank(preNode.getSuccessors())) {
                        //保留当前规则在未开启部分关联判断前的原后继规则
                        String[] split = StringUtils.split(preNode.getSuccessors(), ",");
                        // Ids not among the enabled rules are dropped; a non-numeric entry makes
                        // parseLong throw, and that message lands in errorMsg.
                        for (String s : split) {
                            long successorId = Long.parseLong(s);
                            //由于只针对启用规则建立关系，所以只添加启用规则的原后继关联关系
                            if (enableSet.contains(successorId)) {
                                preGraphNode.addSuccessor(successorId);
                            }
                        }
                    }
                    // The node is added only when all its comparisons succeeded; a failed rule
                    // leaves no node, and the method then throws below.
                    nodes.add(preGraphNode);
                } catch (Exception e) {
                    log.error("业务规则处理后继出错", e);
                    errorMsg.add(e.getMessage());
                } finally {
                    latch.countDown();
                }

            });
        }

        try {
            // Blocks until the task of every rule has finished.
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            // An interrupt while waiting becomes a business exception and no nodes are returned.
            throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。",
                    "RuleGraphService_41", "epm-eb-business", new Object[]{}));
        }

        if (!errorMsg.isEmpty()) {
            // All distinct worker messages are joined into one exception, e.g. messages m1 and m2
            // give "m1!m2!" in set order.
            StringBuffer msgString = new StringBuffer();

            for (String msg : errorMsg) {
                msgString.append(msg).append("!");
            }
            throw new KDBizException(
                    ResManager.loadResFormat(msgString.toString(), "RuleGraphService_42", "epm-eb-business", new Object[]{})
            );
        }



        //将可转换的预留后继转为后继
        resetOffsetSuccessor2Successor(nodes, ruleDtos, modelCache);

        // Returned in the set's iteration order, not the input order;
        // resetOffsetSuccessor2Successor has already changed the nodes in place.
        return new ArrayList<>(nodes);
    }

    /**
     * 从各规则的后继中删除指定规则
     *
     * @param ruleDtos 规则列表
     * @param currRules 指定规则
     */
    private void delPredecessor(List<RuleDto> ruleDtos, Set<Long> currRules) {
        // Rewrites the successor strings of the given objects in place; for currRules {7}, "3,7,9"
        // becomes "3,9", possibly reordered and with duplicates merged because a Set is joined. A
        // null string stays null.
        for (Long currRule : currRules) {
            ruleDtos.forEach(r -> {
                String[] split = StringUtils.split(r.getSuccessors(), ",");
                if (split != null) {
                    Set<String> exculde = Arrays.stream(split).filter(e -> !e.equals(currRule + "")).collect(Collectors.toSet());
                    r.setSuccessors(String.join(",", exculde));
                }
            });
        }

    }

    /**
     * 根据当前执行规则的科目构建部分后继判定的关联测试器
     *
     * @param ruleList   全量范围规则
     * @param currRules  当前执行规则
     * @return 关联测试器
     */
    private AccountRelationTester filterRelationRule(List<RuleDto> ruleList, Set<Long> currRules) {
        // 获取前后级关联配置参数
        Map paramMap = ControlParamsSettingUtil.getParamMap(ruleList.get(0).getModelId(), ParamTreeTypeEnum.BGMD_RULE.getCode());
        // The switch is read for the model of the first rule, so ruleList must not be empty; a
        // missing map or key leaves it off.
        boolean partSwitch = false;
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("partswitch"))) {
            partSwitch = (Boolean) paramMap.get("partswitch");
        }
        //未开启功能下不做处理
        if (!partSwitch) {
            // With the switch off, or with null or empty current rules, the tester is built with
            // false.
            return new AccountRelationTester(false);
        }

        // 指定规则部分后继判定逻辑
        if (CollectionUtils.isNotEmpty(currRules)) {
            AccountRelationTester accountRelationTester = new AccountRelationTester(true);
            //删除以当前规则为后继的关系，以避免当前规则非指定后继的原后继也不断裂的问题
            delPredecessor(ruleList, currRules);
            accountRelationTester.setCurrentRule(new HashSet<>(currRules));
            List<RuleDto> currRuleList = ruleList.stream().filter(e -> currRules.contains(e.getId())).collect(Collectors.toList());
            for (RuleDto currRule : currRuleList) {
                //待测试的规则为前置 其左边科目往后继关系寻找(若存在后继规则中，右边规则中无科目后继，则自动采用左边科目)
                Set<String> needTestLeftAccountMemberSet = currRule.getLeftMembers().get(SysDimensionEnum.Account.getNumber());
                Map<String, Map<String, Set<String>>> currRightRefMembers = currRule.getRightMembers();
                //和自身中有关联的成员列表(若右边无科目，默认与左边科目相同)
                Set<String> needTestRightAccountMemberSet = currRightRefMembers.values().stream()
                        .flatMap(e -> {
                            Set<String> members = e.get(SysDimensionEnum.Account.getNumber());
                            return Optional.ofNullable(members).orElse(needTestLeftAccountMemberSet).stream();
                        }).collect(Collectors.toSet());
                for (RuleDto rule : ruleList) {
                    //待校验规则为后继 其左边科目和前项有关联关系
                    Set<String> verifiedLeftAccountMemberSet = rule.getLeftMembers().get(SysDimensionEnum.Account.getNumber());
                    // Example: with the current rule's right set {A1, A2}, a rule whose left
                    // accounts are {A2} is passed to addPrecursor.
                    if (!Sets.intersection(needTestRightAccountMemberSet, verifiedLeftAccountMemberSet).isEmpty()) {
                        accountRelationTester.addPrecursor(rule.getId());
                    }
                    //校验规则为前置 其右边科目往后继关系寻找(若右边规则中无科目，则自动采用左边科目)
                    Set<String> rightMemberSet = rule.getRightMembers().values().stream()
                            .flatMap(e -> {
                                Set<String> members = e.get(SysDimensionEnum.Account.getNumber());
                                return Optional.ofNullable(members).orElse(verifiedLeftAccountMemberSet).stream();
                            }).collect(Collectors.toSet());
                    // A rule whose right accounts, with the same fallback to its own left
                    // accounts, share a member with the current rule's left accounts is passed to
                    // addSuccessor; one rule can end up in both sets.
                    if (!Sets.intersection(rightMemberSet, needTestLeftAccountMemberSet).isEmpty()) {
                        accountRelationTester.addSuccessor(rule.getId());
                    }
                }
            }
            return accountRelationTester;
        }
        return new AccountRelationTester(false);
    }

    /**
     * 将预留后继在不形成循环时还原为后继关系
     *
     * @param nodes     全部规则图节点
     * @param ruleDtos  全部规则，用于构建全部图
     * @param modelCache 模型缓存
     */
    private void resetOffsetSuccessor2Successor(Set<GraphNode> nodes,
                                                List<RuleDto> ruleDtos,
                                                IModelCacheHelper modelCache) {
        Map<Long, RuleDto> ruleDtoMap = ruleDtos.stream().collect(Collectors.toMap(RuleDto::getId, ruleDto -> ruleDto));
        //构造有向全关系图

        MutableGraph<GraphNode> graph = buildDagGraph(nodes, ruleDtos, modelCache, true);
        //判断是否允许循环
        QFilter qFilter = new QFilter("modelid", "=", modelCache.getModelobj().getId());
        // Read on each call; a missing row means cycles are not allowed.
        DynamicObject obj = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
        boolean allowCycle = false;
        if (obj != null) {
            //获取当前规则库循环开关状态
            allowCycle = obj.getBoolean("cyclicswitch");
        }
        //若禁止循环 则需要校验图中是否存在循环 如果存在 则抛出异常 不允许
        if (!allowCycle) {
            MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);
            // The check runs on a copy, before any offset successor is promoted, so only cycles
            // among firm successors are rejected here.
            validCycle(originExeGraph);
        }


        // Promotion is greedy and follows set order: each promoted edge goes into graph at once,
        // so it can keep a later offset successor from being promoted.
        for (GraphNode currNode : nodes) {
            //获取当前规则的预留后继
            Set<Long> offsetSuccessors = currNode.getOffsetSuccessors();
            if (CollectionUtils.isEmpty(offsetSuccessors)){
                //不存在预留后继 继续下一轮循环
                continue;
            }
            //预留后继
            Iterator<Long> ite = offsetSuccessors.iterator();
            while (ite.hasNext()) {
                Long offsetSuccessor = ite.next();
                if (offsetSuccessor.equals(currNode.getNodeId())) {
                    // 自依赖预留 暂时跳过
                    continue;
                }
                GraphNode offNode = new GraphNode(offsetSuccessor);

                //预留后继无法到达当前规则时，可将其转为正常后继而不形成循环
                Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, offNode);
                if (!reachNodes.contains(currNode)) {
                    //将该预留后继挂到后继上去
                    currNode.getSuccessors().add(offsetSuccessor);
                    //添加重跑顺序
                    if (!currNode.equals(offNode)) {
                        graph.putEdge(currNode, offNode);
                    }
                    //移除对应预留后继关系
                    ite.remove();
                }
                // 可达时依旧保留为预留后继
            }
        }

    }



    /**
     * 获取业务模板下所有规则构成的邻接表
     *
     * @param ruleDtos 业务模板下已建立前后继关系的规则列表
     * @return 规则节点列表
     */
    private List<GraphNode> getAdjNodeList(List<RuleDto> ruleDtos) {
        List<GraphNode> nodes = new ArrayList<>(10);
        for (RuleDto currRule : ruleDtos) {
            GraphNode node = new GraphNode(currRule.getId(), currRule.getNumber(), currRule.getName());
            String successors = currRule.getSuccessors();
            if (StringUtils.isNotBlank(successors)) {
                // Only successors are loaded from storage, not offset successors; a non-numeric
                // entry makes parseLong throw.
                for (String successorId : StringUtils.split(successors, ",")) {
                    node.addSuccessor(Long.parseLong(successorId));
                }
            }
            nodes.add(node);
        }
        return nodes;
    }


    /**
     * 指定规则或者模型构造有向图
     *
     * @param nodes     规则列表
     * @param enableRules 该业务模型下启用规则列表
     * @return 有向图
     */
    public MutableGraph<GraphNode> buildDagGraph(Collection<GraphNode> nodes, List<RuleDto> enableRules, IModelCacheHelper modelCache, Boolean allowCycle) {
        // Empty input gives an empty graph.
        MutableGraph<GraphNode> graph = initEmptyGraph();
        if (CollectionUtils.isEmpty(nodes)) {
            return graph;
        }
        // The merge function throws, so two nodes with the same id abort with a business exception
        // instead of one silently replacing the other.
        Map<Long, GraphNode> ruleMap = nodes.stream().collect(Collectors.toMap(GraphNode::getNodeId, e -> e, (v1, v2) -> {
            throw new KDBizException(ResManager.loadKDString("nodes节点列表里面有重复节点",
                    "RuleGraphService_1", "epm-eb-business", new Object[]{}));
        }));
        for (GraphNode node : nodes) {
            // Nodes are added even when they have no edges, so isolated rules stay in the graph.
            if (!graph.nodes().contains(node)) {
                graph.addNode(node);
            }
            for (Long successorRuleId : node.getSuccessors()) {
                GraphNode successor = ruleMap.get(successorRuleId);
                // A successor id with no node, such as one outside the given nodes, is logged and
                // skipped instead of failing.
                if (successor == null) {
                    log.warn("规则后继节点不存异常。节点id:{}", successorRuleId);
                    continue;
                }
                // Checked before putEdge because the graph disallows self loops; this yields a
                // business message naming the rule instead of Guava's IllegalArgumentException.
                if (node.getNodeId().equals(successor.getNodeId())) {
                    throw new KDBizException(ResManager.loadResFormat("规则：%s存在自循环",
                            "RuleGraphService_2", "epm-eb-business", new Object[]{successor.getNodeNumber()}));
                }
                graph.putEdge(node, successor);
            }
        }
        // Graphs.copyOf returns a new mutable graph with the same nodes and edges.
        MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);
        log.info("graph创建成功:" + originExeGraph);

        return originExeGraph;
    }

    /**
     * 判断原始规则依赖有向图是否有环
     *
     * @param ruleIds 规则id列表
     * @return 是否有环
     */
    public boolean hasCycle(Collection<Long> ruleIds) {
        // Null or empty input counts as no cycle.
        if (CollectionUtils.isEmpty(ruleIds)) {
            return false;
        }
        // The business model is taken from the first id, so all ids are expected to share it.
        long bizmodelId = RuleRelationService.getInstance().getBusinessmodelId(ruleIds.iterator().next());
        List<RuleDto> allRules = RuleService.getInstance().listRule(bizmodelId, null, null);
        List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
        // The result of listRule for false and ruleIds is appended, and ruleSet below keeps
        // exactly the combined rules from the rebuilt list.
        List<RuleDto> unEnableRules = RuleService.getInstance().listRule(bizmodelId, false, ruleIds);
        enableRules.addAll(unEnableRules);
        //构造规则关系所需左右端成员
        Long modelId = enableRules.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<Long> ruleSet = enableRules.stream().map(RuleDto::getId).collect(Collectors.toSet());
        List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules, modelCache);
        // With null current rules, the tester is built with false.
        AccountRelationTester accountRelationTester = filterRelationRule(copyRules, null);
        List<RuleDto> ruleDtos = copyRules.stream()
                .filter(ruleDto -> ruleSet.contains(ruleDto.getId()))
                .collect(Collectors.toList());
        List<GraphNode> nodes = RuleGraphService.getInstance().buildAdjNodeList(ruleDtos, null, modelCache, accountRelationTester);
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        DynamicObject obj = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
        boolean batchswitch = false;
        if (obj != null) {
            batchswitch = obj.getBoolean("cyclicswitch");
        }
        // Only exceptions from buildDagGraph (duplicate ids, a rule as its own successor) become
        // true; buildAdjNodeList runs outside the try, so its exceptions, including a cycle
        // rejected in resetOffsetSuccessor2Successor, reach the caller.
        try {
            buildDagGraph(nodes, enableRules, modelCache,batchswitch);
        } catch (Exception e) {
            log.warn(e);
            return true;
        }
        return false;
    }

    /**
     * 判断有向图中是否存在循环依赖，存在则抛出异常
     *
     * @param graph 原始有向图
     */
    public void validCycle(MutableGraph<GraphNode> graph) {
        // Guava's reachableNodes includes the start node, hence the skip below; two distinct nodes
        // that reach each other prove a cycle. The cost grows with nodes times reach-set size.
        for (GraphNode node : graph.nodes()) {
            Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, node);

            for (GraphNode reachNode : reachNodes) {
                // 跳过节点自身
                if (reachNode.equals(node)) {
                    continue;
                }
                Set<GraphNode> subReachNodes = Graphs.reachableNodes(graph, reachNode);
                // The first cycle found aborts the whole check.
                if (subReachNodes.contains(node)) {
                    List<GraphNode> pathList = new ArrayList<>(10);
                    // Example: edges A→B, B→C, C→A give the path A, B, C, A, shown by rule numbers
                    // as "A->B->C->A".
                    getCyclePath(graph, node, node, pathList);
                    String pathStr = pathList.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining("->"));
                    throw new KDBizException(ResManager.loadResFormat("规则：%1 存在循环依赖",
                            "RuleGraphService_4", "epm-eb-business", new Object[]{pathStr}));
                }
            }
        }
    }

    /**
     * 获取出现循环依赖的路径
     */
    public void getCyclePath(MutableGraph<GraphNode> graph,
                             GraphNode originNode,
                             GraphNode nextStartNode,
                             List<GraphNode> pathList) {
        // Depth-first walk from nextStartNode back to originNode; the current start is always
        // appended first.
        pathList.add(nextStartNode);
        Set<GraphNode> successors = graph.successors(nextStartNode);
        // A direct edge back closes the cycle, with originNode appended as the last entry.
        if (successors.contains(originNode)) {
            pathList.add(originNode);
            return;
        }
        for (GraphNode successor : successors) {
            Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, successor);
            // Only the first successor that leads back to originNode and is not yet on the path is
            // followed; the break stops other branches, so pathList holds a single path.
            if (reachNodes.contains(originNode) && !pathList.contains(successor)) {
                getCyclePath(graph, originNode, successor, pathList);
                break;
            }
        }
    }
}
