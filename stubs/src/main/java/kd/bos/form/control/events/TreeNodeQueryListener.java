// Stand-in for the host platform: hears a tree asking for a node's children (lazy loading).
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
