/*
 * Builds the member tree for a dimension selector from query rows and, when variables are enabled,
 * a second branch of period variables. The tree starts in getRoot: buildRootTree queries variable
 * rows and member rows and turns each row map into a TreeNode in transNode. It then links nodes by
 * parent id, removes nodes that fail the permission check, and wraps several top-level nodes under
 * a hidden root. With step loading on, the first query stops at stopLevel, and getChildrenNode
 * fetches one level below a node when it is expanded. transNode records pre-selected members in
 * getSelected(), and afterBuilderTree checks them in the TreeView.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class DynamicTreeBuilder extends BaseTreeBuilder {

    /**
     * Key set on the row maps built by queryVariableData (variable rows and the synthetic grouping
     * rows). hasClearNodeData keeps a node's data only when its map holds this key.
     */
    protected static final String DATA_TYPE = "dt";
    protected static final String DATA_TYPE_VAR = "v";

    /**
     * Holds every setting the builder reads: model, dimension, filters, view mode, step loading,
     * leaf display, function type and selected data.
     */
    private final MemberF7Parameter f7Parameter;

    public static DynamicTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new DynamicTreeBuilder(f7Parameter);
    }

    /**
     * Same as get(f7Parameter), but the stats passed in are the ones the query methods later log
     * begin/end markers to.
     */
    public static DynamicTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
        DynamicTreeBuilder builder = get(f7Parameter);
        builder.setStats(stats);
        return builder;
    }

    protected DynamicTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    protected MemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    @Override
    protected TreeNode getFocusNode(TreeNode root) {
        // When variables are shown, the focus moves from the synthetic "root" to its last child
        // that is not one of the three variable ids. The loop keeps overwriting _root, so the last
        // match wins. If every child is a variable node, the focus stays on root.
        TreeNode _root = super.getFocusNode(root);
        // 启用变量，且聚焦节点为根节点时，聚焦到最后一个非变量的子节点
        if (getF7Parameter().isShowVariable() && _root.getId().equals("root")) {
            for (TreeNode _node : _root.getChildren()) {
                Long nodeId = IDUtils.toLong(_node.getId());
                if (F7Constant.VAR_TYPE_ID.compareTo(nodeId) == 0
                        || F7Constant.MULTI_VAR_ID.compareTo(nodeId) == 0
                        || F7Constant.SINGLE_VAR_ID.compareTo(nodeId) == 0) {
                    continue;
                }
                _root = _node;
            }
        }
        return _root;
    }

    @Override
    protected String getCacheTreeKey() {
        return "CACHE_F7_TREE_MEMBER_NODE_DATA";
    }

    protected QFilter[] getInitFilters() {
        // The filters are copied into a new list, so filters appended below do not reach the
        // parameter's own list. Filters that match a property are still changed in place by
        // replaceFilter.
        List<QFilter> _filters = new ArrayList<>(getF7Parameter().filters(true).getFilters());
        if (getF7Parameter().isStepLoad()) {
            // With step loading, the first query returns only rows at level stopLevel (default 3)
            // or above. Deeper levels are fetched by getChildrenNode.
            replaceFilter(_filters, new QFilter("level", "<=", getStopLevel()));
        }
        if (!getF7Parameter().isShowLeaf()) {
            // 此处查询下级为0的数据
            replaceFilter(_filters, new QFilter("isleaf", "=", "0"));
        }
        return _filters.toArray(new QFilter[0]);
    }

    protected String getInitOrder() {
        // Rows come back level by level. Within a level they are ordered by dseq and then number,
        // and that order sets the order in which siblings are added when nodes are linked.
        return "level, dseq, number";
    }

    /**
     * Used only by queryInitParentData, which applies these filters to find the parents of the
     * members that match the list filter.
     */
    protected QFilter[] getInitParentFilters() {
        return getF7Parameter().listFilter().toArrays();
    }

    protected QFilter[] getStepFilters(TreeNode parent) {
        List<QFilter> _filters = new ArrayList<>(getF7Parameter().filters().getFilters());
        // The parent condition replaces any parent filter already present, so each expansion
        // queries just the direct children of the expanded node.
        replaceFilter(_filters, new QFilter("parent", "=", IDUtils.toLong(parent.getId())));
        // Step loads exclude leaf rows only when isShowLeaf is off.
        if (!getF7Parameter().isShowLeaf()) {
            replaceFilter(_filters, new QFilter("isleaf", "=", "0"));
        }
        return _filters.toArray(new QFilter[0]);
    }

    /**
     * 如果已存在，则替换，否则追加
     */
    protected void replaceFilter(List<QFilter> filters, QFilter filter) {
        if (filters == null || filter == null) {
            return;
        }
        // Matches on property name only, and only the first match is changed. For example, an
        // existing level filter "level < 9" becomes "level <= 3" because its operator and value
        // are overwritten, whatever they were before.
        QFilter _exitFilter = null;
        for (QFilter _filter : filters) {
            if (_filter.getProperty().equals(filter.getProperty())) {
                _exitFilter = _filter;
                break;
            }
        }
        if (_exitFilter != null) {
            _exitFilter.__setCP(filter.getCP());
            _exitFilter.__setValue(filter.getValue());
        } else {
            filters.add(filter);
        }
    }

    public void setStopLevel(int stopLevel) {
        this.stopLevel = stopLevel;
    }

    public int getStopLevel() {
        return stopLevel;
    }

    /**
     * Deepest level loaded by the first query when step loading is on. It must be set before the
     * tree is built for getInitFilters to use it.
     */
    private int stopLevel = 3;

    @Override
    protected void afterBuilderTree(@NotNull TreeView treeView) {
        super.afterBuilderTree(treeView);
        // 勾选所选项，仅F7时勾选，且不勾选下级
        if (getF7Parameter().getFunctionType() == 1
                && CollectionUtils.isNotEmpty(getSelected())) {
            treeView.checkNodesWithoutChild(getSelected());
        }
    }

    @Override
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        return buildRootTree(pageCache);
    }

    protected TreeNode buildRootTree(@NotNull IPageCache pageCache) {

        MemberF7Parameter _f7Param = getF7Parameter();
        List<TreeNode> nodes = new ArrayList<>(16);

        // Variable nodes are added to the list before member nodes, so the variable branch comes
        // before the member tree when both end up under a hidden root.
        if (_f7Param.isShowVariable()) {
            // 加载变量
            List<Map<String, Object>> varTreeData = this.queryVariableData();
            if (CollectionUtils.isNotEmpty(varTreeData)) {
                nodes.addAll(transVarTreeNodes(varTreeData));
            }
        }

        // 加载成员
        List<Map<String, Object>> memberTreeData = this.queryInitData();
        Set<String> parentData = this.queryInitParentData(memberTreeData);
        List<TreeNode> memNodes = this.transTreeNodes(memberTreeData, parentData, pageCache);
        nodes.addAll(memNodes);

        // Runs after both lists are joined. checkNode then sees variable and member nodes alike
        // and turns empty child lists into leaves.
        this.afterTransTreeNodes(nodes);

        // 构建成树结构
        TreeNode root;
        // A single top-level node becomes the visible root. Its parent id is blanked so it is not
        // linked to anything else.
        if (nodes.size() == 1) {
            TreeNode _root = nodes.get(0);
            _root.setParentid("");
            return _root;
        } else if (nodes.isEmpty()) {
            // When no row survives filtering and permission, the dimension's own root member is
            // loaded so the tree is never empty.
            root = this.createRoot();
        } else {
            // Two or more top-level nodes, for example the variable root plus the member root, are
            // hung under a hidden root taken from the base builder.
            this.setShowRoot(false);
            root = super.getRoot(pageCache);
            for (TreeNode _child : nodes) {
                _child.setParentid(root.getId());
                root.addChild(_child);
            }
        }
        return root;
    }

    private List<TreeNode> transVarTreeNodes(List<Map<String, Object>> varTreeData) {

        TreeNode root = null;
        boolean hasView = getF7Parameter().isView();
        // 使用链表map保持顺序
        Map<String, TreeNode> _tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(varTreeData.size());
        // Collects the ids of rows that fail the permission check. They are removed only after
        // every row is in the map, so the removal does not depend on row order.
        Set<String> noPermission = Sets.newLinkedHashSet();

        for (Map<String, Object> _data : varTreeData) {
            TreeNode node = this.transNode(_data);
            // In view mode the permission check uses the row's memberid instead of its id.
            Long nodeId = hasView ? this.getNodeMemberId(_data) : this.getNodeId(_data);
            // 检查当前数据是否该被过滤
            if (this.hasVerifyPermission(_data) && !verifyPermission(nodeId) && !this.isRootNode(node)) {
                noPermission.add(nodeId.toString());
            }
            // 加入临时集合
            _tmpNodeMap.put(node.getId(), node);
        }
        // 去掉无权限的节点
        if (!noPermission.isEmpty()) {
            for (String _nodeId : noPermission) {
                _tmpNodeMap.remove(_nodeId);
            }
        }

        // 将节点建立树的关系
        List<TreeNode> nodes = Lists.newLinkedList();
        // Linking starts only after the map is complete. This lets queryVariableData append the
        // synthetic root and grouping rows at the end of the list while children still find them.
        for (TreeNode _node : _tmpNodeMap.values()) {
            // Only the variable root goes into the returned list. Every other variable node is
            // reached through its parent.
            if (F7Constant.VAR_TYPE_ID.toString().equals(_node.getId())) {
                if (root == null) {
                    root = _node;
                }
                nodes.add(_node);
                continue;
            }
            TreeNode parent = _tmpNodeMap.get(_node.getParentid());
            if (parent != null) {
                parent.addChild(_node);
                // 找不到父节点且不是年变量时，挂到期间变量节点下
            } else if (!"2".equals(((Map<String, Object>) _node.getData()).get("grouptype"))) {
                _node.setParentid(F7Constant.SINGLE_VAR_ID.toString());
                parent = _tmpNodeMap.get(_node.getParentid());
                if (parent != null) {
                    parent.addChild(_node);
                }
            }
        }
        return nodes;
    }

    @Override
    protected void cacheNode(@NotNull IPageCache pageCache, @NotNull String cacheKey, TreeNode root) {
        // The member tree is cached by the base builder under getCacheTreeKey(). The variable
        // branch is also cached on its own under a separate key, so it can be read without walking
        // the whole tree.
        super.cacheNode(pageCache, cacheKey, root);

        if (getF7Parameter().isShowVariable()) {
            TreeNode varRoot = root.getTreeNode(F7Constant.VAR_TYPE_ID.toString());
            if (varRoot != null) {
                F7TreeUtils.cacheTreeNodeData(pageCache, "CACHE_F7_TREE_VAR_NODE_DATA", varRoot, getStats());
            }
        }
    }

    protected TreeNode createRoot() {
        // Looks up the member whose number equals the dimension number, within the current model
        // and dimension. In this lookup that member serves as the dimension's root member.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getF7Parameter().getModelId());
        builder.add("dimension", "=", getF7Parameter().getDimensionId());
        builder.add("number", "=", getF7Parameter().getDimensionNumber());
        DynamicObject rootMember = BusinessDataServiceHelper.loadSingleFromCache(
                getF7Parameter().baseEntityNumber(), "id,number,name", builder.toArray());
        // The returned node has an empty parent id and no data or children. buildRootTree returns
        // it as the whole tree.
        return new TreeNode("", rootMember.getString("id"), rootMember.getString("name"));
    }

    protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> memberTreeData, Set<String> parentData,
                                            IPageCache pageCache) {

        TreeNode root = null;
        boolean hasView = getF7Parameter().isView();

        // 使用链表map保持顺序
        Map<String, TreeNode> _tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(memberTreeData.size());
        Set<String> noPermission = Sets.newLinkedHashSet();
        for (Map<String, Object> _data : memberTreeData) {
            TreeNode node = this.transNode(_data);
            boolean isRoot = this.isRootNode(node);
            // 如果不在parentData中并且不是根节点，则跳过
            if (parentData != null && !parentData.contains(node.getId()) && !isRoot) {
                continue;
            }
            // This check runs before transNodeId, so parentData is matched against the original
            // row ids.
            Long nodeId = hasView ? this.getNodeMemberId(_data) : this.getNodeId(_data);
            // 检查当前数据是否该被过滤
            if (this.hasVerifyPermission(_data) && !verifyPermission(nodeId) && !isRoot) {
                noPermission.add(nodeId.toString());
            }
            // 加入临时集合
            _tmpNodeMap.put(node.getId(), node);
        }

        // 视图模式下将节点id替换为成员id
        _tmpNodeMap = transNodeId(_tmpNodeMap);

        // 去掉无权限的节点
        if (!noPermission.isEmpty()) {
            for (String _nodeId : noPermission) {
                _tmpNodeMap.remove(_nodeId);
            }
        }

        if (pageCache != null) {
            // Records how many member nodes survived the filters and permission checks, stored as
            // a string in the page cache.
            pageCache.put("CACHE_TREE_ALL", String.valueOf(_tmpNodeMap.size()));
        }

        // 将节点建立树的关系
        List<TreeNode> nodes = Lists.newLinkedList();
        // 记录找不到父id的数据，需要挂在主根节点下
        List<TreeNode> noParent = Lists.newLinkedList();
        // Root detection uses the parent id, so several rows with an empty or "0" parent each
        // become top-level nodes. Only the first of them is kept as the root that adopts orphans.
        for (TreeNode _node : _tmpNodeMap.values()) {
            if (this.isRootNode(_node)) {
                if (root == null) {
                    root = _node;
                }
                nodes.add(_node);
                continue;
            }
            TreeNode parent = _tmpNodeMap.get(_node.getParentid());
            if (parent != null) {
                parent.addChild(_node);
            } else {
                noParent.add(_node);
            }
        }

        // 处理父id找不到的数据
        if (!noParent.isEmpty()) {
            // Orphans are nodes whose parent was pruned, denied or outside the query range. They
            // go under the first root if there is one; otherwise they become top-level nodes
            // themselves.
            if (root != null) {
                for (TreeNode _node : noParent) {
                    _node.setParentid(root.getId());
                    root.addChild(_node);
                }
            } else {
                for (TreeNode _node : noParent) {
                    _node.setParentid("");
                    nodes.add(_node);
                }
            }
        }

        // 按成员来源排序
        if (getF7Parameter().isShowAnalyseMember() && root != null) {
            // Sorting needs a root to start from, so it is skipped when only orphan nodes came
            // back.
            TreeUtils.sortNodes(root, TreeUtils.getSortByMemberSource(getF7Parameter().isView()));
        }

        return nodes;
    }

    protected void afterTransTreeNodes(List<TreeNode> nodes) {
        this.checkNode(nodes);
    }

    protected boolean isRootNode(TreeNode node) {
        // A node counts as a root when its parent id is empty or "0". Both forms appear: the
        // variable root uses 0L, and query rows may carry either.
        return StringUtils.isEmpty(node.getParentid()) || "0".equals(node.getParentid());
    }

    protected Map<String, TreeNode> transNodeId(Map<String, TreeNode> nodeMap) {
        // 仅视图模式下修改节点的id
        if (!getF7Parameter().isView()) {
            return nodeMap;
        }
        // In view mode, row ids are replaced by memberid. The parent lookup still uses the old
        // map, which is keyed by the original ids, so it works even after the current node's id
        // has changed.
        Map<String, TreeNode> _tmpNodeMap = new HashMap<>(nodeMap.size());
        // 先修改节点的id,再修改父id
        for (TreeNode _node : nodeMap.values()) {
            Map<String, Object> _data = (Map<String, Object>) _node.getData();
            Long _memberId = (Long) _data.get("memberid");
            _node.setId(_memberId.toString());
            // 修改父id
            TreeNode _parent = nodeMap.get(_node.getParentid());
            if (_parent != null) {
                // The parent's memberid is read from its data map, because the parent's node id
                // may not have been rewritten yet.
                Long _pMemberId = (Long) this.getTreeNodeProperty(_parent, "memberid");
                _node.setParentid(_pMemberId.toString());
            }
            //重新封装成map
            _tmpNodeMap.put(_node.getId(), _node);
        }
        return _tmpNodeMap;
    }

    /**
     * With step loading, nodes keep their empty child lists so the tree still shows them as
     * expandable. Their children arrive later through getChildrenNode.
     */
    protected void checkNode(List<TreeNode> nodes) {
        // 分级加载时不处理
        if (getF7Parameter().isStepLoad()) {
            return;
        }
        nodes.forEach(this::checkNodeRecursively);
    }

    /**
     * 检查节点及其子节点，子节点为空集合即变为叶子节点，数据符合清除条件即将数据置空
     */
    private void checkNodeRecursively(TreeNode node) {
        // 如果节点为空，则直接返回
        if (node == null) {
            return;
        }
        // Data is kept only for maps that carry DATA_TYPE, which marks variable rows. Member rows
        // lose their map here unless a subclass overrides hasClearNodeData.
        if (node.getData() instanceof Map) {
            // 如果节点的数据符合清除条件，则清空该节点的数据
            Map<String, Object> nodeData = (Map<String, Object>) node.getData();
            if (hasClearNodeData(nodeData)) {
                node.setData(null);
            }
        }
        List<TreeNode> _children = node.getChildren();
        if (_children != null) {
            // An empty child list here means transNode marked the row as a parent but no child was
            // linked to it. Setting it to null makes the node show as a leaf.
            if (_children.isEmpty()) {
                node.setChildren(null);
            } else {
                for (TreeNode _child : _children) {
                    this.checkNodeRecursively(_child);
                }
            }
        }
    }

    /**
     * 清除节点数据的判断规则，子类可重写此方法实现差异化的清除条件
     *
     * @param nodeData 节点的数据
     * @return true: 清除节点数据
     */
    protected boolean hasClearNodeData(Map<String, Object> nodeData) {
        // Subclasses can override this to keep data on more nodes. The default also clears a null
        // map.
        return nodeData == null || !nodeData.containsKey(DATA_TYPE);
    }

    protected Object getTreeNodeProperty(TreeNode node, String propertyName) {
        // Returns null for a missing node, a missing property name, or data that is not a map.
        // Callers such as transNodeId cast the result without checking for null.
        if (node == null || propertyName == null) {
            return null;
        }

        if (node.getData() instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) node.getData();
            return data.get(propertyName);
        }
        return null;
    }

    /**
     * Builds the children of one expanded node during step loading. It goes through the same
     * transNode path as the initial load but skips the map-based linking.
     */
    protected List<TreeNode> transTreeNodes(@NotNull TreeNode parent, TreeNode root,
            @NotNull List<Map<String, Object>> treeData) {
        List<TreeNode> children = Lists.newLinkedList();
        for (Map<String, Object> _data : treeData) {
            // 过滤数据
            Long nodeId = this.getF7Parameter().isView() ? this.getNodeMemberId(_data) : this.getNodeId(_data);
            // Denied rows are skipped outright. Here, unlike the initial build, even a root-level
            // row gets no exemption from the check.
            if (this.hasVerifyPermission(_data) && !verifyPermission(nodeId)) {
                continue;
            }

            TreeNode node = this.transNode(_data);
            // 视图模式下id改为成员id
            node.setId(nodeId.toString());
            // 父id改为当前父节点id
            node.setParentid(parent.getId());
            children.add(node);
        }
        return children;
    }

    protected List<Map<String, Object>> queryInitData() {
        getStats().addInfo("begin-query-initData.");

        MemberF7Parameter _f7Param = getF7Parameter();
        // The DataSet is closed by try-with-resources once its rows are copied into plain maps.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", _f7Param.entityNumber(),
                _f7Param.fields(), this.getInitFilters(), this.getInitOrder())) {
            List<Map<String, Object>> memberTreeData = CommonServiceHelper.transDataSet(ds);
            getStats().add("end-query-initData.");
            return memberTreeData;
        }
    }

    protected Set<String> queryInitParentData(List<Map<String, Object>> memberTreeData) {
        MemberF7Parameter _f7Param = getF7Parameter();
        // Returns null instead of an empty set, because transTreeNodes reads null as "keep every
        // row".
        if (!_f7Param.isCutTree()) {
            return null;
        }
        Set<String> parentData = Sets.newLinkedHashSetWithExpectedSize(128);
        getStats().add("begin-query-initParentData.");
        // distinct() gives each parent id once, even when many members share a parent.
        try (DataSet ds = QueryServiceHelper
                .queryDataSet("queryTreeData", _f7Param.entityNumber(), "parent",
                        this.getInitParentFilters(), null)
                .distinct()) {
            if (ds != null) {
                for (Row row : ds) {
                    parentData.add(row.getString("parent"));
                }
            }
        }

        getStats().addInfo("queryInitParentData-size=" + parentData.size());

        // 找出所有上级节点
        if (!parentData.isEmpty() && memberTreeData != null && !memberTreeData.isEmpty()) {
            Map<String, String> parentMap = new HashMap<>(memberTreeData.size());
            for (Map<String, Object> member : memberTreeData) {
                parentMap.put(IDUtils.toString(member.get("id")), IDUtils.toString(member.get("parent.id")));
            }
            Set<String> allParentIds = new HashSet<>();
            for (String _parentId : parentData) {
                this.findAllParents(_parentId, parentMap, allParentIds);
            }
            // "0" is the parent value of top-level rows and is not a real node. Root rows are kept
            // anyway through the isRoot exemption.
            allParentIds.remove("0");
            parentData.addAll(allParentIds);
        }

        getStats().add("end-query-initParentData.");
        return parentData;
    }

    /**
     * Recursively adds the chain of ancestors. For example, with the map {C->B, B->A, A->0},
     * starting at C adds B, A and 0 and then stops, because "0" has no entry.
     */
    private void findAllParents(String memberId, Map<String, String> parentMap, Set<String> parentData) {
        if (memberId == null) {
            return;
        }
        String parentId = parentMap.get(memberId);
        if (parentId != null) {
            parentData.add(parentId);
            this.findAllParents(parentId, parentMap, parentData);
        }
    }

    protected List<Map<String, Object>> queryVariableData() {
        MemberF7Parameter _f7Param = getF7Parameter();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", _f7Param.getModelId());
        builder.add("dimension", "=", _f7Param.getDimensionId());
        // Variable type 1 leaves out year variables (grouptype "2"). Type 2 keeps only year
        // variables. Any other value applies no grouptype filter.
        if (_f7Param.getVariableType() == 1) {
            builder.add("grouptype", "!=", "2");
        } else if (_f7Param.getVariableType() == 2) {
            builder.add("grouptype", "=", "2");
        }
        QFilter _varFilters = getF7Parameter().varFilters();
        if (_varFilters != null) {
            builder.add(_varFilters);
        }
        List<Map<String, Object>> _varTypeData;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryVariable", "eb_periodvariable",
                "id,number,name,grouptype,parentid", builder.toArray(), "number")) {
            _varTypeData = CommonServiceHelper.transDataSet(ds);
        }
        //创建变量根节点
        Map<String, Object> varRoot = new HashMap<>();
        varRoot.put("id", F7Constant.VAR_TYPE_ID);
        varRoot.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Variable");
        varRoot.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("变量", "DynamicTreeBuilder_0", "epm-eb-business", new Object[0]));
        varRoot.put("parent.id", 0L);
        varRoot.put("cp", null);
        varRoot.put(DATA_TYPE, DATA_TYPE_VAR);
        varRoot.put("chk", Boolean.TRUE);
        // 给变量加上父节点
        if (!_varTypeData.isEmpty()) {
            for (Map<String, Object> _varType : _varTypeData) {
                //表示是根节点
                if (Objects.isNull(_varType.get("parentid")) || "0".equals(
                        _varType.get("parentid")) || StringUtils.isEmpty(
                        _varType.get("parentid").toString())) {
                    // 为了区分期间业务维度的根节点
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                        if ("2".equals(_varType.get("grouptype"))) {
                            // 多变量
                            _varType.put("parent.id", F7Constant.MULTI_VAR_ID);
                        } else {
                            // 单变量
                            _varType.put("parent.id", F7Constant.SINGLE_VAR_ID);
                        }
                    } else {
                        _varType.put("parent.id", F7Constant.VAR_TYPE_ID);
                    }
                } else {
                    // Rows with a real parentid keep it as their parent.id, so nested variables
                    // link to each other in transVarTreeNodes.
                    _varType.put("parent.id", _varType.get("parentid"));
                }
                _varType.put(DATA_TYPE, "v");
                _varType.put("cp", null);
            }
            _varTypeData.add(varRoot);
            // 期间维度下按变量类型加上单变量和多变量节点
            if (_f7Param.getVariableType() != 1 && SysDimensionEnum.BudgetPeriod.getNumber()
                    .equals(_f7Param.getDimensionNumber())) {
                // 多变量
                Map<String, Object> multiVar = new HashMap<>();
                multiVar.put("id", F7Constant.MULTI_VAR_ID);
                multiVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Year variables");
                multiVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("年变量",
                        "DynamicTreeBuilder_1", "epm-eb-business", new Object[0]));
                multiVar.put("parent.id", F7Constant.VAR_TYPE_ID);
                multiVar.put("cp", null);
                multiVar.put(DATA_TYPE, "v");
                multiVar.put("chk", Boolean.TRUE);
                _varTypeData.add(multiVar);
            }
            if (_f7Param.getVariableType() != 2 && SysDimensionEnum.BudgetPeriod.getNumber().equals(
                    _f7Param.getDimensionNumber())) {
                // 单变量
                Map<String, Object> singleVar = new HashMap<>();
                singleVar.put("id", F7Constant.SINGLE_VAR_ID);
                singleVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Period variables");
                singleVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("期间变量",
                        "DynamicTreeBuilder_1", "epm-eb-business", new Object[0]));
                singleVar.put("parent.id", F7Constant.VAR_TYPE_ID);
                singleVar.put("cp", null);
                singleVar.put(DATA_TYPE, "v");
                singleVar.put("chk", Boolean.TRUE);
                _varTypeData.add(singleVar);
            }
        }
        return _varTypeData;
    }

    protected TreeNode transNode(@NotNull Map<String, Object> nodeData) {
        TreeNode node = new TreeNode();
        // Ids are stored as strings, so the parent maps compare them as text. A parent of 0L
        // becomes "0", which isRootNode recognises.
        node.setId(IDUtils.toString(nodeData.get("id")));
        node.setParentid(IDUtils.toString(nodeData.get("parent.id")));
        // 节点显示文本
        node.setText(F7TreeUtils.nodeShowType(nodeData, this.getF7Parameter().getShowType()));
        Object isLeaf = nodeData.get("isleaf");
        Object source = nodeData.get("membersource");
        Object chk = nodeData.get("chk");
        boolean isViewMember;
        // In view mode a preset member counts as the view member; otherwise an analyse-view member
        // does. The membersource value is cast to String.
        if (getF7Parameter().isView()) {
            isViewMember = StringUtils.equals(MemberSourceEnum.PRESET.getIndex(), (String) source);
        } else {
            isViewMember = StringUtils.equals(MemberSourceEnum.ANALYZE_VIEW.getIndex(), (String) source);
        }
        boolean isF8 = getF7Parameter().getFunctionType() == 1;
        // Only a Boolean false for isleaf marks a parent. Rows without the column, such as
        // variables, stay leaves unless children are linked to them later.
        if (isLeaf instanceof Boolean) {
            boolean _isLeaf = (Boolean) isLeaf;
            if (!_isLeaf) {
                // 父节点
                node.addChildren(new ArrayList<>());
                // 只能选叶子时，视图模式下或非视图成员直接禁用
                if (isF8 && getF7Parameter().isOnlySelLeaf()) {
                    if (getF7Parameter().isView()) {
                        node.setDisabled(true);
                    } else if (!isViewMember) {
                        node.setDisabled(true);
                    }
                }
                // 如果不能选根节点，根据配置让根节点禁用
                if (isF8 && !getF7Parameter().isCanSelectRoot() && (node.getId() == null || "0".equals(
                        node.getParentid()))) {
                    node.setDisabled(true);
                }
            }
        }
        // 禁用
        if (isF8 && chk != null) {
            node.setDisabled(true);
        }
        // View members are moved under the configured root member, whatever parent they had in the
        // query row.
        if (getF7Parameter().dealViewMember()
                && isViewMember
                && this.getF7Parameter().getRootMemberId() != null) {
            node.setParentid(getF7Parameter().getRootMemberId().toString());
        }

        // 考虑到后台勾选，加入校验
        Long memberId = this.getF7Parameter().isView() ? IDUtils.toLong(nodeData.get("memberid"))
                : IDUtils.toLong(nodeData.get("id"));
        // Nodes whose member id is already in the selected data are collected, so afterBuilderTree
        // can check them even though the user never clicked them.
        if (this.checkHasSelect(memberId)) {
            this.getSelected().add(node);
        }

        node.setData(nodeData);
        return node;
    }

    /**
     * Cache for checkHasSelect: the selected data is fetched from the parameter on the first call
     * in selection mode and reused after that.
     */
    private boolean loadSelected = false;
    private Map<Long, Integer> selectIds = null;

    protected boolean checkHasSelect(@NotNull Long pk) {
        if (getF7Parameter().getFunctionType() == 1) {
            if (!loadSelected) {// 只加载一次
                selectIds = getF7Parameter().getSelectedData();
                loadSelected = true;
            }
            // A node counts as selected if it is among the parameter's selected ids or among the
            // ids returned by getShowSelectedIds().
            return (selectIds != null && selectIds.containsKey(pk))
                    || (getShowSelectedIds() != null && getShowSelectedIds().contains(pk));
        }
        return false;
    }

    protected Long getNodeId(@NotNull Map<String, Object> nodeData) {
        // The id must already be a Long in the row map; any other type fails the cast.
        return (Long) nodeData.get("id");
    }

    protected Long getNodeMemberId(@NotNull Map<String, Object> nodeData) {
        return (Long) nodeData.get("memberid");
    }

    @Override
    protected List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root) {
        if (parent == null) {
            return null;
        }
        MemberF7Parameter _f7Param = getF7Parameter();

        List<Map<String, Object>> treeData;
        getStats().addInfo("begin-query-stepData.");
        // Step queries use the parameter's own orderBy, not getInitOrder, so children can be
        // ordered differently from the initial load.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", _f7Param.entityNumber(),
                _f7Param.fields(), this.getStepFilters(parent), _f7Param.orderBy())) {
            treeData = CommonServiceHelper.transDataSet(ds);
        }
        getStats().add("end-query-stepData.");
        return this.transTreeNodes(parent, root, treeData);
    }

    @Override
    protected boolean isVerifyPermission() {
        return getF7Parameter().isVerifyPermission();
    }

    @Override
    protected Set<Long> loadPermission() {
        // The permission ids are produced by the parameter. The method passes the builder's stats
        // along so that call is logged with the rest.
        return getF7Parameter().loadPermission(getStats());
    }

}
