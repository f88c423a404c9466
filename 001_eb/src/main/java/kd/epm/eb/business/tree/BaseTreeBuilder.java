package kd.epm.eb.business.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a tree into a TreeView: the subclass says how the root is read ({@link #getRoot(IPageCache)}) and
 * how the children of an expanded node are read ({@link #getChildrenNode(TreeNode, TreeNode)}); this class
 * caches the tree in the page cache, checks the member permission and shows the tree.
 */
public abstract class BaseTreeBuilder {

    public static final String ROOT_ID = "root";

    /**
     * getClass() here is the runtime subclass, so the stats are named after the concrete builder.
     */
    private LogStats stats = new LogStats(getClass().getSimpleName());
    private boolean showRoot = true;
    private final List<TreeNode> selected = new ArrayList<>(16);
    private Set<Long> showSelectedIds;
    private Set<Long> permission;
    /**
     * Separate flag because a loaded null permission is valid (no restriction); testing the set
     * for null would reload it on every call.
     */
    private boolean permissionLoaded = false;

    public LogStats getStats() {
        return stats;
    }

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    public boolean isShowRoot() {
        return showRoot;
    }

    public void setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
    }

    /** The nodes found selected while the tree is built; they are checked after the tree is shown. */
    public List<TreeNode> getSelected() {
        return selected;
    }

    /** Ids shown as selected on the form (besides the selected data of the parameter). */
    public Set<Long> getShowSelectedIds() {
        return showSelectedIds;
    }

    public void setShowSelectedIds(Set<Long> showSelectedIds) {
        this.showSelectedIds = showSelectedIds;
    }

    /** The page cache key the whole tree is kept under. */
    protected abstract String getCacheTreeKey();

    /** Reads the children of an expanded node (step loading). */
    protected abstract List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root);

    /** The root the nodes hang under when there are several top nodes: a hidden root by default. */
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "BaseTreeBuilder_0", "epm-eb-business", new Object[0]));
        root.setIsOpened(true);
        return root;
    }

    /** Loads the tree, keeps it in the page cache and shows it in the tree view. */
    public TreeNode loadTree(@NotNull TreeView treeView, @NotNull IPageCache pageCache) {
        getStats().addInfo("begin-build-tree.");
        // Cleared first so nodes from a previous load do not stay selected.
        selected.clear();
        TreeNode root = getRoot(pageCache);
        getStats().addInfo("end-build-tree.");
        // A null root leaves both the cache and the tree view as they were.
        if (root == null) {
            return null;
        }
        // Cached before it is shown so that a later loadChildren can find the nodes by id.
        cacheNode(pageCache, getCacheTreeKey(), root);
        treeView.deleteAllNodes();
        // A root without a children list is added even when hidden, since there are no child nodes
        // to add in its place.
        if (showRoot || root.getChildren() == null) {
            treeView.addNode(root);
        } else {
            treeView.addNodes(root.getChildren());
        }
        // The focused node is also expanded; with a hidden root this is the first top node.
        TreeNode focus = getFocusNode(root);
        if (focus != null) {
            treeView.focusNode(focus);
            treeView.expand(focus.getId());
        }
        // This sets root visibility; an override that skips super leaves it unset.
        afterBuilderTree(treeView);
        return root;
    }

    /** Loads the children of the expanded node, puts them into the cached tree and shows them. */
    public List<TreeNode> loadChildren(@NotNull TreeView treeView, @NotNull IPageCache pageCache, String parentId) {
        TreeNode root = getCacheRoot(pageCache);
        // A missing cache or an unknown id returns null and changes nothing.
        TreeNode parent = root == null ? null : root.getTreeNode(parentId);
        if (parent == null) {
            return null;
        }
        List<TreeNode> children = getChildrenNode(parent, root);
        // Null leaves the cached tree untouched; an empty list is stored and shown.
        if (children == null) {
            return null;
        }
        parent.setChildren(children);
        // The whole tree is cached again so the next expansion sees these children.
        cacheNode(pageCache, getCacheTreeKey(), root);
        treeView.updateNode(parent);
        return children;
    }

    /** The tree kept in the page cache, or null. */
    public TreeNode getCacheRoot(@NotNull IPageCache pageCache) {
        String value = pageCache.get(getCacheTreeKey());
        // Every call builds a new copy from JSON; changes to it are kept only once cacheNode
        // stores it.
        return value == null ? null : SerializationUtils.fromJsonString(value, TreeNode.class);
    }

    protected void cacheNode(@NotNull IPageCache pageCache, @NotNull String cacheKey, TreeNode root) {
        F7TreeUtils.cacheTreeNodeData(pageCache, cacheKey, root, getStats());
    }

    /** The node focused after the tree is shown: the root, or its first child when the root is hidden. */
    protected TreeNode getFocusNode(TreeNode root) {
        if (!showRoot && root.getChildren() != null && !root.getChildren().isEmpty()) {
            return root.getChildren().get(0);
        }
        return root;
    }

    protected void afterBuilderTree(@NotNull TreeView treeView) {
        treeView.setRootVisible(showRoot);
    }

    /** Whether the data of a node takes part in the permission check: variable nodes ("dt") do not. */
    protected boolean hasVerifyPermission(Map<String, Object> data) {
        // Always false while verification is off; null data counts as a node to check.
        return isVerifyPermission() && (data == null || !data.containsKey("dt"));
    }

    /** Whether the member may be shown; the permitted ids are loaded once per builder. */
    protected boolean verifyPermission(Long id) {
        if (!isVerifyPermission()) {
            return true;
        }
        if (!permissionLoaded) {
            Set<Long> loaded = loadPermission();
            // Copied, so later changes to the returned set do not affect the check.
            permission = loaded == null ? null : new HashSet<>(loaded);
            permissionLoaded = true;
        }
        // null means no restriction (e.g. the user manages the model)
        return permission == null || (id != null && permission.contains(id));
    }

    /**
     * Off by default, so verifyPermission lets every member through.
     */
    protected boolean isVerifyPermission() {
        return false;
    }

    /** The ids of the members the user may see; null when all are allowed. */
    protected Set<Long> loadPermission() {
        return null;
    }
}
