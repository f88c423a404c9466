// Stand-in for the host platform: a tree control: its nodes, the focused, selected and checked nodes, and its listeners.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class TreeView extends Control {
    public TreeView() {
    }

    public TreeView(String key, IFormView view) {
        super(key, view);
    }
}
