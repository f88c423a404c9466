package kd.epm.eb.common.olapdao;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the rows of a cube query one by one: the value first, then the member numbers.
 */
public class BgmdOlapReader implements AutoCloseable, Iterator<Object[]> {

    private final Iterator<Object[]> rows;

    public BgmdOlapReader(List<Object[]> rows) {
        // A null list reads as no rows.
        this.rows = (rows == null ? Collections.<Object[]>emptyList() : rows).iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Object[] next() {
        // Past the last row this throws NoSuchElementException, like any iterator.
        return rows.next();
    }

    @Override
    public void close() {
    }
}
