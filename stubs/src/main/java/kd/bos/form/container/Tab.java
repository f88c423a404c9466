// Stand-in for the host platform: a tab control: its pages, the page shown, and its select listeners.
package kd.bos.form.container;

import kd.bos.form.IFormView;

public class Tab extends Container {
    public Tab() {
    }

    public Tab(String key, IFormView view) {
        super(key, view);
    }
}
