/*
 * Shows a scheme tree on the left and filters the bill list on the right by the clicked node. The
 * clicked node id lives in the page cache: treeNodeClick stores it and refreshes the list,
 * setFilter splits it back into field filters, and initSchemeTree focuses it again after a
 * rebuild. Every list query and every F7 opened from the list is limited to the current model.
 */
package kd.epm.eb.formplugin.applybill.util;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 预算申报单列表的公共部分：左侧方案树（数据类型_年度_版本_方案_组织）、右侧单据列表按所选节点过滤、
 * 组织等基础资料按体系过滤。
 */
public class BgApplyBillListBasePlugin extends AbstractListPlugin implements TreeNodeClickListener {

    protected static final String TREE_KEY = "treeviewap";
    protected static final String BILL_LIST_KEY = "billlistap";
    protected static final String ROOT_ID = "root";
    /**
     * Page-cache key holding the id of the last clicked tree node, which survives tree rebuilds
     * and list refreshes.
     */
    private static final String CACHE_FOCUS_NODE = "focusNodeId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREE_KEY);
        // Forms that have no tree control skip the listener instead of failing.
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initSchemeTree();
    }

    /**
     * 方案树：体系下各方案分配记录（数据类型、年度、版本、方案）为一层，其下是方案业务范围中组织维度的成员，
     * 节点 id 为 数据类型_年度_版本_方案[_组织]。
     */
    protected void initSchemeTree() {
        TreeView treeView = this.getControl(TREE_KEY);
        // Clearing first lets the tree be rebuilt on a later call without duplicating nodes.
        treeView.deleteAllNodes();
        TreeNode root = new TreeNode(null, ROOT_ID, ResManager.loadKDString("申报方案", "BgApplyBillListBasePlugin_0",
                "epm-eb-formplugin", new Object[0]), true);
        Long modelId = getModelId();
        // Without a model there are no assignment records to read, so only the root is shown.
        if (modelId == null || modelId == 0L) {
            treeView.addNode(root);
            return;
        }
        IModelCacheHelper modelCache = getIModelCacheHelper();
        DynamicObjectCollection records = ReportSchemeAssignService.getInstance().queryRecordByModel(modelId);
        List<TreeNode> children = new ArrayList<>(16);
        for (DynamicObject record : records) {
            Long schemeId = IDUtils.toLong(record.get("scheme"));
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("eb_rptscheme", "id,name,bizrange",
                    new QFilter[]{new QFilter("id", "=", schemeId)});
            // An assignment record whose scheme cannot be loaded gets no node at all.
            if (scheme == null) {
                continue;
            }
            // Scheme node id from the record's data type, year, version and scheme ids, for
            // example 1_2_3_4; setFilter relies on this order.
            String schemeNodeId = IDUtils.toLong(record.get("datatype")) + "_" + IDUtils.toLong(record.get("year")) + "_"
                    + IDUtils.toLong(record.get("version")) + "_" + schemeId;
            TreeNode schemeNode = new TreeNode(ROOT_ID, schemeNodeId, scheme.getString("name"), true);
            children.add(schemeNode);
            Map<String, Long> views = modelCache.getViewsByBusModel(IDUtils.toLong(scheme.get("bizrange")));
            // The Entity member is looked up in the view that the scheme's business range uses for
            // Entity; the view is null when the range has no views.
            Member entityRoot = modelCache.getMember("Entity", views == null ? null : views.get("Entity"), "Entity");
            addOrgNodes(schemeNode, schemeNodeId, entityRoot);
        }
        root.setChildren(children);
        treeView.addNode(root);
        String focus = this.getPageCache().get(CACHE_FOCUS_NODE);
        // Focus is restored only if the cached node still exists in the rebuilt tree.
        if (focus != null && treeView.find(focus) != null) {
            treeView.focusNode(treeView.find(focus));
        }
    }

    /**
     * Recursively turns each child of the member into a node. The node id is the scheme node id
     * plus the child's own id only, so an org at any depth gets a five-part id such as 1_2_3_4_9.
     */
    private void addOrgNodes(TreeNode parent, String schemeNodeId, Member member) {
        if (member == null || member.getChildren() == null) {
            return;
        }
        List<TreeNode> children = new ArrayList<>(16);
        for (Member child : member.getChildren()) {
            TreeNode node = new TreeNode(parent.getId(), schemeNodeId + "_" + child.getId(), child.getName());
            addOrgNodes(node, schemeNodeId, child);
            children.add(node);
        }
        parent.setChildren(children);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        this.getPageCache().put(CACHE_FOCUS_NODE, String.valueOf(evt.getNodeId()));
        // The refresh reloads the list, and setFilter reads the node id stored just above.
        refleshRightBillList();
    }

    /** 右侧单据列表按所选节点过滤 */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The model filter is added for every query, including when the root or no node is
        // selected.
        e.getQFilters().add(new QFilter("model", "=", getModelId()));
        String focus = this.getPageCache().get(CACHE_FOCUS_NODE);
        if (focus == null || ROOT_ID.equals(focus)) {
            return;
        }
        // For example, 1_2_3_4_9 gives datatype=1, year=2, version=3, applyscheme=4 and org=9. A
        // scheme node has only four parts, so it adds no org filter; extra parts beyond five are
        // ignored.
        String[] ids = focus.split("_");
        String[] fields = {"datatype", "year", "version", "applyscheme", "org"};
        for (int i = 0; i < ids.length && i < fields.length; i++) {
            e.getQFilters().add(new QFilter(fields[i], "=", IDUtils.toLong(ids[i])));
        }
    }

    protected void refleshRightBillList() {
        BillList billList = this.getControl(BILL_LIST_KEY);
        billList.refresh();
    }

    protected Object getFocusRowPkId() {
        BillList billList = this.getControl(BILL_LIST_KEY);
        return billList.getFocusRowPkId();
    }

    /** 用户是否为当前体系的管理员 */
    protected boolean isModelManager(Long userId) {
        // True when the user has root permission on the current model.
        return ModelServiceHelper.isUserHasRootPermByModel(userId, getModelId());
    }

    /** 列表上的基础资料只选当前体系的 */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Adds the model filter to every F7 selection, whatever the field.
        evt.getCustomQFilters().add(new QFilter("model", "=", getModelId()));
    }
}
