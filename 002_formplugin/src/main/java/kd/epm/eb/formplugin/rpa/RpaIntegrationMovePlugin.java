/*
 * Lets the user pick a target category in a category tree and moves one or more RPA integrations
 * into it. beforeBindData builds the tree for the model passed by the caller, caches the
 * serialized tree and focuses the integrations' current category. The search box works on that
 * cached copy, not on the view. On save, the focused node is compared with the starting category;
 * if they differ, the category id of every passed integration is updated and the new node id is
 * returned to the parent before the view closes.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.common.constant.MessageConstant;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.integrationcate.IntegrationCateTree;
import kd.epm.eb.common.tree.integrationcate.IntegrationCateTreeBuild;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

public class RpaIntegrationMovePlugin extends AbstractFormPlugin {
    private static final String ROW_LIST = "rowlist";
    private static final String FOCUS = "focus";
    private static final String SEARCH_AP = "searchap";
    private static final String CATE_TREE = "catetree";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 侦听按钮事件
        this.addClickListeners("btn_save", "close");
        // 侦听树形事件
        TreeView tview = this.getControl(CATE_TREE);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
            }
        });
        Search se = this.getControl(SEARCH_AP);
        // The text is lowercased and trimmed only after the empty test. A text of only spaces
        // therefore becomes "", which every node contains, so every node matches.
        se.addEnterListener(event -> {
            if (event.getText() != null && !"".equals(event.getText())) {
                searchMember(event.getText().toLowerCase().trim());
            } else {
                this.getPageCache().put(ROW_LIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // cateId is the category the integrations currently sit in. moveIntegration reads it again
        // to detect a move to the same place.
        String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("cateId");
        // 初始化树
        TreeModel<IntegrationCateTree> treeModel = this.initTree();
        // 根据节点ID，查询当前节点对象
        ITreeNode currentNode = treeModel.searchByNodeId(IDUtils.toLong(nodeId));
        // 查询父节点ID
        String parentId = currentNode.getParent() == null ? null : currentNode.getParent().getId().toString();
        // 聚焦当前节点
        TreeView treeview = this.getControl(CATE_TREE);
        treeview.focusNode(new TreeNode(parentId, nodeId, null));
    }

    private TreeModel<IntegrationCateTree> initTree() {
        TreeView treeview = this.getControl(CATE_TREE);
        Long modelId = getModelId();
        // 构建树结构
        IntegrationCateTree root = IntegrationCateTreeBuild.getIntegrationCateTree(modelId);
        TreeModel<IntegrationCateTree> treeModel = new TreeModel<>(root);
        // The root TreeNode is kept as JSON under treeCacheName because searchMember rebuilds the
        // tree from this cache.
        TreeNode treeNode = treeModel.buildEntryTree(treeview);
        // 分页缓存
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam());
        treeModel.cache2page(this.getPageCache());
        // 聚焦根节点
        treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
        return treeModel;
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_save".equals(key)) {
            moveIntegration();
            // The view closes after save whether or not anything moved.
            this.getView().close();
        }
    }

    private void moveIntegration() {
        String newNodeId = ((TreeView) this.getControl(CATE_TREE)).getTreeState().getFocusNodeId();
        String oldNodeId = (String) this.getView().getFormShowParameter().getCustomParam("cateId");
        // Keeping the same category skips the update and returns nothing to the parent.
        if (oldNodeId.equals(newNodeId)) {
            return;
        }
        // integrationId holds a list of ids here, so several integrations are moved by one update
        // call.
        List<Long> integrationIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("integrationId");
        RpaIntegrationDao.getInstance().updateCateId(integrationIds, IDUtils.toLong(newNodeId));
        this.getView().returnDataToParent(newNodeId);
    }

    private void searchMember(String text) {
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("treeCacheName"), TreeNode.class);
        TreeView mTree = this.getControl(CATE_TREE);
        List<TreeNode> treeNodes = new ArrayList<>(16);
        // The cached tree is walked twice. The first pass collects nodes containing the text. The
        // second pass uses "" to collect every node, and all of them are opened so matches inside
        // collapsed branches become visible.
        this.getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> allTreeNodes = new ArrayList<>(16);
        this.getTreeNodeListByText(root, allTreeNodes, "");
        for (TreeNode treeNode : allTreeNodes) {
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(allTreeNodes);
        if (treeNodes.size() > 0) {
            // The matches are cached with focus index 0, and the first match in depth-first order
            // is focused.
            this.getPageCache().put(ROW_LIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            //高亮
            TreeNode asd = treeNodes.get(0);
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
            mTree.updateNode(asd);
            mTree.focusNode(asd);
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("暂无相关数据。",
                            "RpaIntegrationMovePlugin_0",
                            "epm-eb-formplugin",
                            new Object[0]));
        }
    }

    private void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Matching is a case-insensitive substring test on the node text, with each parent checked
        // before its children. For example, the text "cost" matches a node named "Cost Center".
        if ((node.getText()).toLowerCase().contains(text.toLowerCase())) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
    }
}
