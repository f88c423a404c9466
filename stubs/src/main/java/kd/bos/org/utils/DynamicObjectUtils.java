// Stand-in for the host platform: copies the values of one data object into another.
package kd.bos.org.utils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet());
    }

    /**
     * Copies every value but the id and the ignored keys; entry rows are copied as new rows (without ids),
     * references stay shared.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            String key = e.getKey();
            if ("id".equals(key) || ignoreKeys != null && ignoreKeys.contains(key)) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), target);
                for (DynamicObject row : from) {
                    DynamicObject copy = new DynamicObject(row.getDataEntityType());
                    copy(row, copy, Collections.emptySet());
                    to.add(copy);
                }
                v = to;
            }
            target.set(key, v);
        }
    }
}
