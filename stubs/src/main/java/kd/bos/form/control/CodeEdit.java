// Stand-in for the host platform: a code editor control: its text.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class CodeEdit extends Control {
    private String text;

    public CodeEdit() {
    }

    public CodeEdit(String key, IFormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
