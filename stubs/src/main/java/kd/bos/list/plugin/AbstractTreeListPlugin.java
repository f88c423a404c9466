// Stand-in for the host platform: the base of plugins of list forms with a tree.
package kd.bos.list.plugin;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
}
