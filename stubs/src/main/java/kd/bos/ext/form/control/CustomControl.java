// Stand-in for the host platform: a custom front-end control; data the plugin sends it is kept (newest last).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<Object> sent = new ArrayList<>();

    public CustomControl() {
    }

    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    /** Sends data to the front end (here: keeps it). */
    public void setData(Object data) {
        sent.add(data);
    }

    /** The data sent so far, oldest first. */
    public List<Object> getSentData() {
        return sent;
    }
}
