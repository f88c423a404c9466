// Stand-in for the host platform: a toolbar, whose items fire beforeItemClick/itemClick.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Toolbar extends Control {
    public Toolbar() {
    }

    public Toolbar(String key, IFormView view) {
        super(key, view);
    }
}
