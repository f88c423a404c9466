// Stand-in for the host platform: a page of a tab control.
package kd.bos.form.container;

import kd.bos.form.IFormView;

public class TabPage extends Container {
    public TabPage() {
    }

    public TabPage(String key, IFormView view) {
        super(key, view);
    }
}
