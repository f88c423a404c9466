// Stand-in for the host platform: the tree model of a tree list form.
package kd.bos.mvc.list;

public class TreeListModel {
}
