// Stand-in for the host platform: the tables the host keeps entities in, so that the ORM's records and raw SQL's rows are one.
package kd.bos.stub;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;

/**
 * The entities declared in the {@code db/entities.txt} files the modules ship (a line an entity or entry: its table and
 * which column holds each property) are kept in both places at once: a record the entity store saves or deletes is
 * written to its table's row (and its entries' and multi-language texts' rows) before the next SQL statement runs, and
 * a raw SQL statement that writes one of those tables is followed by reading the entity's rows back into the store.
 * A transaction rolls back both, as each keeps its own undo. The declarations are also the entity types' metadata:
 * the type's alias is its table and each property's alias its column.
 */
public final class EntityTables {
    private static final String FILE = "db/entities.txt";
    private static final Pattern WRITE = Pattern.compile(
            "(?i)\\b(?:insert\\s+into|update|delete\\s+from|merge\\s+into|truncate\\s+table)\\s+([a-z0-9_]+)");
    private static Map<String, Table> byEntity;
    private static Map<String, Table> byTable;
    private static final List<Object[]> PENDING = new ArrayList<>();
    private static final ThreadLocal<Boolean> READING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private EntityTables() {
    }

    /** A column: the property it holds and its kind (key, long, int, text, decimal, date, bool, lang or the referenced entity). */
    static final class Column {
        final String property;
        final String name;
        final String kind;

        Column(String property, String name, String kind) {
            this.property = property;
            this.name = name;
            this.kind = kind;
        }

        boolean isReference() {
            return kind.indexOf('_') > 0;
        }
    }

    /** The table of an entity (or of one of its entries or sub-entries, with the column that holds the owner row's id). */
    static final class Table {
        final String entity;
        final String entry;
        final String name;
        Table owner;
        String parentKey;
        Column key;
        final List<Column> columns = new ArrayList<>();
        final List<Column> langs = new ArrayList<>();
        final List<Table> entries = new ArrayList<>();

        Table(String entity, String entry, String name) {
            this.entity = entity;
            this.entry = entry;
            this.name = name;
        }

        String langTable() {
            return name + "_l";
        }

        /** False for an entity whose own table the code never names ("-"): only its entries' tables are kept. */
        boolean hasTable() {
            return !"-".equals(name);
        }

        Column seq() {
            for (Column c : columns) {
                if ("seq".equals(c.property)) {
                    return c;
                }
            }
            return null;
        }
    }

    private static synchronized Map<String, Table> tables() {
        if (byEntity == null) {
            Map<String, Table> entities = new LinkedHashMap<>();
            Map<String, Table> names = new LinkedHashMap<>();
            try {
                Enumeration<URL> files = EntityTables.class.getClassLoader().getResources(FILE);
                while (files.hasMoreElements()) {
                    // an entity declared by a file earlier on the class path keeps that declaration
                    Set<String> earlier = new LinkedHashSet<>(entities.keySet());
                    try (InputStream in = files.nextElement().openStream()) {
                        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                            if (!earlier.contains(line.trim().split("[\\s.]", 2)[0])) {
                                declareLine(line.trim(), entities, names);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("entity tables: " + e.getMessage(), e);
            }
            byTable = names;
            byEntity = entities;
        }
        return byEntity;
    }

    /** {@code ENTITY TABLE property=column[:kind] ...}, or {@code ENTITY.ENTRY TABLE PARENTKEY property=column[:kind] ...}. */
    private static void declareLine(String line, Map<String, Table> entities, Map<String, Table> names) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\s+");
        String[] path = parts[0].split("\\.");
        Table owner = path.length == 1 ? null : entities.get(path[0]);
        for (int k = 1; owner != null && k < path.length - 1; k++) {
            Table sub = null;
            for (Table e : owner.entries) {
                sub = path[k].equals(e.entry) ? e : sub;
            }
            owner = sub;
        }
        if (path.length > 1 && owner == null) {
            throw new IllegalStateException("entity tables: the entry " + parts[0] + " comes before its owner");
        }
        Table t = new Table(path[0], path.length == 1 ? null : path[path.length - 1], parts[1].toLowerCase(Locale.ENGLISH));
        t.owner = owner;
        int i = 2;
        if (owner != null) {
            t.parentKey = parts[i++].toLowerCase(Locale.ENGLISH);
        }
        for (; i < parts.length; i++) {
            String[] pc = parts[i].split("=", 2);
            String[] ck = pc[1].split(":", 2);
            String kind = "id".equals(pc[0]) ? "key" : ck.length > 1 ? ck[1] : "text";
            Column c = new Column(pc[0], ck[0].toLowerCase(Locale.ENGLISH), kind);
            if ("key".equals(kind)) {
                t.key = c;
            } else if ("lang".equals(kind)) {
                t.langs.add(c);
            } else {
                t.columns.add(c);
            }
        }
        if (owner == null) {
            entities.put(t.entity, t);
        } else {
            owner.entries.add(t);
        }
        Table main = entities.get(t.entity);
        names.put(t.name, main);
        if (!t.langs.isEmpty()) {
            names.put(t.langTable(), main);
        }
    }

    // ---- the tables' DDL, run with the schema files ----

    /** Makes the declared tables (the connection's first use). */
    public static void createTables(Statement st) throws SQLException {
        for (Table t : tables().values()) {
            create(st, t);
        }
    }

    /** Makes the table (and its entries'), or adds the declared columns it lacks (a table a schema file made before). */
    private static void create(Statement st, Table t) throws SQLException {
        for (Table e : t.entries) {
            create(st, e);
        }
        if (!t.hasTable()) {
            return;
        }
        st.execute("CREATE TABLE IF NOT EXISTS " + t.name + " (" + t.key.name + " BIGINT PRIMARY KEY)");
        st.execute("ALTER TABLE " + t.name + " ADD COLUMN IF NOT EXISTS " + t.key.name + " BIGINT");
        if (t.parentKey != null) {
            st.execute("ALTER TABLE " + t.name + " ADD COLUMN IF NOT EXISTS " + t.parentKey + " BIGINT");
        }
        for (Column c : t.columns) {
            st.execute("ALTER TABLE " + t.name + " ADD COLUMN IF NOT EXISTS " + c.name + " " + sqlType(c.kind));
        }
        if (!t.langs.isEmpty()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + t.langTable() + " (fpkid BIGINT PRIMARY KEY, " + t.key.name + " BIGINT, flocaleid VARCHAR(20))");
            for (Column c : t.langs) {
                st.execute("ALTER TABLE " + t.langTable() + " ADD COLUMN IF NOT EXISTS " + c.name + " VARCHAR");
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "int":
                return "INT";
            case "text":
                return "VARCHAR";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            case "bool":
                return "CHAR(1)";
            default:
                return "BIGINT";
        }
    }

    // ---- the ORM's side: the store's saves and deletes become rows before the next statement ----

    private static boolean declared(String entity) {
        return !READING.get() && entity != null && tables().containsKey(entity);
    }

    /** The store saved this record (its stored copy). */
    public static void saved(DynamicObject stored) {
        if (declared(stored.getDataEntityType().getName())) {
            giveIds(tables().get(stored.getDataEntityType().getName()), stored);
            synchronized (PENDING) {
                PENDING.add(new Object[] {stored.getDataEntityType().getName(), stored.getPkValue(), stored});
            }
        }
    }

    /** The store deleted the record of that id. */
    public static void deleted(String entity, Object id) {
        if (declared(entity)) {
            synchronized (PENDING) {
                PENDING.add(new Object[] {entity, id, null});
            }
        }
    }

    /** The store dropped every record. */
    public static void cleared() {
        if (!READING.get()) {
            synchronized (PENDING) {
                PENDING.add(new Object[] {null, null, null});
            }
        }
    }

    /** Writes the store's saves and deletes that are not rows yet (before any statement, and at a transaction's bounds). */
    public static void flush() {
        List<Object[]> ops;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
            ops = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        synchronized (DB.class) {
            Connection c = DB.connection();
            for (Object[] op : ops) {
                try {
                    if (op[0] == null) {
                        for (Table t : tables().values()) {
                            for (String name : names(t)) {
                                try (Statement st = c.createStatement()) {
                                    st.execute("DELETE FROM " + name);
                                }
                            }
                        }
                        continue;
                    }
                    Table t = tables().get((String) op[0]);
                    long id = StoreValues.id(op[1]);
                    deleteRows(c, t, t.key.name + " = ?", id);
                    if (op[2] != null) {
                        insertRows(c, t, (DynamicObject) op[2], id, null, 0);
                    }
                } catch (SQLException | RuntimeException e) {
                    throw new IllegalStateException("entity tables: cannot write " + op[0] + " #" + op[1] + " to its table: " + e.getMessage(), e);
                }
            }
        }
    }

    private static List<String> names(Table t) {
        List<String> out = new ArrayList<>();
        for (Table e : t.entries) {
            out.addAll(names(e));
        }
        if (!t.langs.isEmpty()) {
            out.add(t.langTable());
        }
        if (t.hasTable()) {
            out.add(t.name);
        }
        return out;
    }

    /** Deletes the rows of the table that the condition (on its own columns, one parameter) picks, and their entries' rows. */
    private static void deleteRows(Connection c, Table t, String where, long id) throws SQLException {
        for (Table e : t.entries) {
            deleteRows(c, e, t.hasTable() ? e.parentKey + " IN (SELECT " + t.key.name + " FROM " + t.name + " WHERE " + where + ")" : e.parentKey + " = ?", id);
        }
        if (!t.hasTable()) {
            return;
        }
        if (!t.langs.isEmpty()) {
            update(c, "DELETE FROM " + t.langTable() + " WHERE " + t.key.name + " IN (SELECT " + t.key.name + " FROM " + t.name + " WHERE " + where + ")", id);
        }
        update(c, "DELETE FROM " + t.name + " WHERE " + where, id);
    }

    /** Inserts the record's row, then its entries' rows (and theirs). */
    private static void insertRows(Connection c, Table t, DynamicObject d, long id, Long parent, int seq) throws SQLException {
        if (t.hasTable()) {
            insertRow(c, t, d, id, parent, seq);
        }
        for (Table e : t.entries) {
            Object rows = value(d, e.entry);
            if (rows instanceof DynamicObjectCollection) {
                int n = 0;
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    insertRows(c, e, row, StoreValues.id(row.getPkValue()), id, ++n);
                }
            }
        }
    }

    /** Gives the rows of the record's entries (at every depth) that have no id one. */
    private static void giveIds(Table t, DynamicObject d) {
        for (Table e : t.entries) {
            Object rows = value(d, e.entry);
            if (rows instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    if (StoreValues.id(row.getPkValue()) == null || StoreValues.id(row.getPkValue()) == 0L) {
                        row.set("id", EntityStore.newId());
                    }
                    giveIds(e, row);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void insertRow(Connection c, Table t, DynamicObject d, long id, Long parent, int seq) throws SQLException {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        names.add(t.key.name);
        values.add(id);
        if (t.parentKey != null) {
            names.add(t.parentKey);
            values.add(parent);
        }
        for (Column col : t.columns) {
            Object v = value(d, col.property);
            names.add(col.name);
            values.add(col == t.seq() && v == null ? Integer.valueOf(seq) : toColumn(col, v));
        }
        update(c, "INSERT INTO " + t.name + " (" + String.join(", ", names) + ") VALUES (" + "?, ".repeat(names.size() - 1) + "?)", values.toArray());
        if (t.langs.isEmpty()) {
            return;
        }
        Set<String> locales = new LinkedHashSet<>();
        locales.add(LocaleString.CURRENT_LANG);
        for (Column col : t.langs) {
            if (value(d, col.property) instanceof ILocaleString && value(d, col.property) instanceof Map) {
                locales.addAll(((Map<String, ?>) value(d, col.property)).keySet());
            }
        }
        for (String locale : locales) {
            names = new ArrayList<>();
            values = new ArrayList<>();
            names.add("fpkid");
            values.add(EntityStore.newId());
            names.add(t.key.name);
            values.add(id);
            names.add("flocaleid");
            values.add(locale);
            for (Column col : t.langs) {
                names.add(col.name);
                values.add(toColumn(col, text(value(d, col.property), locale)));
            }
            update(c, "INSERT INTO " + t.langTable() + " (" + String.join(", ", names) + ") VALUES (" + "?, ".repeat(names.size() - 1) + "?)", values.toArray());
        }
    }

    private static String text(Object v, String locale) {
        if (v instanceof ILocaleString) {
            return v instanceof Map && ((Map<?, ?>) v).containsKey(locale) ? ((ILocaleString) v).getItem(locale) : ((ILocaleString) v).getLocaleValue();
        }
        return v == null ? null : v.toString();
    }

    private static void update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /** A property of a record, by name regardless of case (or the id beside a reference, FIELD_id). */
    private static Object value(DynamicObject d, String property) {
        Object v = StoreValues.get(d, property);
        return v != null ? v : StoreValues.get(d, property + "_id");
    }

    /** A property value as its column holds it. */
    private static Object toColumn(Column c, Object v) {
        switch (c.kind) {
            case "int":
                Long n = v instanceof Boolean ? Long.valueOf((Boolean) v ? 1L : 0L) : StoreValues.id(v instanceof String ? ((String) v).trim() : v);
                return n == null ? 0 : n.intValue();
            case "text":
            case "lang":
                String s = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v == null ? null : v.toString();
                return s == null || s.isEmpty() ? " " : s;
            case "decimal":
                return v instanceof BigDecimal ? (BigDecimal) v : v instanceof Number || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")
                        ? new BigDecimal(v.toString().trim()) : BigDecimal.ZERO;
            case "date":
                // a Date, or a date as the launcher's data gives it (yyyy-MM-dd[ HH:mm:ss])
                if (v instanceof String && ((String) v).trim().matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
                    return Timestamp.valueOf(((String) v).trim().length() == 10 ? v.toString().trim() + " 00:00:00" : v.toString().trim());
                }
                return v instanceof Date ? new Timestamp(((Date) v).getTime()) : null;
            case "bool":
                return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString())) ? "1" : "0";
            default:
                Long id = StoreValues.id(v);
                return id == null ? 0L : id;
        }
    }

    // ---- raw SQL's side: a statement that writes a declared table is read back into the store ----

    /** After a raw SQL statement: the entities whose tables it wrote are read back into the store. */
    public static void written(String sql) {
        if (sql == null || READING.get()) {
            return;
        }
        Set<Table> touched = new LinkedHashSet<>();
        Matcher m = WRITE.matcher(sql);
        while (m.find()) {
            tables();
            Table t = byTable.get(m.group(1).toLowerCase(Locale.ENGLISH));
            if (t != null) {
                touched.add(t);
            }
        }
        for (Table t : touched) {
            read(t);
        }
    }

    /** Makes the store's records of the entity what its rows say: new rows are new records, changed columns change their properties, missing rows are deleted. */
    private static void read(Table t) {
        synchronized (DB.class) {
            synchronized (EntityStore.class) {
                flush();
                READING.set(Boolean.TRUE);
                try {
                    Connection c = DB.connection();
                    Map<Long, Map<String, Object>> rows = t.hasTable() ? rows(c, t, null) : storedKeys(t.entity);
                    Map<Long, Map<String, Object>> langs = langs(c, t);
                    Map<Table, Map<Long, Map<String, Object>>> entryRows = new LinkedHashMap<>();
                    entryRows(c, t, entryRows);
                    for (DynamicObject d : EntityStore.list(t.entity)) {
                        if (!rows.containsKey(StoreValues.id(d.getPkValue()))) {
                            EntityStore.delete(t.entity, d.getPkValue());
                        }
                    }
                    for (Map.Entry<Long, Map<String, Object>> row : rows.entrySet()) {
                        DynamicObject stored = EntityStore.find(t.entity, row.getKey());
                        DynamicObject d = stored == null ? new DynamicObject(new DynamicObjectType(t.entity)) : EntityStore.copy(stored);
                        boolean changed = stored == null;
                        if (changed) {
                            d.set("id", row.getKey());
                        }
                        changed |= apply(t, d, row.getValue(), langs.get(row.getKey()), stored == null);
                        for (Table e : t.entries) {
                            changed |= applyEntry(e, d, entryRows, row.getKey());
                        }
                        if (changed) {
                            EntityStore.save(d);
                        }
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException("entity tables: cannot read " + t.name + ": " + e.getMessage(), e);
                } finally {
                    READING.set(Boolean.FALSE);
                }
            }
        }
    }

    /** The ids of the store's records of an entity without a table of its own, as rows with no columns. */
    private static Map<Long, Map<String, Object>> storedKeys(String entity) {
        Map<Long, Map<String, Object>> out = new LinkedHashMap<>();
        for (DynamicObject d : EntityStore.list(entity)) {
            out.put(StoreValues.id(d.getPkValue()), new LinkedHashMap<>());
        }
        return out;
    }

    /** The rows of a table by key (in the seq column's order when there is one), column names in lower case. */
    private static Map<Long, Map<String, Object>> rows(Connection c, Table t, Column seq) throws SQLException {
        Map<Long, Map<String, Object>> out = new LinkedHashMap<>();
        String order = seq == null ? t.key.name : seq.name + ", " + t.key.name;
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + t.name + " ORDER BY " + order)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
                }
                out.put(StoreValues.id(row.get(t.key.name)), row);
            }
        }
        return out;
    }

    /** The texts of the multi-language table by owner key: column - (language - text). */
    private static Map<Long, Map<String, Object>> langs(Connection c, Table t) throws SQLException {
        Map<Long, Map<String, Object>> out = new LinkedHashMap<>();
        if (t.langs.isEmpty()) {
            return out;
        }
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + t.langTable() + " ORDER BY fpkid")) {
            while (rs.next()) {
                Map<String, Object> texts = out.computeIfAbsent(rs.getLong(t.key.name), k -> new LinkedHashMap<>());
                for (Column col : t.langs) {
                    LocaleString ls = (LocaleString) texts.computeIfAbsent(col.name, k -> new LocaleString());
                    String text = rs.getString(col.name);
                    ls.put(rs.getString("flocaleid"), text == null || text.trim().isEmpty() ? "" : text);
                }
            }
        }
        return out;
    }

    /** Sets the properties whose column holds another value than the record's (every one for a new record); true when any changed. */
    private static boolean apply(Table t, DynamicObject d, Map<String, Object> row, Map<String, Object> texts, boolean fresh) {
        boolean changed = false;
        for (Column col : t.columns) {
            Object v = row.get(col.name);
            if (fresh || !same(col, toColumn(col, value(d, col.property)), v)) {
                set(d, col.property, toProperty(col, v));
                changed = true;
            }
        }
        for (Column col : t.langs) {
            LocaleString ls = texts == null ? null : (LocaleString) texts.get(col.name);
            Object v = ls == null ? null : ls.size() == 1 && ls.containsKey(LocaleString.CURRENT_LANG) ? ls.getLocaleValue() : ls;
            if (fresh || !Objects.equals(toColumn(col, value(d, col.property)), toColumn(col, v))) {
                set(d, col.property, v);
                changed = true;
            }
        }
        return changed;
    }

    /** Makes the record's entry the rows of the entry table that belong to it; true when it changed. */
    private static void entryRows(Connection c, Table t, Map<Table, Map<Long, Map<String, Object>>> out) throws SQLException {
        for (Table e : t.entries) {
            out.put(e, rows(c, e, e.seq()));
            entryRows(c, e, out);
        }
    }

    private static boolean applyEntry(Table e, DynamicObject d, Map<Table, Map<Long, Map<String, Object>>> entryRows, long parent) {
        Map<Long, Map<String, Object>> rows = entryRows.get(e);
        Object old = value(d, e.entry);
        DynamicObjectCollection from = old instanceof DynamicObjectCollection ? (DynamicObjectCollection) old : null;
        DynamicObjectCollection to = new DynamicObjectCollection(from == null ? new DynamicObjectType(e.entry) : from.getDynamicObjectType(), d);
        boolean changed = false;
        for (Map.Entry<Long, Map<String, Object>> row : rows.entrySet()) {
            if (StoreValues.id(row.getValue().get(e.parentKey)) == null || StoreValues.id(row.getValue().get(e.parentKey)) != parent) {
                continue;
            }
            DynamicObject was = null;
            for (int i = 0; from != null && i < from.size() && was == null; i++) {
                was = StoreValues.same(from.get(i).getPkValue(), row.getKey()) ? from.get(i) : null;
            }
            DynamicObject r = was == null ? new DynamicObject(to.getDynamicObjectType()) : EntityStore.copy(was);
            r.set("id", row.getKey());
            boolean rowChanged = apply(e, r, row.getValue(), null, was == null);
            for (Table sub : e.entries) {
                rowChanged |= applyEntry(sub, r, entryRows, row.getKey());
            }
            changed |= rowChanged || was == null || from.indexOf(was) != to.size();
            to.add(r);
        }
        if (changed || from != null && from.size() != to.size()) {
            set(d, e.entry, to);
            return true;
        }
        return false;
    }

    private static void set(DynamicObject d, String property, Object value) {
        for (String name : d.values().keySet()) {
            if (name.equalsIgnoreCase(property)) {
                d.set(name, value);
                return;
            }
        }
        d.set(property, value);
    }

    private static boolean same(Column col, Object columnValue, Object rowValue) {
        Object v = rowValue == null && !"date".equals(col.kind) ? toColumn(col, null) : rowValue;
        if (columnValue instanceof BigDecimal && v instanceof BigDecimal) {
            return ((BigDecimal) columnValue).compareTo((BigDecimal) v) == 0;
        }
        if (columnValue instanceof Date && v instanceof Date) {
            return ((Date) columnValue).getTime() == ((Date) v).getTime();
        }
        if (columnValue instanceof Number && v instanceof Number) {
            return ((Number) columnValue).longValue() == ((Number) v).longValue();
        }
        return Objects.equals(columnValue == null ? null : columnValue.toString().trim(), v == null ? null : v.toString().trim());
    }

    /** A column's value as the record's property holds it (a reference as the referenced record). */
    private static Object toProperty(Column c, Object v) {
        if (v == null) {
            return null;
        }
        switch (c.kind) {
            case "int":
                return ((Number) v).intValue();
            case "text":
                return v.toString().trim().isEmpty() ? "" : v.toString();
            case "decimal":
                return v;
            case "date":
                return new Date(((Date) v).getTime());
            case "bool":
                return "1".equals(v.toString().trim());
            case "long":
            case "key":
                return ((Number) v).longValue();
            default:
                long id = ((Number) v).longValue();
                if (id == 0L) {
                    return null;
                }
                DynamicObject ref = EntityStore.find(c.kind, id);
                return ref != null ? ref : new DynamicObject(new DynamicObjectType(c.kind), id);
        }
    }

    // ---- the metadata: an entity type's alias and its properties' ----

    /** Gives a new type of a declared entity its table (alias) and its properties with their columns. */
    public static <T extends DynamicObjectType> T declare(T type) {
        Table t = type == null ? null : tables().get(type.getName());
        if (t != null) {
            declare(type, t);
        }
        return type;
    }

    private static void declare(DynamicObjectType type, Table t) {
        if (t.hasTable()) {
            type.setAlias(t.name);
        }
        for (Column c : t.columns) {
            DynamicProperty p = c.isReference() ? new BasedataProp(c.property, c.kind) : new DynamicSimpleProperty(c.property, javaType(c.kind), null);
            p.setAlias(c.name);
            type.addProperty(p);
        }
        for (Column c : t.langs) {
            DynamicObjectType item = new DynamicObjectType(t.entity + "_" + c.property);
            item.setAlias(t.langTable());
            DynamicLocaleProperty p = new DynamicLocaleProperty(c.property, item);
            p.setAlias(c.name);
            type.addProperty(p);
        }
        for (Table e : t.entries) {
            EntryType item = new EntryType(e.entry);
            declare(item, e);
            if (e.columns.size() == 1 && "fbasedataid".equals(e.columns.get(0).name) && e.columns.get(0).isReference()) {
                // a multi-select base data field: its rows hold fbasedataid
                MulBasedataProp p = new MulBasedataProp(e.entry, item);
                p.setBaseEntityId(e.columns.get(0).kind);
                type.addProperty(p);
            } else {
                type.addProperty(t.entry == null ? new EntryProp(e.entry, item) : new SubEntryProp(e.entry, item));
            }
        }
    }

    private static Class<?> javaType(String kind) {
        switch (kind) {
            case "int":
                return Integer.class;
            case "text":
                return String.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "bool":
                return Boolean.class;
            default:
                return Long.class;
        }
    }
}
