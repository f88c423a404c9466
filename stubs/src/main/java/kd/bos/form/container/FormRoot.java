// Stand-in for the host platform: the root container of a form.
package kd.bos.form.container;

import kd.bos.form.IFormView;

public class FormRoot extends Container {
    public FormRoot() {
    }

    public FormRoot(String key, IFormView view) {
        super(key, view);
    }
}
