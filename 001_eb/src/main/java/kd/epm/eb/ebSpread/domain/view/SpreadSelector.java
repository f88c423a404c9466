/*
 * A serializable holder for the bounds of a rectangular selection, both ends inclusive. The
 * constructor and setters store each bound as given and enforce no order between start and end.
 * The no-argument constructor leaves all four bounds at 0, which covers only the cell at row 0,
 * column 0.
 */
package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;

/**
 * The cells selected on the spread: from the start row and column to the end row and column (inclusive).
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private int startRow;
    private int startCol;
    private int endRow;
    private int endCol;

    public SpreadSelector() {
    }

    /**
     * Arguments give the start corner, then the end corner, each as row then column. For example,
     * (2, 1, 4, 3) covers rows 2 to 4 and columns 1 to 3, which is nine cells.
     */
    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }
}
