// Stand-in for the host platform: builds a SQL statement and its parameters piece by piece.
package kd.bos.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder implements Serializable {
    private static final long serialVersionUID = 1L;
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    /** Appends SQL text and the values of its {@code ?} marks. */
    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder append(Object text) {
        sql.append(text);
        return this;
    }

    /** Appends {@code field in (?, ...)} with the values as parameters; no values gives a condition that is false. */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values == null ? new Object[0] : values.toArray());
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (");
        if (values == null || values.length == 0) {
            sql.append("null");
        }
        for (int i = 0; values != null && i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    public SqlBuilder appendNotIn(String field, Collection<?> values) {
        return appendNotIn(field, values == null ? new Object[0] : values.toArray());
    }

    /** Appends {@code field not in (?, ...)}; no values gives a condition that is true. */
    public SqlBuilder appendNotIn(String field, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append(" 1 = 1 ");
            return this;
        }
        sql.append(' ').append(field).append(" not in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    /** Appends another builder's text and parameters. */
    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(other.sql);
        params.addAll(other.params);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public List<Object> getParamsList() {
        return params;
    }

    public boolean isEmpty() {
        return sql.length() == 0;
    }

    public int length() {
        return sql.length();
    }

    public SqlBuilder deleteCharAt(int index) {
        sql.deleteCharAt(index);
        return this;
    }

    public void clear() {
        sql.setLength(0);
        params.clear();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
