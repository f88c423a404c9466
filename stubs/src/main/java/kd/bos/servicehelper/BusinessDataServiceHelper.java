// Stand-in for the host platform: loads and makes whole data entities from the in-memory entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(kd.bos.stub.EntityTables.declare(new DynamicObjectType(entity)));
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return EntityStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = EntityStore.load(entity, filters);
        EntityStore.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    /** At most top rows, in the order given. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = load(entity, select, filters, orderBy);
        return top >= 0 && rows.length > top ? java.util.Arrays.copyOf(rows, top) : rows;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = EntityStore.find(type.getName(), pk);
            if (d != null) {
                out.add(EntityStore.copy(d));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject d = EntityStore.find(entity, pk);
        if (d == null) {
            throw new IllegalStateException("数据已被删除: " + entity + " " + pk);
        }
        return EntityStore.copy(d);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingleFromCache(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        DynamicObject d = EntityStore.find(entity, pk);
        return d == null ? null : EntityStore.copy(d);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    /** Whole entities of the filter, keyed by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, select, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject d : load(entity, select, filters, orderBy)) {
            out.put(d.getPkValue(), d);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject d : load(pks, new DynamicObjectType(entity))) {
            out.put(d.getPkValue(), d);
        }
        return out;
    }

    public static void removeCache(DynamicObjectType type) {
        // nothing is cached apart from the store itself
    }

    /** Saves data entities of the type into the store (giving new ones an id). */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = EntityStore.save((DynamicObject) dataEntities[i]);
        }
        return ids;
    }
}
