package kd.epm.eb.formplugin.examine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;

/**
 * List of the examine (勾稽关系) rules of a model (eb_examine): the left tree holds the model's
 * examine categories (root, business models, then categories), and the list shows the rules under
 * the clicked node. The trees and the clicked node are cached as JSON in the page cache.
 */
public class ExamineListPlugin extends MainSubAbstractListPlugin
        implements TreeNodeClickListener, HyperLinkClickListener, CreateListDataProviderListener {

    /**
     * Page cache key of the left tree's JSON. The group tab's tree uses this key plus
     * GROUP_TAB_SUFFIX.
     */
    protected static final String LEFT_TREE_CACHE = "lefttree";
    protected static final String GROUP_TAB_SUFFIX = "_grouptab";
    private static final String BILL_LIST = "billlistap";
    private static final String EXAMINE_FORM = "eb_examine";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl(BILL_LIST);
        billList.addHyperClickListener(this);
        this.addTreeNodeClickListener(this, "treeviewap");
    }

    /** Listens to the clicks on the nodes of the named trees. */
    protected void addTreeNodeClickListener(TreeNodeClickListener listener, String... treeKeys) {
        for (String key : treeKeys) {
            TreeView treeView = this.getControl(key);
            // Keys without a tree on the form are skipped, so a subclass may list trees its form
            // lacks.
            if (treeView != null) {
                treeView.addTreeNodeClickListener(listener);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Delegates so that subclasses can supply their own provider by overriding
        // createListDataProvider.
        createListDataProvider(args);
    }

    /** The list's data provider; by default the platform's. */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = getModelIdAfterCreateNewData();
        // A null or 0 model leaves the model field and the cached "KEY_MODEL_ID" untouched.
        if (modelId != null && modelId != 0L) {
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
        pageRefresh();
    }

    /** The model of the new list, or null to keep the form's own. */
    protected Long getModelIdAfterCreateNewData() {
        return getModelId();
    }

    /** Fills the tree again and lists the rules. */
    protected void pageRefresh() {
        initBillList();
    }

    /** The model chosen in the form's model field, else the form's model. */
    protected Long getCurModelId() {
        Object model = this.getModel().getValue("model");
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        }
        return getModelId();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        examineGroupTabFilter(e);
        // The model filter is always added, whatever node is clicked.
        e.getQFilters().add(new QFilter("model", QCP.equals, getModelId()));
    }

    /**
     * Limits the rules to the clicked node: a business model node (level 2) to that business
     * model's rules, a category node to the rules of the category and of its sub categories; the
     * root limits nothing.
     */
    protected void examineGroupTabFilter(SetFilterEvent e) {
        TreeNode root = getLeftTreeViewRootNode();
        String clickId = this.getPageCache().get(CLICK_NODE_CACHE);
        // A clicked id that is not found in the cached tree gives no node filter.
        TreeNode clicked = root == null || clickId == null ? null : root.getTreeNode(clickId, 20);
        // The root, or a node without data, limits nothing beyond the model.
        if (clicked == null || clicked.getData() == null || clicked.getId().equals(root.getId())) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) clicked.getData();
        Object businessModelId = data.get("businessModelId");
        // "0" means the node has no business model.
        if (businessModelId != null && !"0".equals(businessModelId.toString())) {
            e.getQFilters().add(new QFilter("businessmodel", QCP.equals, Long.valueOf(businessModelId.toString())));
        }
        // A level-2 node is a business model and is limited only by it. Any other node limits by
        // group to itself and every sub category; e.g. category 11 with children 12 and 13 gives
        // group in (11, 12, 13).
        if (!"2".equals(String.valueOf(data.get("level")))) {
            List<Long> categoryIds = new ArrayList<>(16);
            collectIds(clicked, categoryIds);
            e.getQFilters().add(new QFilter("group", QCP.in, categoryIds));
        }
    }

    private void collectIds(TreeNode node, List<Long> ids) {
        // Node ids must be numeric text, or Long.valueOf throws.
        ids.add(Long.valueOf(node.getId()));
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectIds(child, ids);
            }
        }
    }

    @Override
    protected TreeView getLeftTreeView() {
        return (TreeView) this.getControl("treeviewap");
    }

    @Override
    protected TreeNode getLeftTreeViewRootNode() {
        String json = this.getPageCache().get(LEFT_TREE_CACHE);
        return json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    /** Opens every node of the tree. */
    protected void spreadAllNode(TreeNode node) {
        if (node == null) {
            return;
        }
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                spreadAllNode(child);
            }
        }
    }

    /** Caches the tree's root; the group tab's tree under its own key. */
    protected void putLeftRootToCache(TreeNode root, boolean isGroupTab) {
        // The group tab's tree has its own key so the two trees do not overwrite each other.
        this.getPageCache().put(isGroupTab ? LEFT_TREE_CACHE + GROUP_TAB_SUFFIX : LEFT_TREE_CACHE, SerializationUtils.toJsonString(root));
    }

    /** Caches the clicked node's id; the group tab's under its own key. */
    protected void putClickNodeToCache(String nodeId, boolean isGroupTab) {
        String key = isGroupTab ? CLICK_NODE_CACHE + GROUP_TAB_SUFFIX : CLICK_NODE_CACHE;
        if (nodeId == null) {
            // A null id removes the cached click, so the list falls back to the whole model.
            this.getPageCache().remove(key);
        } else {
            this.getPageCache().put(key, nodeId);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        putClickNodeToCache(evt.getNodeId() == null ? null : evt.getNodeId().toString(), false);
        // The list is rebuilt so that setFilter applies the newly clicked node.
        initBillList();
    }

    /** The rule opens in hyperLinkClick, with its params; the list's own opening of the row is cancelled. */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the platform's opening leaves hyperLinkClick as the only place the rule is
        // opened, so it opens once.
        args.setCancel(true);
    }

    /**
     * A new rule opens as the linked ones do (base data, its params given here; the list's own
     * opening is cancelled): with the clicked node's business model and, when the node is a
     * category, the category.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Rows that have a pk open the platform's way. Only new rules are handled here.
        if (e.getParameter().getPkId() != null) {
            return;
        }
        e.setCancel(true);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(EXAMINE_FORM);
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.setCustomParam("model", getModelId());
        String clickId = this.getPageCache().get(CLICK_NODE_CACHE);
        if (clickId != null) {
            DynamicObject category = QueryServiceHelper.queryOne("eb_examinecategory", "businessmodel",
                    new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(clickId))});
            // When the clicked id is not a category, the node is taken as a business model and its
            // id is passed as businessmodel. "group" is set only for a category.
            parameter.setCustomParam("businessmodel", category == null ? Long.valueOf(clickId) : category.getLong("businessmodel"));
            if (category != null) {
                parameter.setCustomParam("group", clickId);
            }
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * A link in the list opens the rule (base data), with the params its edit form reads: the
     * model and the rule's business model.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        BillList billList = this.getControl(BILL_LIST);
        Object pkId = billList.getFocusRowPkId();
        // With no focused row, nothing opens.
        if (pkId == null) {
            return;
        }
        DynamicObject examine = QueryServiceHelper.queryOne(EXAMINE_FORM, "businessmodel",
                new QFilter[]{new QFilter("id", QCP.equals, pkId)});
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(EXAMINE_FORM);
        parameter.setPkId(pkId);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.setCustomParam("model", getModelId());
        // Null when the rule row is not found.
        parameter.setCustomParam("businessmodel", examine == null ? null : examine.getLong("businessmodel"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
