package kd.epm.eb.common.tree.integrationcate;

import kd.epm.eb.common.tree.AbstractTreeNode;

/**
 * A category of integration schemes (eb_rpa_integration_cate) in its model's category tree; its data
 * is the category's row.
 */
public class IntegrationCateTree extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    /**
     * The data is the category's query row when built by IntegrationCateTreeBuild.
     */
    public IntegrationCateTree(Long id, String number, String name, Object data) {
        super(id, number, name, data);
    }
}
