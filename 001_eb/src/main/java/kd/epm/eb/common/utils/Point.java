package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * A cell of a sheet: x is the column, y the row, both counted from 0. Its text is the cell's
 * position as a sheet names it ("A1" for 0,0).
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There is no equals or hashCode, so two points with the same x and y are not equal as map
     * keys or in sets.
     */
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        // x is passed first as the column and y second as the row.
        return ExcelUtils.xy2Pos(x, y);
    }
}
