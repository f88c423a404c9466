// Stand-in for the host platform: a filter grid: the filter columns it offers and the condition set.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class FilterGrid extends Control {
    public FilterGrid() {
    }

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }
}
