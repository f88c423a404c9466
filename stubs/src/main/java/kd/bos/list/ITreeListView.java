// Stand-in for the host platform: the tree of a tree list form.
package kd.bos.list;

public interface ITreeListView {
}
