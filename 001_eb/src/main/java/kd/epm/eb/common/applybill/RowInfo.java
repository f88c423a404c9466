/*
 * Immutable triple set once in the constructor. The two positions are ints, while rowId is a boxed
 * Long that can be null.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 分录一行：页面上的行号、缓存数据中的行号和行 id。
 */
public class RowInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int indexOnPage;
    private final int indexOnCache;
    private final Long rowId;

    public RowInfo(int indexOnPage, int indexOnCache, Long rowId) {
        this.indexOnPage = indexOnPage;
        this.indexOnCache = indexOnCache;
        this.rowId = rowId;
    }

    public int getIndexOnPage() {
        return indexOnPage;
    }

    public int getIndexOnCache() {
        return indexOnCache;
    }

    public Long getRowId() {
        return rowId;
    }
}
