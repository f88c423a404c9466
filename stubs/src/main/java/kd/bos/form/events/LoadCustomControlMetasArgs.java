// Stand-in for the host platform: a view asking its plugins for the metadata of controls they add at run time.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    /** The control metadata added by the plugins (one map a control; its "id"/"key" names the control). */
    public List<Map<String, Object>> getItems() {
        return items;
    }
}
