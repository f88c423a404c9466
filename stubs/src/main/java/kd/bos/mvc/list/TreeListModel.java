// Stand-in for the host platform: the tree model of a tree list form: its root node and the filter of its nodes.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private final TreeNode root = new TreeNode("", "0", "");
    private List<QFilter> treeFilter = new ArrayList<>();

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    @Override
    public void setTreeFilter(List<QFilter> treeFilter) {
        this.treeFilter = treeFilter == null ? new ArrayList<>() : treeFilter;
    }
}
