// Stand-in for the host platform: the list of items picked in an F7 (shown beside it).
package kd.bos.list;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class F7SelectedList extends Control {
    public F7SelectedList() {
    }

    public F7SelectedList(String key, IFormView view) {
        super(key, view);
    }
}
