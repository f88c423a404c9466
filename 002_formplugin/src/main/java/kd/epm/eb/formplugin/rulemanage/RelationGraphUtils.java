package kd.epm.eb.formplugin.rulemanage;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.base.JsonUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Graph helpers for the relation graph: builds guava graphs from the front-end graph data, walks
 * upstream/downstream nodes, cuts sub data sets, keeps the default root node and opens the graph form.
 */
public class RelationGraphUtils {

    /** Id of the synthetic root node that ties several source nodes into one tree for the front end. */
    public static final String DEFAULT_ROOT_NODE_ID_STRING = "DEFAULT_ROOT_NODE_ID_STRING";

    /** Form of the relation graph (its plugin is RelationGraphPlugin). */
    public static final String FORM_ID = "eb_relationgraph";

    /** Directed graph of all nodes and links of the data. */
    public static MutableGraph<String> getGraph(RelationGraphDataPojo relationGraphDataPojo) {
        // The graph does not allow self-loops, and guava's putEdge throws IllegalArgumentException
        // on one, so such links are skipped below.
        MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        if (relationGraphDataPojo == null) {
            return graph;
        }
        if (relationGraphDataPojo.getRelationGraphNodePojoList() != null) {
            for (RelationGraphNodePojo nodePojo : relationGraphDataPojo.getRelationGraphNodePojoList()) {
                // Nodes without an id are skipped.
                if (nodePojo != null && nodePojo.getIdString() != null) {
                    graph.addNode(nodePojo.getIdString());
                }
            }
        }
        if (relationGraphDataPojo.getRelationGraphLinkPojoList() != null) {
            for (RelationGraphLinkPojo linkPojo : relationGraphDataPojo.getRelationGraphLinkPojoList()) {
                if (linkPojo == null || linkPojo.getFromString() == null || linkPojo.getToString() == null
                        || linkPojo.getFromString().equals(linkPojo.getToString())) {
                    continue;
                }
                // putEdge adds endpoints that are not in the graph yet, so a link to an unlisted
                // id still puts that id in the graph.
                graph.putEdge(linkPojo.getFromString(), linkPojo.getToString());
            }
        }
        return graph;
    }

    /** The graph of the data without the default root node (and its links). */
    public static MutableGraph<String> getWithoutDefaultRootGraph(RelationGraphDataPojo relationGraphDataPojo) {
        MutableGraph<String> graph = getGraph(relationGraphDataPojo);
        // Does nothing when the node is absent; otherwise its links go with it.
        graph.removeNode(DEFAULT_ROOT_NODE_ID_STRING);
        return graph;
    }

    /** Every node upstream of the node (transitively), the node itself excluded. */
    public static Set<String> getPreviousGraphNodeIdStringSet(MutableGraph<String> graph, String nodeIdString) {
        // An unknown node gives an empty set; guava's reachableNodes would throw
        // IllegalArgumentException for it.
        if (graph == null || nodeIdString == null || !graph.nodes().contains(nodeIdString)) {
            return new LinkedHashSet<>();
        }
        // The transposed view reverses every link, so what it reaches is upstream. reachableNodes
        // includes the start node, hence the removal.
        Set<String> set = new LinkedHashSet<>(Graphs.reachableNodes(Graphs.transpose(graph), nodeIdString));
        set.remove(nodeIdString);
        return set;
    }

    /** Every node downstream of the node (transitively), the node itself excluded. */
    public static Set<String> getLaterGraphNodeIdStringSet(MutableGraph<String> graph, String nodeIdString) {
        if (graph == null || nodeIdString == null || !graph.nodes().contains(nodeIdString)) {
            return new LinkedHashSet<>();
        }
        Set<String> set = new LinkedHashSet<>(Graphs.reachableNodes(graph, nodeIdString));
        set.remove(nodeIdString);
        return set;
    }

    /** Removes the node and every link touching it from the data, in place. */
    public static void removeNodeIdString(RelationGraphDataPojo relationGraphDataPojo, String nodeIdString) {
        if (relationGraphDataPojo == null || nodeIdString == null) {
            return;
        }
        if (relationGraphDataPojo.getRelationGraphNodePojoList() != null) {
            // Removes every node with that id and mutates the caller's lists; null items stay.
            relationGraphDataPojo.getRelationGraphNodePojoList().removeIf(item -> item != null && nodeIdString.equals(item.getIdString()));
        }
        if (relationGraphDataPojo.getRelationGraphLinkPojoList() != null) {
            relationGraphDataPojo.getRelationGraphLinkPojoList().removeIf(item -> item != null
                    && (nodeIdString.equals(item.getFromString()) || nodeIdString.equals(item.getToString())));
        }
    }

    /** A new data set holding the given nodes of the full data and the links among them. */
    public static RelationGraphDataPojo getRelationGraphDataPojo(RelationGraphDataPojo fullRelationGraphDataPojo, Collection<String> nodeIdStringCollection) {
        RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();
        List<RelationGraphNodePojo> nodePojoList = new ArrayList<>();
        List<RelationGraphLinkPojo> linkPojoList = new ArrayList<>();
        // A null collection gives an empty data set. Node order follows the full data, and the
        // items are the same objects, not copies.
        Set<String> nodeIdStringSet = nodeIdStringCollection == null ? new HashSet<>() : new HashSet<>(nodeIdStringCollection);
        if (fullRelationGraphDataPojo != null) {
            if (fullRelationGraphDataPojo.getRelationGraphNodePojoList() != null) {
                for (RelationGraphNodePojo nodePojo : fullRelationGraphDataPojo.getRelationGraphNodePojoList()) {
                    if (nodePojo != null && nodeIdStringSet.contains(nodePojo.getIdString())) {
                        nodePojoList.add(nodePojo);
                    }
                }
            }
            if (fullRelationGraphDataPojo.getRelationGraphLinkPojoList() != null) {
                for (RelationGraphLinkPojo linkPojo : fullRelationGraphDataPojo.getRelationGraphLinkPojoList()) {
                    // A link is kept only when both its ends are chosen. For example, choosing {A,
                    // B} keeps A→B but drops B→C.
                    if (linkPojo != null && nodeIdStringSet.contains(linkPojo.getFromString()) && nodeIdStringSet.contains(linkPojo.getToString())) {
                        linkPojoList.add(linkPojo);
                    }
                }
            }
        }
        relationGraphDataPojo.setRelationGraphNodePojoList(nodePojoList);
        relationGraphDataPojo.setRelationGraphLinkPojoList(linkPojoList);
        return relationGraphDataPojo;
    }

    /** Reads the graph an execution logged on its rule instance (the graph data as JSON). */
    public static RelationGraphDataPojo getRelationGraphDataPojoByGraphLogString(String graphLogString) {
        // A blank log, or one that reads as null, gives an empty data set. Both lists are always
        // non-null, so callers can add to them directly.
        RelationGraphDataPojo relationGraphDataPojo = StringUtils.isBlank(graphLogString) ? null
                : JsonUtils.readValue(graphLogString, RelationGraphDataPojo.class);
        if (relationGraphDataPojo == null) {
            relationGraphDataPojo = new RelationGraphDataPojo();
        }
        if (relationGraphDataPojo.getRelationGraphNodePojoList() == null) {
            relationGraphDataPojo.setRelationGraphNodePojoList(new ArrayList<>());
        }
        if (relationGraphDataPojo.getRelationGraphLinkPojoList() == null) {
            relationGraphDataPojo.setRelationGraphLinkPojoList(new ArrayList<>());
        }
        return relationGraphDataPojo;
    }

    /**
     * Makes the shown data drawable as one tree: drops dangling links and an old default root,
     * and when the graph has several source nodes, links them all under a default root node. A
     * focus node that is no longer shown moves to the first source node.
     */
    public static void checkAndReorganize(RelationGraphModelPojo relationGraphModelPojo) {
        if (relationGraphModelPojo == null) {
            return;
        }
        RelationGraphDataPojo dataPojo = relationGraphModelPojo.getRelationGraphDataPojo();
        if (dataPojo == null) {
            dataPojo = new RelationGraphDataPojo();
            relationGraphModelPojo.setRelationGraphDataPojo(dataPojo);
        }
        // Works on copies and sets them back, so the caller's old lists are replaced rather than
        // changed.
        List<RelationGraphNodePojo> nodePojoList = dataPojo.getRelationGraphNodePojoList() == null ? new ArrayList<>()
                : new ArrayList<>(dataPojo.getRelationGraphNodePojoList());
        // An earlier default root is dropped first, so it never counts as a source and repeated
        // calls do not stack roots.
        nodePojoList.removeIf(item -> item == null || item.getIdString() == null || DEFAULT_ROOT_NODE_ID_STRING.equals(item.getIdString()));
        Set<String> nodeIdStringSet = nodePojoList.stream().map(RelationGraphNodePojo::getIdString).collect(Collectors.toCollection(LinkedHashSet::new));
        List<RelationGraphLinkPojo> linkPojoList = dataPojo.getRelationGraphLinkPojoList() == null ? new ArrayList<>()
                : new ArrayList<>(dataPojo.getRelationGraphLinkPojoList());
        // Drops links to removed or unknown nodes, including the old root's links.
        linkPojoList.removeIf(item -> item == null || !nodeIdStringSet.contains(item.getFromString()) || !nodeIdStringSet.contains(item.getToString()));
        dataPojo.setRelationGraphNodePojoList(nodePojoList);
        dataPojo.setRelationGraphLinkPojoList(linkPojoList);

        // Built after cleaning, so in-degrees count only the links that are kept.
        MutableGraph<String> graph = getGraph(dataPojo);
        // Sources keep the node order. A graph made only of cycles has no source and gets no root.
        List<String> sourceList = nodeIdStringSet.stream().filter(id -> graph.inDegree(id) == 0).collect(Collectors.toList());
        // A single source already roots the tree. For nodes A, B, C with the link A→C, the sources
        // are A and B, and the root gets root→A and root→B.
        if (sourceList.size() > 1) {
            RelationGraphNodePojo rootNodePojo = new RelationGraphNodePojo();
            rootNodePojo.setIdString(DEFAULT_ROOT_NODE_ID_STRING);
            rootNodePojo.setTextString("");
            // The root goes first in the list.
            nodePojoList.add(0, rootNodePojo);
            for (String sourceString : sourceList) {
                RelationGraphLinkPojo linkPojo = new RelationGraphLinkPojo();
                linkPojo.setFromString(DEFAULT_ROOT_NODE_ID_STRING);
                linkPojo.setToString(sourceString);
                linkPojoList.add(linkPojo);
            }
        }
        String focusNodeIdString = relationGraphModelPojo.getFocusNodeIdString();
        // The kept id set excludes the default root, so a focus on the old root also moves. With
        // no source at all, the focus stays as it is.
        if (focusNodeIdString != null && !nodeIdStringSet.contains(focusNodeIdString) && !sourceList.isEmpty()) {
            relationGraphModelPojo.setFocusNodeIdString(sourceList.get(0));
        }
    }

    /** Opens the relation graph form showing the model (passed as a custom parameter). */
    public static void openRelationGraph(IFormView formView, RelationGraphModelPojo relationGraphModelPojo) {
        if (formView == null || relationGraphModelPojo == null) {
            return;
        }
        checkAndReorganize(relationGraphModelPojo);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ID);
        // The parent page id ties the modal form to the calling view.
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // RelationGraphPlugin reads the model back under this same key.
        formShowParameter.setCustomParam(RelationGraphModelPojo.class.getName(), JsonUtils.getWithoutNullJsonString(relationGraphModelPojo));
        // With a blank title the form keeps its own caption.
        if (StringUtils.isNotBlank(relationGraphModelPojo.getGraphTitleString())) {
            formShowParameter.setCaption(relationGraphModelPojo.getGraphTitleString());
        }
        formView.showForm(formShowParameter);
    }

    /** Rough width in pixels of the text at the graph's 12px font: full-width characters 12px, others 7px. */
    public static Integer getCssLength(String string) {
        if (string == null) {
            return 0;
        }
        int lengthInt = 0;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            // For example, "ab中" gives 7 + 7 + 12 = 26. Each half of a surrogate pair is above
            // 0xFF, so such a character counts 24.
            lengthInt += (c > 0xFF) ? 12 : 7;
        }
        return lengthInt;
    }

    /**
     * Whether the cell lies in the scope: every dimension the scope names must share a member with
     * the cell's members of that dimension, a scope member also covering its descendants. A
     * dimension the cell lacks, or a scope dimension without members, does not restrict.
     */
    public static boolean insideScopeBoolean(IModelCacheHelper modelCacheHelper, Map<String, Long> viewMap,
                                             Map<String, Set<String>> scopeDimensionAndMemberSetNumberMap,
                                             Map<String, Set<String>> dimensionAndMemberSetNumberMap) {
        // No scope means everything is inside.
        if (scopeDimensionAndMemberSetNumberMap == null || scopeDimensionAndMemberSetNumberMap.isEmpty()) {
            return true;
        }
        if (dimensionAndMemberSetNumberMap == null) {
            // A scope is given but the cell has no members, so the cell is outside.
            return false;
        }
        for (Map.Entry<String, Set<String>> entry : scopeDimensionAndMemberSetNumberMap.entrySet()) {
            Set<String> scopeSet = entry.getValue();
            Set<String> cellSet = dimensionAndMemberSetNumberMap.get(entry.getKey());
            if (CollectionUtils.isEmpty(scopeSet) || cellSet == null) {
                continue;
            }
            // The scope numbers themselves always match, even without the model cache.
            Set<String> coveredSet = new HashSet<>(scopeSet);
            if (modelCacheHelper != null) {
                // With a view id for the dimension, the member is looked up in that view.
                Long viewId = viewMap == null ? null : viewMap.get(entry.getKey());
                for (String scopeNumber : scopeSet) {
                    Member member = viewId == null ? modelCacheHelper.getMember(entry.getKey(), scopeNumber)
                            : modelCacheHelper.getMember(entry.getKey(), viewId, scopeNumber);
                    if (member != null && member.getAllMembers() != null) {
                        member.getAllMembers().forEach(item -> coveredSet.add(item.getNumber()));
                    }
                }
            }
            // Each scope dimension needs at least one cell member covered. For example, with scope
            // Entity=[E1], where E1's members include E11, a cell with Entity=[E11] is inside.
            if (cellSet.stream().noneMatch(coveredSet::contains)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The graph as a tree under the default root: a node sits one level below its deepest
     * predecessor (so a node comes after all it depends on), source nodes under the root.
     */
    public static RelationGraphNodePojoTree getRelationGraphNodePojoTree(MutableGraph<String> graph) {
        // A graph that still holds the default root node would show it again as a child of this
        // root; getWithoutDefaultRootGraph drops it.
        RelationGraphNodePojoTree root = new RelationGraphNodePojoTree();
        root.setCurrentString(DEFAULT_ROOT_NODE_ID_STRING);
        root.setDeepInteger(0);
        root.setOrderInteger(0);
        if (graph == null) {
            return root;
        }
        // Longest-path depth by a topological walk (Kahn); nodes left on a cycle get the depth reached.
        Map<String, Integer> deepMap = new HashMap<>();
        Map<String, String> parentMap = new HashMap<>();
        Map<String, Integer> inDegreeMap = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        for (String node : graph.nodes()) {
            inDegreeMap.put(node, graph.inDegree(node));
            if (graph.inDegree(node) == 0) {
                queue.add(node);
                // Sources start at depth 1, one below the root's 0.
                deepMap.put(node, 1);
            }
        }
        List<String> orderList = new ArrayList<>();
        while (!queue.isEmpty()) {
            String node = queue.poll();
            orderList.add(node);
            for (String next : graph.successors(node)) {
                // This is never null: a node is queued only after its depth is set.
                int deep = deepMap.get(node) + 1;
                // Only a strictly deeper path moves the node. Among equally deep predecessors, the
                // first processed stays its parent. For A→B, A→C and B→C, C ends at depth 3 under
                // B.
                if (deep > deepMap.getOrDefault(next, 0)) {
                    deepMap.put(next, deep);
                    parentMap.put(next, node);
                }
                // A node is queued only once all its predecessors are done, so its depth is final
                // when it is processed.
                if (inDegreeMap.merge(next, -1, Integer::sum) == 0) {
                    queue.add(next);
                }
            }
        }
        for (String node : graph.nodes()) {
            // Nodes on or behind a cycle never reach in-degree 0. They are appended with the depth
            // already reached, or 1.
            if (!orderList.contains(node)) {
                orderList.add(node);
                deepMap.putIfAbsent(node, 1);
            }
        }
        // All tree items are created before any is attached, so a parent always exists when its
        // child is added.
        Map<String, RelationGraphNodePojoTree> treeMap = new HashMap<>();
        for (String node : orderList) {
            RelationGraphNodePojoTree tree = new RelationGraphNodePojoTree();
            tree.setCurrentString(node);
            tree.setDeepInteger(deepMap.get(node));
            treeMap.put(node, tree);
        }
        for (String node : orderList) {
            // Nodes without a parent, meaning sources and unreached cycle nodes, hang under the
            // root.
            RelationGraphNodePojoTree parent = parentMap.containsKey(node) ? treeMap.get(parentMap.get(node)) : root;
            RelationGraphNodePojoTree tree = treeMap.get(node);
            // The order is the index among siblings, in processing order.
            tree.setOrderInteger(parent.getChildrenList().size());
            parent.getChildrenList().add(tree);
        }
        return root;
    }

    /** Every item of the tree, the root included, depth first. */
    public static List<RelationGraphNodePojoTree> getItemRelationGraphNodePojoTreeList(RelationGraphNodePojoTree relationGraphNodePojoTree) {
        List<RelationGraphNodePojoTree> list = new ArrayList<>();
        if (relationGraphNodePojoTree == null) {
            return list;
        }
        Deque<RelationGraphNodePojoTree> stack = new ArrayDeque<>();
        stack.push(relationGraphNodePojoTree);
        while (!stack.isEmpty()) {
            RelationGraphNodePojoTree tree = stack.pop();
            list.add(tree);
            List<RelationGraphNodePojoTree> childrenList = tree.getChildrenList();
            if (childrenList != null) {
                // Children are pushed in reverse so they pop in list order, giving pre-order:
                // root[A[C], B] yields root, A, C, B.
                for (int i = childrenList.size() - 1; i >= 0; i--) {
                    stack.push(childrenList.get(i));
                }
            }
        }
        return list;
    }
}
