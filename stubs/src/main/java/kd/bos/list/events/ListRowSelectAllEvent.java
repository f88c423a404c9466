// Stand-in for the host platform: all rows of a list selected.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
