/*
 * Key-value store of parameters shared within a group, read back by type and cleared by release.
 */
package kd.epm.eb.business.ebupgrades.context;

import java.util.HashMap;
import java.util.Map;

public class GroupContext {
    /**
     * 组内全局变量
     */
    private Map<String, Object> params = new HashMap<>(16);

    /**
     * Unchecked cast, so a wrong expected type shows up as a ClassCastException at the caller's
     * assignment, not here.
     */
    public <T> T getParam(String paramKey) {
        return (T) params.get(paramKey);
    }

    public void addParam(String paramKey, Object value) {
        params.put(paramKey, value);
    }

    public void release() {
        params.clear();
    }

}
