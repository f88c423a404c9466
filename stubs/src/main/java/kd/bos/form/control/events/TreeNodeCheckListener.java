// Stand-in for the host platform: hears the checks on a tree's nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
