package kd.epm.eb.formplugin.model.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.plugin.AllFuncPermTreeUtil;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The function permission tree of the budgeting permission forms: the apps shown under a cloud are
 * those of the comma separated app numbers the form was opened with (e.g. "bgm,eb,bgmd,bgc"); the
 * rest is the platform's tree.
 */
public class EpmAllFuncPermTreeUtil extends AllFuncPermTreeUtil {

    /**
     * These are the app numbers that cloud nodes are narrowed to; when the set is empty, the
     * platform tree is used unchanged.
     */
    private final Set<String> appNums = new HashSet<>(16);
    private Long curSelDimObjId;
    private Boolean isRole = Boolean.FALSE;
    private Boolean isNewEb = Boolean.FALSE;

    /**
     * The tree of the user direct assign form, for the selected dimension object (model).
     */
    public EpmAllFuncPermTreeUtil(TreeView treeView, String appNum, String dimType, Long curSelDimObjId) {
        super(treeView, appNum, dimType);
        this.curSelDimObjId = curSelDimObjId;
        initAppNums(appNum);
    }

    /**
     * The tree of the role form; isNewEb tells whether the role is edited from the new budgeting.
     */
    public EpmAllFuncPermTreeUtil(TreeView treeView, String appNum, String dimType, Boolean isRole, Boolean isNewEb) {
        super(treeView, appNum, dimType);
        this.isRole = isRole;
        this.isNewEb = isNewEb;
        initAppNums(appNum);
    }

    private void initAppNums(String appNum) {
        if (appNum != null && !appNum.trim().isEmpty()) {
            // Spaces around items and empty items are dropped, so "bgm, eb,," gives bgm and eb.
            Arrays.stream(appNum.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(appNums::add);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId() == null ? "" : evt.getNodeId().toString();
        // Only cloud nodes ("<cloud id>#cloud") are narrowed, and only when app numbers were
        // given; every other node goes to the platform.
        if (!nodeId.endsWith("#cloud") || appNums.isEmpty()) {
            super.queryTreeNodeChildren(evt);
            return;
        }
        TreeNode node = treeView.find(nodeId);
        // A cloud node whose children are already in the tree is left as it is, so expanding it
        // again adds no duplicate app nodes.
        if (node != null && node.getChildren() != null && !node.getChildren().isEmpty()) {
            return;
        }
        // E.g. "123#cloud" gives cloud id "123".
        String cloudId = nodeId.substring(0, nodeId.length() - "#cloud".length());
        List<TreeNode> children = new ArrayList<>(16);
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name", new QFilter("bizcloud", "=", cloudId).toArray())) {
            if (appNums.contains(app.getString("number"))) {
                // App nodes get the id "<app id>#app" under the cloud node.
                children.add(new TreeNode(nodeId, app.getString("id") + "#app", app.getString("name")));
            }
        }
        treeView.addNodes(children);
    }

    /**
     * Loads the children of the event's node; with loadAll the children's own children are loaded
     * too, down to the forms, so that every permission node of the branch is in the tree.
     */
    public void queryTreeNodeChildren(TreeNodeEvent evt, boolean loadAll) {
        queryTreeNodeChildren(evt);
        if (!loadAll || evt.getNodeId() == null) {
            return;
        }
        TreeNode node = treeView.find(evt.getNodeId().toString());
        if (node == null || node.getChildren() == null) {
            return;
        }
        // The loop runs over a copy of the child list, so nodes added by the recursive loads do
        // not disturb it.
        for (TreeNode child : new ArrayList<>(node.getChildren())) {
            // Nodes ending in "#entity" are not expanded, which ends the recursion.
            if (!child.getId().endsWith("#entity")) {
                queryTreeNodeChildren(new TreeNodeEvent(evt.getSource(), node.getId(), child.getId()), true);
            }
        }
    }
}
