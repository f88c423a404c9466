// Stand-in for the host platform: an embedded page: the messages posted to it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class IFrame extends Control {
    public IFrame() {
    }

    public IFrame(String key, IFormView view) {
        super(key, view);
    }
}
