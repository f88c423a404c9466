// Stand-in for the host platform: a label; it keeps its text.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Label extends Control {
    private String text;
    private String tip;

    public Label() {
    }

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Hides the label's tip. */
    public void hideTips() {
        tip = null;
    }
}
