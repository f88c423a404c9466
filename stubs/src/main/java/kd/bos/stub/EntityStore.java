// Stand-in for the host platform: the one in-memory entity store of this JVM, keyed by entity name.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private EntityStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The records of an entity; a form standing on another form's entity (its registry line's @entity) reads that one's. */
    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(FormRegistry.entityOf(entity), k -> new LinkedHashMap<>());
    }

    /**
     * The store's records as they are now (a save stores a fresh copy and a delete removes, so keeping the
     * maps of records is enough to come back to this point).
     */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> snap = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : TABLES.entrySet()) {
            snap.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return snap;
    }

    /** Puts the store back as it was at {@link #snapshot()} (a rolled back transaction). */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : ((Map<String, Map<Object, DynamicObject>>) snapshot).entrySet()) {
            TABLES.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
    }

    /** Drops every record of every entity (a test's fresh start). */
    public static synchronized void clear() {
        TABLES.clear();
        EntityTables.cleared();
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    /**
     * Saves a copy of the object (and gives it and its entry rows an id when they have none); a reference property
     * that holds an id is stored as the referenced record. An object from the database (saved before, or loaded for
     * an operation) writes only what changed since, as the host's ORM does: the properties set since, and its
     * entries' rows as it holds them, a row from the database again with only its changes. The object is then from
     * the database, with nothing changed.
     */
    public static synchronized Object save(DynamicObject obj) {
        if (isEmptyId(obj.get("id"))) {
            obj.set("id", newId());
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (isEmptyId(row.get("id"))) {
                        row.set("id", newId());
                    }
                }
            }
        }
        DynamicObject stored = obj.getDataEntityState().getFromDatabase()
                ? table(obj.getDataEntityType().getName()).get(key(obj.getPkValue())) : null;
        DynamicObject copy = stored == null ? copy(obj) : changed(stored, obj);
        StoreReferences.resolve(copy);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy);
        EntityTables.saved(copy);
        loaded(obj);
        return obj.getPkValue();
    }

    /** The stored record with what the object from the database changed since (see {@link #save}). */
    private static DynamicObject changed(DynamicObject stored, DynamicObject obj) {
        DynamicObject c = copy(stored);
        for (String name : obj.getDataEntityState().getDirtyProperties()) {
            c.set(name, obj.values().get(name));
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) e.getValue();
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), c);
                Map<Object, DynamicObject> storedRows = new LinkedHashMap<>();
                if (stored.values().get(e.getKey()) instanceof DynamicObjectCollection) {
                    for (DynamicObject was : (DynamicObjectCollection) stored.values().get(e.getKey())) {
                        storedRows.put(key(was.getPkValue()), was);
                    }
                }
                for (DynamicObject row : from) {
                    DynamicObject storedRow = row.getDataEntityState().getFromDatabase() && !isEmptyId(row.get("id"))
                            ? storedRows.get(key(row.getPkValue())) : null;
                    to.add(storedRow == null ? copy(row) : changed(storedRow, row));
                }
                c.set(e.getKey(), to);
            }
        }
        return c;
    }

    /** Marks the object and its entries' rows as the host holds a record just loaded or saved: from the database, unchanged. */
    public static void loaded(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().getDirtyProperties().clear();
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(EntityStore::loaded);
            }
        }
    }

    /** Writes the properties set on the object into its stored record (a save when there is none). */
    public static synchronized Object update(DynamicObject obj) {
        DynamicObject stored = find(obj.getDataEntityType().getName(), obj.getPkValue());
        if (stored == null) {
            return save(obj);
        }
        DynamicObject merged = copy(stored);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            merged.set(e.getKey(), e.getValue());
        }
        return save(merged);
    }

    private static Object key(Object id) {
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    /** The stored object itself, or null: references point at it so paths like model.name read live data. */
    public static synchronized DynamicObject find(String entity, Object id) {
        if (id == null) {
            return null;
        }
        DynamicObject d = table(entity).get(key(id));
        if (d == null && id instanceof String && ((String) id).matches("-?\\d+")) {
            d = table(entity).get(Long.parseLong((String) id));
        }
        return fresh(d);
    }

    /**
     * The record with its references (of the header and of entry rows) pointing at the referenced records as they
     * are stored now: the host keeps a reference's id, so a record saved since reads back as saved.
     */
    private static DynamicObject fresh(DynamicObject d) {
        if (d != null) {
            for (Map.Entry<String, Object> e : d.values().entrySet()) {
                if (e.getValue() instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) e.getValue();
                    Map<Object, DynamicObject> stored = TABLES.get(FormRegistry.entityOf(ref.getDataEntityType().getName()));
                    DynamicObject now = stored == null ? null : stored.get(key(ref.getPkValue()));
                    if (now != null && now != ref) {
                        e.setValue(now);
                    }
                } else if (e.getValue() instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) e.getValue()).forEach(EntityStore::fresh);
                }
            }
        }
        return d;
    }

    public static synchronized List<DynamicObject> list(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : table(entity).values()) {
            if (QFilter.testAll(fresh(d), filters)) {
                out.add(d);
            }
        }
        return out;
    }

    /** Detached copies of the matching objects, as a load gives them. */
    public static List<DynamicObject> load(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : list(entity, filters)) {
            out.add(copy(d));
        }
        return out;
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> gone = list(entity, filters);
        for (DynamicObject d : gone) {
            table(entity).remove(key(d.getPkValue()));
            EntityTables.deleted(entity, d.getPkValue());
        }
        return gone.size();
    }

    public static synchronized boolean delete(String entity, Object id) {
        boolean gone = table(entity).remove(key(id)) != null;
        if (gone) {
            EntityTables.deleted(entity, id);
        }
        return gone;
    }

    /** Copies an object: its entry rows are copied too, its references stay shared. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject c = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), c);
                for (DynamicObject row : from) {
                    to.add(copy(row));
                }
                v = to;
            }
            c.set(e.getKey(), v);
        }
        return c;
    }

    /**
     * Runs a query: {@code select} is a list like {@code "a, b.c, d as e"} ({@code *} or empty takes every
     * property). A field or filter that goes through an entry gives one row per entry row.
     */
    public static List<DynamicObject> query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = parseSelect(select);
        String entry = entryOf(entity, fields, filters);
        List<DynamicObject> rows = new ArrayList<>();
        Map<DynamicObject, DynamicObject> viewOf = new IdentityHashMap<>();
        for (DynamicObject d : list(entity)) {
            for (DynamicObject view : views(d, entry)) {
                if (!QFilter.testAll(view, filters)) {
                    continue;
                }
                DynamicObject row = project(view, fields);
                viewOf.put(row, view);
                rows.add(row);
            }
        }
        // the order may name a field that is not selected: it is read from the row's record, before top cuts
        sort(rows, orderBy, viewOf::get);
        if (top > 0 && rows.size() > top) {
            return new ArrayList<>(rows.subList(0, top));
        }
        return rows;
    }

    private static List<DynamicObject> views(DynamicObject d, String entry) {
        List<DynamicObject> out = new ArrayList<>();
        Object col = entry == null ? null : d.get(entry);
        if (!(col instanceof DynamicObjectCollection) || ((DynamicObjectCollection) col).isEmpty()) {
            out.add(d);
            return out;
        }
        for (DynamicObject row : (DynamicObjectCollection) col) {
            DynamicObject view = new DynamicObject(d.getDataEntityType());
            view.values().putAll(d.values());
            DynamicObjectCollection one = new DynamicObjectCollection(((DynamicObjectCollection) col).getDynamicObjectType(), view);
            one.add(row);
            view.set(entry, one);
            out.add(view);
        }
        return out;
    }

    private static String entryOf(String entity, List<String[]> fields, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && f.getProperty() != null) {
                    paths.add(f.getProperty());
                }
            }
        }
        for (DynamicObject d : list(entity)) {
            for (String p : paths) {
                int dot = p.indexOf('.');
                if (dot > 0 && d.get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                    return p.substring(0, dot);
                }
            }
        }
        return null;
    }

    public static List<String[]> parseSelect(String select) {
        List<String[]> out = new ArrayList<>();
        if (select == null) {
            return out;
        }
        for (String part : select.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] bits = p.split("(?i)\\s+as\\s+|\\s+");
            out.add(new String[] {bits[0], bits.length > 1 ? bits[bits.length - 1] : bits[0]});
        }
        return out;
    }

    private static DynamicObject project(DynamicObject view, List<String[]> fields) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(view.getDataEntityType().getName()));
        if (fields.isEmpty() || fields.size() == 1 && "*".equals(fields.get(0)[0])) {
            for (Map.Entry<String, Object> e : view.values().entrySet()) {
                Object v = e.getValue();
                row.set(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            return row;
        }
        for (String[] f : fields) {
            List<Object> vals = QFilter.values(view, f[0]);
            Object value = vals.isEmpty() ? null : vals.get(0);
            Object declared = EntityMetadataCache.getDataEntityType(view.getDataEntityType().getName()).getProperty(f[0]);
            if (value == null && (f[0].endsWith(".id") || declared instanceof BasedataProp && !(declared instanceof MulBasedataProp))) {
                // an empty reference's id (or the bare reference, its key column) reads 0, as the host's key column holds it
                value = 0L;
            }
            row.set(f[1], value);
            // the row's type has a property per selected field, a path ("a.b") too, as the host's query rows have
            if (f[1].indexOf('.') > 0 && row.getDataEntityType().getProperty(f[1]) == null) {
                row.getDataEntityType().addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(f[1],
                        value == null ? Object.class : value.getClass(), null));
            }
        }
        return row;
    }

    /** Sorts rows by {@code "a, b desc"}. */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        sort(rows, orderBy, row -> null);
    }

    /** Sorts rows by {@code "a, b desc"}, reading a field that a row lacks from its record. */
    private static void sort(List<DynamicObject> rows, String orderBy, Function<DynamicObject, DynamicObject> record) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] bits = part.trim().split("\\s+");
            String field = bits[0];
            boolean desc = bits.length > 1 && "desc".equalsIgnoreCase(bits[1]);
            Function<DynamicObject, Object> key = row -> row.containsProperty(field) || record.apply(row) == null
                    ? first(row, field) : first(record.apply(row), field);
            Comparator<DynamicObject> c = (a, b) -> QFilter.compareValues(key.apply(a), key.apply(b));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static Object first(DynamicObject d, String path) {
        List<Object> v = QFilter.values(d, path);
        return v.isEmpty() ? null : v.get(0);
    }
}
