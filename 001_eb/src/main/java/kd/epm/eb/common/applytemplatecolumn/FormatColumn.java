/*
 * Serializable display setting for one column, matched by key: its title and whether it is visible
 * and frozen. Both flags are primitive booleans, so a new instance starts hidden and unfrozen
 * until the setters are called.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class FormatColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private boolean visible;
    private boolean freeze;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
