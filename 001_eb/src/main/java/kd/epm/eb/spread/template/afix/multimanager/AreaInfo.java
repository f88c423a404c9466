package kd.epm.eb.spread.template.afix.multimanager;

import java.io.Serializable;

/**
 * Where a cell of a fixed report lies: the area (its manager), the area's first row and column in the sheet, and
 * the cell's row and column inside the area.
 */
public class AreaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private MultiAreaManager multiAreaManager;
    private int row_start;
    private int col_start;
    private int relativerow;
    private int relativecol;

    /**
     * row_start and col_start are the sheet position of the area's first cell, and the relative
     * values count from there. For example, row_start 2 with relativerow 3 is sheet row 5.
     */
    public AreaInfo(MultiAreaManager multiAreaManager, int row_start, int col_start, int relativerow, int relativecol) {
        this.multiAreaManager = multiAreaManager;
        this.row_start = row_start;
        this.col_start = col_start;
        this.relativerow = relativerow;
        this.relativecol = relativecol;
    }

    public MultiAreaManager getMultiAreaManager() {
        return multiAreaManager;
    }

    public int getRow_start() {
        return row_start;
    }

    public int getCol_start() {
        return col_start;
    }

    public int getRelativerow() {
        return relativerow;
    }

    public int getRelativecol() {
        return relativecol;
    }
}
