package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * A rectangle of cells of a sheet: x the columns, y the rows, both counted from 0 and both ends
 * included. Its text is the range as a sheet names it ("A1:C5").
 */
public class RangeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int x_start;
    private int x_end;
    private int y_start;
    private int y_end;

    /**
     * All ends are 0, which is the single cell A1.
     */
    public RangeModel() {
    }

    /**
     * Rows come first and then columns, the opposite of the x/y field order. For example, new
     * RangeModel(0, 4, 0, 2) is A1:C5.
     */
    public RangeModel(int startRow, int endRow, int startCol, int endCol) {
        this.y_start = startRow;
        this.y_end = endRow;
        this.x_start = startCol;
        this.x_end = endCol;
    }

    public int getX_start() {
        return x_start;
    }

    public void setX_start(int x_start) {
        this.x_start = x_start;
    }

    public int getX_end() {
        return x_end;
    }

    public void setX_end(int x_end) {
        this.x_end = x_end;
    }

    public int getY_start() {
        return y_start;
    }

    public void setY_start(int y_start) {
        this.y_start = y_start;
    }

    public int getY_end() {
        return y_end;
    }

    public void setY_end(int y_end) {
        this.y_end = y_end;
    }

    /** Whether the other range lies wholly inside this one. */
    public boolean checkIsInArea(RangeModel other) {
        // The edges count as inside, so a range equal to this one is inside it.
        return other != null && other.x_start >= x_start && other.x_end <= x_end
                && other.y_start >= y_start && other.y_end <= y_end;
    }

    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
    }
}
