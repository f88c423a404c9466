// Stand-in for the host platform: a container of controls (a panel).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private boolean collapse;
    public Container() {
    }

    public Container(String key, IFormView view) {
        super(key, view);
    }

    /** The controls in the container. */
    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
