// Stand-in for the host platform: the rows of a set of bills by entity key: "billhead" for the bill heads, an entry's
// property name for its rows (entries of entries too).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExtendedDataEntitySet {
    public static final String HEAD_KEY = "billhead";
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    /** Adds the bills and their entry rows (the entity type is the bills' own). */
    public void Parse(DynamicObject[] dataEntities, MainEntityType entityType) {
        for (DynamicObject d : dataEntities) {
            add(HEAD_KEY, d);
        }
    }

    private void add(String key, DynamicObject row) {
        byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(new ExtendedDataEntity(row));
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject child : (DynamicObjectCollection) e.getValue()) {
                    add(e.getKey(), child);
                }
            }
        }
    }

    /** The rows of an entity key (empty when there are none). */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
