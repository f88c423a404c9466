package kd.epm.eb.business.billlist;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据结构（eb_structofbill）：应用与其下的单据。
 */
public class BillListUtil {

    private static final String BILL_STRUCT = "eb_structofbill";

    /**
     * The tree of the bill structure under a root node: each node's id is the row id, its text
     * the name, its data the number; a node whose parent is not in the structure hangs on the root.
     */
    public TreeNode getUserBillTree() {
        // The root has id "0". Nodes with no parent in the structure are hung on it.
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("单据结构", "BillListUtil_0", "epm-eb-business", new Object[0]), true);
        Map<String, TreeNode> nodes = new LinkedHashMap<>(64);
        Map<String, String> parents = new LinkedHashMap<>(64);
        // Rows are sorted by number, and the LinkedHashMap keeps that order, so siblings appear by
        // number.
        for (DynamicObject row : QueryServiceHelper.query(BILL_STRUCT, "id,name,number,parent.id", null, "number")) {
            String id = row.getString("id");
            TreeNode node = new TreeNode(null, id, row.getString("name"), row.getString("number"));
            nodes.put(id, node);
            // Parents are linked only after all rows are read, so a parent may come after its
            // child in the query.
            parents.put(id, row.getString("parent.id"));
        }
        nodes.forEach((id, node) -> {
            TreeNode parent = nodes.get(parents.get(id));
            // A missing parent, or a node that names itself as parent, goes under the root.
            if (parent == null || parent == node) {
                parent = root;
            }
            node.setParentid(parent.getId());
            parent.addChild(node);
        });
        return root;
    }
}
