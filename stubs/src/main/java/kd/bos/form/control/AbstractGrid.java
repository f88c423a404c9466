// Stand-in for the host platform: the base of grids: their state (selection, paging).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class AbstractGrid extends Control {
    public AbstractGrid() {
    }

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }
}
