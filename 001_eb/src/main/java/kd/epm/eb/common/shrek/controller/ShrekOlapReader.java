package kd.epm.eb.common.shrek.controller;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The rows of a cube query, read one by one: the measure values first, then the member number of
 * each selected dimension in the order of the query's dimensions.
 */
public class ShrekOlapReader implements AutoCloseable, Iterator<Object[]> {

    private final Iterator<Object[]> rows;

    /**
     * A null list reads as no rows. The list is iterated as given, so it must not change while it
     * is being read.
     */
    public ShrekOlapReader(List<Object[]> rows) {
        this.rows = (rows == null ? Collections.<Object[]>emptyList() : rows).iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Object[] next() {
        return rows.next();
    }

    /**
     * No connection is held here, so close does nothing; it lets the reader be used in
     * try-with-resources.
     */
    @Override
    public void close() {
    }
}
