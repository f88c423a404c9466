// Stand-in for the host platform: a forward-only set of rows, held in memory.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    /** The names of the columns, in order. */
    String[] getFieldNames();

    /** A fresh DataSet over the rows not read yet, leaving this one as it is. */
    DataSet copy();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();
}
