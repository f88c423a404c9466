// Stand-in for the host platform: a grid view of list rows.
package kd.bos.list;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class ListGridView extends Control {
    public ListGridView() {
    }

    public ListGridView(String key, IFormView view) {
        super(key, view);
    }
}
