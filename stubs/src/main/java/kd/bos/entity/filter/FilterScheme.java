// Stand-in for the host platform: a saved filter scheme of a form: its name, the filter values as JSON, and whether
// it is the user's default or shared.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterScheme implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String scheme;
    private boolean isDefault;
    private boolean shared;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The filter values as JSON (e.g. {"custfilters": "..."}). */
    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
