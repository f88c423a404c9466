package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 系统引入的基类：左侧是来源（树 + 列表），右侧是维度的成员树。选中的来源记录挂到右树的焦点节点下，
 * 确定时把右树上新加的节点存为维度成员（成员来源"系统引入"）。
 * <p>
 * The form is opened by MemberSysImportAction with the custom params model, dimensionId, dimensionNumber,
 * dimensionName and memberKey. Tree node data holds "id", "number", "name" and "isNew" ("1" for a node added in
 * this session, "0" for a member already in the model). Subclasses fill the left side and move records with
 * {@link #wholeOne}; the right tree, its number cache and the save are kept here.
 */
public abstract class DimSysImportBasePlugin extends AbstractBasePlugin implements TreeNodeClickListener {

    protected static final String TREE_LEFT = "treeleft";
    protected static final String TREE_RIGHT = "treeright";
    protected static final String BTN_GO = "btngo";
    protected static final String BTN_BACK = "btnback";
    protected static final String BTN_ALLGO = "btnallgo";
    protected static final String BTN_OK = "btnok";

    private static final String CACHE_LEFT_ROOT = "leftRoot";
    private static final String CACHE_RIGHT_ROOT = "rightRoot";
    private static final String CACHE_RIGHT_NUMBERS = "rightNumbers";
    private static final String IS_NEW = "isNew";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_GO, BTN_BACK, BTN_ALLGO, BTN_OK);
        TreeView treeRight = getView().getControl(TREE_RIGHT);
        treeRight.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initLeftTree();
        initRightTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        switch (((Control) evt.getSource()).getKey()) {
            case BTN_GO:
                selectGoRight();
                break;
            case BTN_BACK:
                selectGoLeft();
                break;
            case BTN_ALLGO:
                allgo();
                break;
            case BTN_OK:
                save();
                break;
            default:
                break;
        }
    }

    /** A click on the right tree moves its focus; subclasses handle the left tree themselves. */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if (TREE_RIGHT.equals(((Control) evt.getSource()).getKey())) {
            TreeView treeRight = getView().getControl(TREE_RIGHT);
            TreeNode root = getCacheRightRoot();
            // Node ids are looked up in the cached tree. A click on a node that is not in it is
            // ignored.
            TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(evt.getNodeId()));
            if (node != null) {
                treeRight.focusNode(node);
            }
        }
    }

    /** Fills the left tree (the groups of the source). */
    protected abstract void initLeftTree();

    protected abstract TreeNode getLeftRoot();

    /** Moves the selected source records under the right tree's focus node. */
    protected abstract void selectGoRight();

    /** Takes the right tree's focus node (or, for a member of the model, what was added below it) back out. */
    protected abstract void selectGoLeft();

    /** Moves every record of the current list under the right tree's focus node. */
    protected abstract void allgo();

    /** The member entity of the dimension (for example epm_userdefinedmembertree). */
    protected String getTreeModelType() {
        Object memberKey = getView().getFormShowParameter().getCustomParam("memberKey");
        return memberKey == null ? null : memberKey.toString();
    }

    /** Sets the properties of a new member that depend on the dimension (aggregation, data type...). */
    protected void setMemberOtherInfo(DynamicObject treeMem) {
    }

    /** The model comes with the "model" custom param of the system import action. */
    @Override
    public Long getModelId() {
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
        // Falls back to the inherited model when the param is missing or not a valid id.
        return IDUtils.isNotNull(modelId) ? modelId : super.getModelId();
    }

    public Long getDimId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("dimensionId"));
    }

    protected String getDimensionNumber() {
        Object number = getView().getFormShowParameter().getCustomParam("dimensionNumber");
        // Falls back to the page cache when the param is missing.
        return number == null ? getPageCache().get("dimensionNumber") : number.toString();
    }

    /** Builds the right tree from the dimension's members in the model, caches it and shows it. */
    protected void initRightTree() {
        TreeView treeRight = getView().getControl(TREE_RIGHT);
        treeRight.deleteAllNodes();
        String entity = getTreeModelType();
        // Without the memberKey param there is no member entity to query, so the right tree stays
        // empty.
        if (StringUtils.isEmpty(entity)) {
            return;
        }
        QFilter filter = new QFilter("model", "=", getModelId()).and(new QFilter("dimension", "=", getDimId()));
        DynamicObjectCollection members = QueryServiceHelper.query(entity, "id,number,name,parent", filter.toArray(), "level,dseq");
        Map<String, TreeNode> nodes = new HashMap<>(members.size());
        TreeNode root = null;
        for (DynamicObject member : members) {
            TreeNode node = newNode(member.getString("id"), member.getString("number"), member.getString("name"), false);
            node.setParentid(member.getString("parent"));
            nodes.put(node.getId(), node);
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            // Only the first node whose parent is not among the members becomes the root. Other
            // such nodes are left out of the tree.
            if (parent == null) {
                if (root == null) {
                    root = node;
                }
            } else {
                parent.addChild(node);
            }
        }
        // With no members nothing is cached, so getCacheRightRoot returns null and both the click
        // and the save do nothing.
        if (root == null) {
            return;
        }
        treeRight.addNode(root);
        treeRight.focusNode(root);
        treeRight.expand(root.getId());
        cacheRightRoot(root);
        // The numbers are cached separately so that duplicate checks don't have to rebuild and
        // walk the whole tree.
        cacheRightNumbers(getNodeNumber(root));
    }

    protected TreeNode newNode(String id, String number, String name, boolean isNew) {
        TreeNode node = new TreeNode();
        node.setId(id);
        // The shown text is the number and the name, separated by a space.
        node.setText(number + ' ' + name);
        Map<String, String> data = new HashMap<>(4);
        // All data values are strings. isNewNode compares against "1".
        data.put(IS_NEW, isNew ? "1" : "0");
        data.put("id", id);
        data.put("number", number);
        data.put("name", name);
        node.setData(data);
        return node;
    }

    protected void cacheLeftRoot(TreeNode root) {
        getPageCache().put(CACHE_LEFT_ROOT, SerializationUtils.toJsonString(root));
    }

    /**
     * Each call rebuilds a new tree from JSON. Changes to it are kept only after cacheLeftRoot.
     */
    protected TreeNode getCacheLeftRoot() {
        String json = getPageCache().get(CACHE_LEFT_ROOT);
        return StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    protected void cacheRightRoot(TreeNode root) {
        getPageCache().put(CACHE_RIGHT_ROOT, SerializationUtils.toJsonString(root));
    }

    /**
     * Each call rebuilds a new tree from JSON. Changes to it are kept only after cacheRightRoot.
     */
    protected TreeNode getCacheRightRoot() {
        String json = getPageCache().get(CACHE_RIGHT_ROOT);
        return StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    /** Whether the node was added in this session (not yet a member of the model). */
    protected boolean isNewNode(TreeNode node) {
        return node != null && "1".equals(nodeData(node, IS_NEW));
    }

    /** The numbers of the node and all its descendants. */
    protected Set<String> getNodeNumber(TreeNode node) {
        Set<String> numbers = new LinkedHashSet<>(16);
        collectNumbers(node, numbers);
        return numbers;
    }

    /** The numbers of every node in the right tree (as last cached). */
    @SuppressWarnings("unchecked")
    protected Set<String> getRightNodeNumber() {
        // If the numbers were never cached, they are computed from the cached tree instead. The
        // JSON list is put back into an ordered set.
        String json = getPageCache().get(CACHE_RIGHT_NUMBERS);
        if (StringUtils.isEmpty(json)) {
            TreeNode root = getCacheRightRoot();
            return root == null ? new HashSet<>(16) : getNodeNumber(root);
        }
        return new LinkedHashSet<>(SerializationUtils.fromJsonString(json, List.class));
    }

    private void cacheRightNumbers(Set<String> numbers) {
        getPageCache().put(CACHE_RIGHT_NUMBERS, SerializationUtils.toJsonString(new ArrayList<>(numbers)));
    }

    /** Drops the numbers of the removed node (and its descendants) from the right tree's numbers. */
    protected void removeRightCache(Set<String> rightNumbers, TreeNode removed) {
        // rightNumbers is changed in place and then cached again.
        rightNumbers.removeAll(getNodeNumber(removed));
        cacheRightNumbers(rightNumbers);
    }

    /**
     * Hangs the nodes under the focus node of the right tree (in the cached tree and on the view) and adds their
     * numbers to the right tree's numbers. With focusAdded the last added node takes the focus.
     */
    protected void wholeOne(TreeView treeRight, TreeNode rightRoot, TreeNode focusNode, Set<String> rightNumbers,
                            List<TreeNode> nodes, boolean focusAdded) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (TreeNode node : nodes) {
            // The parent id is set so that the save walk and deleteChildNode find the node under
            // the focus node.
            node.setParentid(focusNode.getId());
            focusNode.addChild(node);
            rightNumbers.addAll(getNodeNumber(node));
        }
        focusNode.setIsOpened(true);
        treeRight.updateNode(focusNode);
        treeRight.expand(focusNode.getId());
        if (focusAdded) {
            treeRight.focusNode(nodes.get(nodes.size() - 1));
        }
        cacheRightNumbers(rightNumbers);
    }

    /**
     * Takes back what was added in this session below the node: its new descendants are removed (and, with
     * includeSelf, the node itself when it is new). A member of the model stays where it is.
     */
    protected void nodeBack(TreeNode rightRoot, TreeNode node, Set<String> rightNumbers, boolean includeSelf) {
        // Deleting a new node removes its whole subtree, including its numbers, so there is no
        // need to descend further.
        if (includeSelf && isNewNode(node)) {
            rightRoot.deleteChildNode(node.getId());
            removeRightCache(rightNumbers, node);
            return;
        }
        List<TreeNode> children = node.getChildren();
        if (children == null) {
            return;
        }
        // Iterates over a copy, because deleteChildNode shrinks this children list while the loop
        // runs.
        for (TreeNode child : new ArrayList<>(children)) {
            nodeBack(rightRoot, child, rightNumbers, true);
        }
        // An emptied list is set to null so that the node counts as having no children from now
        // on.
        if (node.getChildren() != null && node.getChildren().isEmpty()) {
            node.setChildren(null);
        }
    }

    /** "" when the user may add members below the node, else the reason shown to the user. */
    protected String checkEbMemAddNewPerm(TreeNode node) {
        // The node id is read as a member id of the model.
        Long memberId = IDUtils.toLong(node.getId());
        if (DimMembPermHelper.hasManagerPerm(memberId, getDimId(), getUserId(), getModelId())) {
            return "";
        }
        // %1 is filled with the node's name.
        return ResManager.loadResFormat("无成员“%1”的管理权限，不可在其下引入成员。", "DimSysImportBasePlugin_0",
                "epm-eb-formplugin", nodeData(node, "name"));
    }

    /** The cases in which a record of the left side is not moved to the right. */
    protected String getNoticeMessage() {
        return ResManager.loadKDString("1、右树已存在相同编码的成员。", "DimSysImportBasePlugin_3", "epm-eb-formplugin");
    }

    protected String getBackSlipMsg() {
        return ResManager.loadKDString("模型中已有的成员不可移除，已移除其下本次引入的成员。", "DimSysImportBasePlugin_4", "epm-eb-formplugin");
    }

    /** Saves the nodes added to the right tree as members of the dimension, then closes the form. */
    protected void save() {
        TreeNode root = getCacheRightRoot();
        String entity = getTreeModelType();
        if (root == null || StringUtils.isEmpty(entity)) {
            return;
        }
        List<DynamicObject> saves = new ArrayList<>(16);
        Set<Long> oldParents = new HashSet<>(16);
        // The root itself is never saved. Only the new nodes below it become members.
        collectNewMembers(root, null, entity, saves, oldParents);
        if (saves.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有需要引入的成员。", "DimSysImportBasePlugin_5", "epm-eb-formplugin"));
            return;
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        // isleaf is updated only after the new children have been saved.
        if (!oldParents.isEmpty()) {
            DimensionServiceHelper.updateIsLeafByParentId(oldParents.toArray(new Long[0]), getModelId(), getDimId(), entity);
        }
        // Returns the count of created members. When nothing is new, the form stays open with a
        // tip.
        getView().returnDataToParent(saves.size());
        getView().close();
    }

    /** Walks the tree; a new node becomes a member under its parent (saved in this run or already in the model). */
    private void collectNewMembers(TreeNode node, DynamicObject newParent, String entity, List<DynamicObject> saves,
                                   Set<Long> oldParents) {
        List<TreeNode> children = node.getChildren();
        if (children == null) {
            return;
        }
        // newParent is set only when this node was itself created in this run. Otherwise the
        // parent row is read back from the model, but only for a node that is already a member.
        DynamicObject parent = newParent;
        if (parent == null && !isNewNode(node)) {
            parent = QueryServiceHelper.queryOne(entity, "id,longnumber,level", new QFilter("id", "=", IDUtils.toLong(node.getId())).toArray());
        }
        // A parent created in this run has no children yet, so numbering starts at 1. Under a
        // member of the model it continues from DimensionServiceHelper.getDSeq. With no parent at
        // all it also starts at 1.
        int dseq = parent == null || newParent != null ? 1 : DimensionServiceHelper.getDSeq(parent.getLong("id"), entity);
        for (TreeNode child : children) {
            if (!isNewNode(child)) {
                // A member of the model is never saved again. Only the new nodes below it are
                // searched for, with the parent looked up afresh.
                collectNewMembers(child, null, entity, saves, oldParents);
                continue;
            }
            DynamicObject member = newMember(entity, child, parent, dseq++);
            saves.add(member);
            // Only members that already existed are collected, so their isleaf can be recomputed
            // after the save.
            if (newParent == null && parent != null) {
                oldParents.add(parent.getLong("id"));
            }
            // Members start as leaves. Any child left under a new node makes it a parent, and the
            // child is created in the recursion below.
            if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                member.set("isleaf", false);
            }
            collectNewMembers(child, member, entity, saves, oldParents);
        }
    }

    private DynamicObject newMember(String entity, TreeNode node, DynamicObject parent, int dseq) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        long id = DBServiceHelper.genGlobalLongId();
        String number = nodeData(node, "number");
        member.set("id", id);
        // masterid gets the same generated id as id.
        member.set("masterid", id);
        member.set("model", getModelId());
        member.set("dimension", getDimId());
        member.set("number", number);
        member.set("name", nodeData(node, "name"));
        member.set("parent", parent == null ? 0L : parent.getLong("id"));
        // For example, a parent with longnumber "A!B" and number "C" gives "A!B!C". A member with
        // no parent gets its own number.
        member.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        // For example, a parent at level 2 gives level 3. A member with no parent is at level 1.
        member.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        // The caller sets this to false when the node has children.
        member.set("isleaf", true);
        member.set("dseq", dseq);
        member.set("membersource", MemberSourceEnum.SYSTEM_IMPORT.getIndex());
        member.set("storagetype", "2");
        member.set("status", "C");
        member.set("enable", "1");
        DimensionServiceHelper.initCommonDyObject(member);
        // Runs after the common defaults, so a subclass can overwrite any of them.
        setMemberOtherInfo(member);
        return member;
    }

    private void collectNumbers(TreeNode node, Set<String> numbers) {
        String number = nodeData(node, "number");
        // A node without a number adds nothing, but its descendants are still visited.
        if (number != null) {
            numbers.add(number);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectNumbers(child, numbers);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static String nodeData(TreeNode node, String key) {
        Object data = node.getData();
        // Data that is not a Map, or a missing key, gives null. Other values are turned into
        // strings.
        if (data instanceof Map) {
            Object value = ((Map<String, Object>) data).get(key);
            return value == null ? null : value.toString();
        }
        return null;
    }
}
