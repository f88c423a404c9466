// Stand-in for the host platform: a toolbar, whose items fire beforeItemClick/itemClick.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Toolbar extends Control {
    public Toolbar() {
    }

    public Toolbar(String key, IFormView view) {
        super(key, view);
    }

    /** Clicks an item of the toolbar, as a user would (beforeItemClick, itemClick, then its operation). */
    public void itemClick(String itemKey, String operationKey) {
        ((kd.bos.stub.FormView) view).itemClick(key, itemKey);
    }
}
