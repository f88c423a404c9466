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

    /** The columns, with their data types. */
    RowMeta getRowMeta();

    /** True when no row is left to read. */
    boolean isEmpty();

    /** The rows not read yet that meet a condition such as {@code "a = 1 and b in ('x','y')"}. */
    DataSet filter(String condition);

    /** The rows not read yet of this DataSet, then those of the other (the columns are taken by position). */
    DataSet union(DataSet other);

    /** The rows not read yet, sorted by columns given as {@code "a"} or {@code "a desc"}. */
    DataSet orderBy(String[] fields);

    /** The rows not read yet, each distinct row once (first-seen order). */
    DataSet distinct();
}
