// Stand-in for the host platform: hears the clicks on a tree's nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}
