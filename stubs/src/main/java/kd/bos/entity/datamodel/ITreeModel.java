// Stand-in for the host platform: the tree model of a tree list: its root node and the filter of its nodes.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    List<QFilter> getTreeFilter();

    void setTreeFilter(List<QFilter> treeFilter);
}
