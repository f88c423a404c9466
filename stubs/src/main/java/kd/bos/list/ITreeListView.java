// Stand-in for the host platform: the tree of a tree list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView {
    ITreeModel getTreeModel();
}
