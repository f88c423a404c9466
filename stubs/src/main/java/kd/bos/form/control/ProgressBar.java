// Stand-in for the host platform: a progress bar: started, it asks its listeners for the progress.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class ProgressBar extends Control {
    public ProgressBar() {
    }

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }
}
