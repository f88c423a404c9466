// Stand-in for the host platform: an attachment panel: the files attached, and its upload listeners.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class AttachmentPanel extends Control {
    public AttachmentPanel() {
    }

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }
}
