// Stand-in for the host platform: the in-memory DataSet behind queries and SQL.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class MemDataSet implements DataSet {
    protected final String[] fields;
    protected final List<Object[]> rows;
    private int pos;

    public MemDataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    private kd.bos.algo.RowMeta meta;

    /** A DataSet with declared column types. */
    public MemDataSet(kd.bos.algo.RowMeta meta, List<Object[]> rows) {
        this(meta.getFieldNames(), rows);
        this.meta = meta;
    }

    /** A DataSet over query rows, its columns the given names in order. */
    public static MemDataSet of(String[] fields, List<DynamicObject> objs) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject d : objs) {
            Object[] r = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                r[i] = d.get(fields[i]);
            }
            rows.add(r);
        }
        return new MemDataSet(fields, rows);
    }

    public static MemDataSet ofRows(List<DynamicObject> objs) {
        String[] fields = objs.isEmpty() ? new String[0] : objs.get(0).values().keySet().toArray(new String[0]);
        return of(fields, objs);
    }

    public List<Object[]> remaining() {
        return rows.subList(pos, rows.size());
    }

    public int indexOf(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("DataSet: no field " + field + " in " + Arrays.toString(fields));
    }

    @Override
    public String[] getFieldNames() {
        return fields.clone();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(fields, new ArrayList<>(remaining()));
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        Object[] values = rows.get(pos++);
        return new Row() {
            @Override
            public Object get(String field) {
                return values[indexOf(field)];
            }

            @Override
            public Object get(int index) {
                return values[index];
            }

            @Override
            public int size() {
                return values.length;
            }

            @Override
            public String toString() {
                return Arrays.toString(values);
            }
        };
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    /** The declared columns, or columns typed by their first non-null value. */
    @Override
    public kd.bos.algo.RowMeta getRowMeta() {
        if (meta != null) {
            return meta;
        }
        kd.bos.algo.Field[] out = new kd.bos.algo.Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Object sample = null;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    sample = r[i];
                    break;
                }
            }
            out[i] = new kd.bos.algo.Field(fields[i], kd.bos.algo.DataType.of(sample));
        }
        return new kd.bos.algo.RowMeta(out);
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    private MemDataSet derived(List<Object[]> newRows) {
        MemDataSet d = new MemDataSet(fields, newRows);
        d.meta = meta;
        return d;
    }

    @Override
    public DataSet filter(String condition) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (DataSetExpr.test(condition, name -> r[indexOf(name)])) {
                out.add(r);
            }
        }
        return derived(out);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(remaining());
        int width = fields.length;
        while (other.hasNext()) {
            Row r = other.next();
            Object[] values = new Object[width];
            for (int i = 0; i < width && i < r.size(); i++) {
                values[i] = r.get(i);
            }
            out.add(values);
        }
        return derived(out);
    }

    @Override
    public DataSet orderBy(String[] sortFields) {
        List<Object[]> out = new ArrayList<>(remaining());
        java.util.Comparator<Object[]> cmp = null;
        for (String sortField : sortFields) {
            for (String part : sortField.split(",")) {
                String[] bits = part.trim().split("\\s+");
                if (bits[0].isEmpty()) {
                    continue;
                }
                int index = indexOf(bits[0]);
                java.util.Comparator<Object[]> c = (a, b) -> kd.bos.orm.query.QFilter.compareValues(a[index], b[index]);
                if (bits.length > 1 && "desc".equalsIgnoreCase(bits[1])) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        }
        if (cmp != null) {
            out.sort(cmp);
        }
        return derived(out);
    }

    @Override
    public DataSet distinct() {
        java.util.Set<List<Object>> seen = new java.util.HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (seen.add(Arrays.asList(r))) {
                out.add(r);
            }
        }
        return derived(out);
    }
}
