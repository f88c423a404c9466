package kd.epm.eb.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a search result: the page number (from 1), its size, the total count of hits and
 * the records of the page.
 */
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Counts from 1 by this class's contract; nothing here checks it.
     */
    private final int page;
    private final int pageSize;
    private final long total;
    /**
     * Starts as an empty list, not null, but setRecords stores whatever it is given, null
     * included.
     */
    private List<T> records = new ArrayList<>(0);

    public Page(int page, int pageSize, long total) {
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotal() {
        return total;
    }

    /** The count of pages the total fills. */
    public long getPages() {
        // Rounds up: total 21 with size 10 gives 3 pages. A size of 0 or less gives 0 rather than
        // dividing by zero.
        return pageSize <= 0 ? 0L : (total + pageSize - 1) / pageSize;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        this.records = records;
    }
}
