// Stand-in for the host platform: reads the rows of a select (the measures, then the members of the dimensions).
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader implements AutoCloseable {
    private final List<Object[]> rows;
    private int pos = -1;

    OlapDataReader(List<Object[]> rows) {
        this.rows = rows;
    }

    /** Moves to the next row; false when there is none. */
    public boolean next() {
        if (pos + 1 >= rows.size()) {
            pos = rows.size();
            return false;
        }
        pos++;
        return true;
    }

    public boolean hasNext() {
        return pos + 1 < rows.size();
    }

    /** Copies the current row into {@code values} (as many columns as fit). */
    public void getValues(Object[] values) {
        Object[] row = rows.get(pos);
        System.arraycopy(row, 0, values, 0, Math.min(row.length, values.length));
    }

    public Object getValue(int index) {
        return rows.get(pos)[index];
    }

    public void Close() {
        pos = rows.size();
    }

    @Override
    public void close() {
        Close();
    }
}
