// Stand-in for the host platform: items removed from an F7's picked list: the removed item (or all).
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    /** The removed item's value, or null when all were removed. */
    public Object getParam() {
        return param;
    }
}
