// Stand-in for the host platform: data entity helpers.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {
    /**
     * Clones a data entity: entry rows are cloned too, references stay shared. With {@code onlyDbProperty} false
     * every property is taken (the stand-in keeps no non-database properties apart); with {@code clearPrimaryKeyValue}
     * the clone and its entry rows lose their ids, so a save stores them as new records.
     */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject c = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), c);
                for (DynamicObject row : from) {
                    to.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                v = to;
            }
            c.set(e.getKey(), v);
        }
        if (clearPrimaryKeyValue) {
            c.values().remove("id");
        }
        return c;
    }
}
