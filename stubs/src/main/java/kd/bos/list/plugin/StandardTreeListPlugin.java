// Stand-in for the host platform: the base of tree list plugins (a tree on the left, the list of the node clicked on the right).
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
