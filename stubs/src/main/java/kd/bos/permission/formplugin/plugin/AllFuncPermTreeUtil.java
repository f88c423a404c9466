// Stand-in for the host platform: fills the function permission tree of a permission form as nodes open: under
// "root#FIRST" the clouds (bos_devportal_bizcloud, node ID#cloud), under a cloud its apps (bos_devportal_bizapp with
// bizcloud, node ID#app), under an app its forms (bos_formmeta with bizappid, node NUMBER#entity).
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class AllFuncPermTreeUtil implements TreeNodeQueryListener {
    public static final String ROOT_ID = "root#FIRST";
    protected final TreeView treeView;
    protected final String appNum;
    protected final String dimType;

    /** The tree of a form for an app (appNum, may be empty) and permission dimension type (e.g. bos_org). */
    public AllFuncPermTreeUtil(TreeView treeView, String appNum, String dimType) {
        this.treeView = treeView;
        this.appNum = appNum;
        this.dimType = dimType;
    }

    /** Adds the children of the opened node to the tree (once). */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId() == null ? ROOT_ID : evt.getNodeId().toString();
        TreeNode node = treeView.find(nodeId);
        if (node != null && node.getChildren() != null && !node.getChildren().isEmpty()) {
            return;
        }
        List<TreeNode> children = new ArrayList<>();
        if (ROOT_ID.equals(nodeId) || nodeId.isEmpty()) {
            for (DynamicObject cloud : EntityStore.list("bos_devportal_bizcloud")) {
                children.add(new TreeNode(ROOT_ID, cloud.getPkValue() + "#cloud", cloud.getString("name")));
            }
        } else if (nodeId.endsWith("#cloud")) {
            String cloudId = nodeId.substring(0, nodeId.length() - "#cloud".length());
            for (DynamicObject app : EntityStore.list("bos_devportal_bizapp", new QFilter("bizcloud", "=", cloudId))) {
                if (appNum == null || appNum.isEmpty() || appNum.equals(app.getString("number"))) {
                    children.add(new TreeNode(nodeId, app.getPkValue() + "#app", app.getString("name")));
                }
            }
        } else if (nodeId.endsWith("#app")) {
            String appId = nodeId.substring(0, nodeId.length() - "#app".length());
            for (DynamicObject form : EntityStore.list("bos_formmeta", new QFilter("bizappid", "=", appId))) {
                children.add(new TreeNode(nodeId, form.getString("number") + "#entity", form.getString("name")));
            }
        }
        treeView.addNodes(children);
    }
}
