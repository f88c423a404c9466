package kd.epm.eb.common.tree.integrationcate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds a model's tree of integration scheme categories (eb_rpa_integration_cate) from the entity
 * store: each category under its parent, siblings by sequence.
 */
public class IntegrationCateTreeBuild {

    private static final String ENTITY_NAME = "eb_rpa_integration_cate";

    private IntegrationCateTreeBuild() {
    }

    /**
     * The model's category tree: its root is the category without a parent (parent 0); null when the
     * model has no category.
     */
    public static IntegrationCateTree getIntegrationCateTree(Long modelId) {
        Map<Long, IntegrationCateTree> nodes = new LinkedHashMap<>(16);
        Map<Long, Long> parents = new LinkedHashMap<>(16);
        // Ordered by sequence. The map keeps that order, so siblings are added in it and the first
        // parentless row becomes the root.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_NAME, "id,number,name,parent,sequence",
                new QFilter[]{new QFilter("model", "=", modelId)}, "sequence")) {
            long id = row.getLong("id");
            nodes.put(id, new IntegrationCateTree(id, row.getString("number"), row.getString("name"), row));
            // Parent 0 matches no id, so such a category becomes a root candidate.
            parents.put(id, row.getLong("parent"));
        }
        IntegrationCateTree root = null;
        for (IntegrationCateTree node : nodes.values()) {
            IntegrationCateTree parent = nodes.get(parents.get(node.getId()));
            // A missing or self parent makes a root candidate. Only the first one in sequence
            // becomes the root; later ones and their subtrees stay out of the tree.
            if (parent == null || parent == node) {
                if (root == null) {
                    root = node;
                }
            } else {
                parent.addChild(node);
            }
        }
        return root;
    }
}
