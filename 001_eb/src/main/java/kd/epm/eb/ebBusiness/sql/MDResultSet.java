/*
 * Keeps query rows in memory and walks them with a cursor: next moves it, and the getters read the
 * current row by column name through a map built once from the names. close only moves the cursor
 * past the end, after which every getter fails.
 */
package kd.epm.eb.ebBusiness.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多维查询结果：逐行读取，按列名（度量名、维度编码）取值。
 */
public class MDResultSet implements AutoCloseable {

    private final Map<String, Integer> columns = new HashMap<>();
    private final List<Object[]> rows;
    /**
     * -1 means before the first row, so next must be called before any getter.
     */
    private int pos = -1;

    /**
     * @param columnNames the names of the columns, in the order of the rows' values
     * @param rows the rows
     */
    public MDResultSet(List<String> columnNames, List<Object[]> rows) {
        for (int i = 0; i < columnNames.size(); i++) {
            columns.put(columnNames.get(i), i);
        }
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    /** Moves to the next row; false when there is none. */
    public boolean next() {
        // At the end the cursor is pinned to rows.size(), so further calls keep returning false.
        if (pos + 1 >= rows.size()) {
            pos = rows.size();
            return false;
        }
        pos++;
        return true;
    }

    public Object getObject(String column) {
        Integer index = columns.get(column);
        if (index == null) {
            throw new IllegalArgumentException("MDResultSet: no column " + column);
        }
        if (pos < 0 || pos >= rows.size()) {
            throw new IllegalStateException("MDResultSet: no current row");
        }
        return rows.get(pos)[index];
    }

    public String getString(String column) {
        Object value = getObject(column);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String column) {
        Object value = getObject(column);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Any other value is parsed from its text, so a non-numeric value throws
        // NumberFormatException.
        return new BigDecimal(value.toString());
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
