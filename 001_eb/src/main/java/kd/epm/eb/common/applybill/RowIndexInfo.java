/*
 * Immutable value of one page position, one cache position and an array of cache positions, all
 * set in the constructor.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 展开行时的插入位置：页面上的起始行号、缓存数据中的起始行号和要插入的各缓存行号。
 */
public class RowIndexInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int beginIndexOnPage;
    private final int beginIndexOnCache;
    /**
     * The array is stored and returned without copying, so writes through the caller's array or
     * through the getter's result change this object's contents.
     */
    private final int[] allInsertIndexOnCache;

    public RowIndexInfo(int beginIndexOnPage, int beginIndexOnCache, int[] allInsertIndexOnCache) {
        this.beginIndexOnPage = beginIndexOnPage;
        this.beginIndexOnCache = beginIndexOnCache;
        this.allInsertIndexOnCache = allInsertIndexOnCache;
    }

    public int getBeginIndexOnPage() {
        return beginIndexOnPage;
    }

    public int getBeginIndexOnCache() {
        return beginIndexOnCache;
    }

    public int[] getAllInsertIndexOnCache() {
        return allInsertIndexOnCache;
    }
}
