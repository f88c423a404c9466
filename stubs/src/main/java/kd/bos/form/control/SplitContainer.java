// Stand-in for the host platform: a split container: its panels may be hidden or collapsed.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class SplitContainer extends Control {
    public SplitContainer() {
    }

    public SplitContainer(String key, IFormView view) {
        super(key, view);
    }
}
