package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * List of the budget templates (eb_templatemodel rows) of a model: the left tree holds the model's
 * template catalogs (cached as JSON under "treeCacheName"), and the list shows the templates of
 * the model under the focused catalog and its sub catalogs.
 */
public class BgTemplateListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    protected static final String TREE_CACHE = "treeCacheName";
    protected static final String FOCUS_CATALOG_CACHE = "focusCatalogId";
    private static final String MODEL_ID_KEY = "KEY_MODEL_ID";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getLeftTreeView();
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
    }

    /**
     * Takes the model (through getModelIdAfterCreateNewData), fills the catalog tree and lists
     * the templates.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A null or zero model id is not put in the page cache.
        Long modelId = getModelIdAfterCreateNewData(getModelId());
        if (modelId != null && modelId != 0L) {
            getPageCache().put(MODEL_ID_KEY, modelId.toString());
        }
        initCatalogTree(modelId);
        refrushBillList();
    }

    private void initCatalogTree(Long modelId) {
        TreeView treeView = getLeftTreeView();
        // With no model or no catalog tree, the cached tree is removed. getFocusCatalogIds then
        // finds no root, and the list is filtered by model only.
        TemplateCataLogTree catalogRoot = modelId == null ? null : TemplateCataLogTreeBuilder.getTemplateCataTree(modelId, getClass().getName());
        if (catalogRoot == null) {
            getPageCache().remove(TREE_CACHE);
            return;
        }
        TreeNode root = toTreeNode(catalogRoot, null);
        // setFilter reads the tree back from this cache, not from the control.
        getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
        if (treeView != null) {
            treeView.deleteAllNodes();
            treeView.addNode(root);
            treeView.focusNode(root);
            treeView.expand(root.getId());
        }
        // The root is focused first, so the first listing covers every catalog.
        getPageCache().put(FOCUS_CATALOG_CACHE, root.getId());
    }

    private TreeNode toTreeNode(TemplateCataLogTree catalog, String parentId) {
        TreeNode node = new TreeNode(parentId, String.valueOf(catalog.getId()), catalog.getName());
        List<TreeNode> children = new ArrayList<>();
        for (TemplateCataLogTree child : catalog.getChildren()) {
            // The root gets a null parent id; each child takes its parent's id.
            children.add(toTreeNode(child, node.getId()));
        }
        node.setChildren(children);
        return node;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        if (nodeId != null) {
            getPageCache().put(FOCUS_CATALOG_CACHE, nodeId.toString());
            refrushBillList();
        }
    }

    /**
     * The model's templates, under the focused catalog and its sub catalogs.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter filter = new QFilter("model", "=", getModelId());
        List<Long> catalogIds = getFocusCatalogIds();
        // An empty list adds no catalog condition, so all of the model's templates are listed.
        if (!catalogIds.isEmpty()) {
            filter.and(new QFilter("templatecatalog", "in", catalogIds));
        }
        addOtherFilter(filter);
        e.getQFilters().add(filter);
    }

    private List<Long> getFocusCatalogIds() {
        List<Long> ids = new ArrayList<>();
        TreeNode root = getLeftTreeViewRootNode();
        String focusId = getPageCache().get(FOCUS_CATALOG_CACHE);
        // A focus id that is not in the cached tree gives no catalog ids, the same as no focus.
        TreeNode focus = root == null || focusId == null ? null : root.getTreeNode(focusId);
        if (focus != null) {
            collectIds(focus, ids);
        }
        return ids;
    }

    private void collectIds(TreeNode node, List<Long> ids) {
        // Node ids must be numeric; they are built with String.valueOf of the catalog ids. The
        // walk is depth first: focus 10 with children 11 and 12, where 12 has 13, gives [10, 11,
        // 12, 13].
        ids.add(Long.valueOf(node.getId()));
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectIds(child, ids);
            }
        }
    }

    /** The catalog tree control. */
    protected TreeView getLeftTreeView() {
        return (TreeView) this.getControl("treeviewap");
    }

    /** The root of the catalog tree, from the page cache; null before the tree is filled. */
    protected TreeNode getLeftTreeViewRootNode() {
        String json = getPageCache().get(TREE_CACHE);
        return json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    public BillList getBillList() {
        return (BillList) this.getControl("billlistap");
    }

    /** Lists the templates again (after setClearSelection decides on the selection). */
    protected void refrushBillList() {
        BillList billList = getBillList();
        if (billList == null) {
            return;
        }
        // The selection rule is set before the refresh so the refresh follows it.
        setClearSelection(billList);
        billList.refresh();
    }

    /** Subclasses add their own conditions to the list's filter. */
    protected void addOtherFilter(QFilter qFilter) {
    }

    /** By default a refresh clears the list's selection. */
    protected void setClearSelection(BillList billList) {
        billList.setClearSelection(true);
    }

    /** The model the list works on, given the form's model; subclasses may take another. */
    protected Long getModelIdAfterCreateNewData(Long modelId) {
        return modelId;
    }
}
