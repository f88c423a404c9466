// Stand-in for the host platform: a spread sheet control.
package kd.bos.form.spread;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Spread extends Control {
    public Spread() {
    }

    public Spread(String key, IFormView view) {
        super(key, view);
    }
}
