// Stand-in for the host platform: a split container: its panels may be hidden or collapsed.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Keeps hidden flags per side and collapsed flags per key; unset entries and a null hide read
 * false.
 */
public class SplitContainer extends Control {
    private final Map<SplitDirection, Boolean> hidden = new LinkedHashMap<>();
    private final Map<String, Boolean> collapsed = new LinkedHashMap<>();

    public SplitContainer() {
    }

    public SplitContainer(String key, IFormView view) {
        super(key, view);
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
    }

    public void hidePanel(SplitDirection direction, Boolean hide) {
        hidden.put(direction, hide != null && hide);
    }

    public boolean isPanelHidden(SplitDirection direction) {
        return Boolean.TRUE.equals(hidden.get(direction));
    }

    public void setCollapse(String panelKey, boolean collapse) {
        collapsed.put(panelKey, collapse);
    }

    public boolean isCollapsed(String panelKey) {
        return Boolean.TRUE.equals(collapsed.get(panelKey));
    }
}
