package kd.epm.eb.ebSpread.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The keyed attributes a spread cell or sheet carries (dimension number, member number and name,
 * float index, scope, ...): a map with the spread's accessor names.
 */
public class UserObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public UserObject() {
        super(8);
    }

    public UserObject(Map<String, Object> values) {
        // The given entries are copied into this map; null gives an empty one.
        super(values == null ? new LinkedHashMap<>(8) : values);
    }

    /**
     * These are aliases of get and put under the spread's accessor names.
     */
    public Object getUserObject(String key) {
        return get(key);
    }

    public void setUserObject(String key, Object value) {
        put(key, value);
    }
}
