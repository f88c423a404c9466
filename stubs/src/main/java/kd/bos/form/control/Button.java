// Stand-in for the host platform: a button.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Button extends Control {
    private String caption;

    public Button() {
    }

    public Button(String key, IFormView view) {
        super(key, view);
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
