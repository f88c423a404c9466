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
            public String toString() {
                return Arrays.toString(values);
            }
        };
    }

    @Override
    public void close() {
        pos = rows.size();
    }

}
