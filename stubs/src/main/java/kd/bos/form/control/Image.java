// Stand-in for the host platform: an image control: its url.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Image extends Control {
    public Image() {
    }

    public Image(String key, IFormView view) {
        super(key, view);
    }
}
