package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * A running count, passed along the steps of a piece of work (such as the cells a report query read and then
 * filled).
 */
public class Counter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0, and add also takes negative amounts. Updates are not synchronized, so a counter
     * used by several threads needs outside locking.
     */
    private long count;

    public void add(long n) {
        count += n;
    }

    public void increment() {
        count++;
    }

    public long getCount() {
        return count;
    }
}
