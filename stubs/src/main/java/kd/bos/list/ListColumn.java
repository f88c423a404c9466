// Stand-in for the host platform: a column of a list: the list field it shows, its caption, visibility and order.
package kd.bos.list;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class ListColumn extends Control {
    public ListColumn() {
    }

    public ListColumn(String key, IFormView view) {
        super(key, view);
    }
}
