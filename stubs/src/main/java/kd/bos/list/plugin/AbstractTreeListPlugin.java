// Stand-in for the host platform: the base of plugins of list forms with a tree (the tree model, and its initialization).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    private final TreeListModel treeModel = new TreeListModel();
    private final ITreeListView treeListView = () -> treeModel;

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    /** The tree is set up (after the plugins' initialize): its root and filter may be set here. */
    public void initializeTree(EventObject e) {
    }

    @Override
    public void initialize() {
        initializeTree(new EventObject(getView()));
    }
}
