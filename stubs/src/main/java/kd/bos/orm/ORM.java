// Stand-in for the host platform: the object-relational layer, answered from the in-memory entity store.
// queryDataSet also reads a small OQL: "select a.b, c as d from ENTITY [where COND] [group by ...] [order by ...]",
// COND in the form a QFilter prints (see QFilter.toString); a group by with no aggregate keeps distinct rows.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataSetExpr;
import kd.bos.stub.EntityStore;
import kd.bos.stub.MemDataSet;

public class ORM {
    private static final Pattern OQL = Pattern.compile(
            "(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?(?:\\s+group\\s+by\\s+(.+?))?(?:\\s+order\\s+by\\s+(.+?))?\\s*");
    private static final Pattern AGG = Pattern.compile("(?i)(count|sum|max|min|avg)\\((.*)\\)");

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(kd.bos.stub.EntityTables.declare(new DynamicObjectType(entity)));
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters) {
        return queryDataSet(algoKey, entity, select, filters, null, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, 0, -1);
    }

    /** A page of query rows ({@code start} rows skipped, at most {@code limit} kept; a negative limit keeps all). */
    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        List<String[]> fields = EntityStore.parseSelect(select);
        if (!fields.isEmpty() && AGG.matcher(fields.get(0)[0]).matches()) {
            return aggregate(entity, fields, filters);
        }
        List<DynamicObject> rows = EntityStore.query(entity, select, filters, orderBy, -1);
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        rows = new ArrayList<>(rows.subList(from, to));
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
        }
        return names.length == 0 ? MemDataSet.ofRows(rows) : MemDataSet.of(names, rows);
    }

    /** Aggregates over the matching rows: count, sum, max, min, avg of a property path. */
    private DataSet aggregate(String entity, List<String[]> fields, QFilter[] filters) {
        List<DynamicObject> matches = EntityStore.query(entity, "*", filters, null, -1);
        String[] names = new String[fields.size()];
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
            Matcher m = AGG.matcher(fields.get(i)[0]);
            if (!m.matches()) {
                throw new IllegalArgumentException("ORM stand-in: mixes aggregates and plain fields: " + fields.get(i)[0]);
            }
            values[i] = aggregate(m.group(1).toLowerCase(Locale.ENGLISH), m.group(2).trim(), entity, filters, matches.size());
        }
        List<Object[]> rows = new ArrayList<>();
        rows.add(values);
        return new MemDataSet(names, rows);
    }

    private Object aggregate(String fn, String path, String entity, QFilter[] filters, int count) {
        if ("count".equals(fn) && (path.equals("1") || path.equals("*"))) {
            return count;
        }
        List<Object> vals = new ArrayList<>();
        for (DynamicObject d : EntityStore.query(entity, path + " as v", filters, null, -1)) {
            if (d.get("v") != null) {
                vals.add(d.get("v"));
            }
        }
        if ("count".equals(fn)) {
            return vals.size();
        }
        Object best = null;
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (Object v : vals) {
            if ("max".equals(fn) && (best == null || QFilter.compareValues(v, best) > 0)
                    || "min".equals(fn) && (best == null || QFilter.compareValues(v, best) < 0)) {
                best = v;
            }
            if ("sum".equals(fn) || "avg".equals(fn)) {
                sum = sum.add(new java.math.BigDecimal(v.toString()));
            }
        }
        if ("sum".equals(fn)) {
            return sum;
        }
        if ("avg".equals(fn)) {
            return vals.isEmpty() ? null : sum.divide(java.math.BigDecimal.valueOf(vals.size()), 10, java.math.RoundingMode.HALF_UP);
        }
        return best;
    }

    /** Runs an OQL select (see the class comment); {@code params} are not used by the OQL the callers write. */
    public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
        Matcher m = OQL.matcher(oql);
        if (!m.matches()) {
            throw new IllegalArgumentException("ORM stand-in: cannot read OQL: " + oql);
        }
        String select = m.group(1);
        String entity = m.group(2);
        String where = m.group(3);
        String groupBy = m.group(4);
        String orderBy = m.group(5);
        List<String[]> fields = EntityStore.parseSelect(select);
        List<String> paths = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        List<String> condPaths = where == null ? new ArrayList<>() : identifiers(where);
        for (String p : condPaths) {
            if (!paths.contains(p)) {
                paths.add(p);
            }
        }
        for (int i = 0; i < paths.size(); i++) {
            all.append(i == 0 ? "" : ", ").append(paths.get(i)).append(" as c").append(i);
        }
        List<DynamicObject> rows = EntityStore.query(entity, all.toString(), null, null, -1);
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject r : rows) {
            if (where == null || DataSetExpr.test(where, name -> r.get("c" + paths.indexOf(name)))) {
                kept.add(r);
            }
        }
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
        }
        List<Object[]> out = new ArrayList<>();
        Map<List<Object>, Boolean> seen = new LinkedHashMap<>();
        for (DynamicObject r : kept) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = r.get("c" + i);
            }
            if (groupBy != null && seen.put(java.util.Arrays.asList(values), Boolean.TRUE) != null) {
                continue;
            }
            out.add(values);
        }
        DataSet ds = new MemDataSet(names, out);
        if (orderBy != null) {
            String[] sort = orderBy.split(",");
            for (int i = 0; i < sort.length; i++) {
                String[] bits = sort[i].trim().split("\\s+");
                int idx = paths.indexOf(bits[0]);
                sort[i] = (idx >= 0 && idx < names.length ? names[idx] : bits[0]) + (bits.length > 1 ? " " + bits[1] : "");
            }
            ds = ds.orderBy(sort);
        }
        return ds;
    }

    private static List<String> identifiers(String cond) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("'(?:[^']|'')*'|([A-Za-z_][\\w.]*)").matcher(cond);
        while (m.find()) {
            String id = m.group(1);
            if (id != null && !id.matches("(?i)and|or|not|in|like|is|null|true|false") && !out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /** The DataSet's rows as plain data entities, a property a column. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("PlainObject");
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        String[] names = ds.getFieldNames();
        while (ds.hasNext()) {
            Row r = ds.next();
            DynamicObject d = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                d.set(names[i], r.get(i));
            }
            out.add(d);
        }
        return out;
    }
}
