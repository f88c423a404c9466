package kd.epm.eb.common.dao;

import java.io.Serializable;

/**
 * A data area of a template sheet when exported: its rows and columns in the template (begin and
 * end), the sizes of its column and row dimension headers, the area's rows and columns in the
 * export sheet (c-prefixed: shifted by the header sizes) and the counts of rows and columns added.
 */
public class TaskPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int beginRow;
    private int endRow;
    private int beginCol;
    private int endCol;
    private int colSize;
    private int rowSize;
    private int cBeginRow;
    private int cEndRow;
    private int cBeginCol;
    private int cEndCol;
    private int rowCount;
    private int colCount;

    /**
     * The arguments follow the field order: template area, header sizes, export-sheet area, then
     * the counts. The twelve ints are easy to swap by mistake.
     */
    public TaskPojo(int beginRow, int endRow, int beginCol, int endCol, int colSize, int rowSize, int cBeginRow, int cEndRow, int cBeginCol, int cEndCol, int rowCount, int colCount) {
        this.beginRow = beginRow;
        this.endRow = endRow;
        this.beginCol = beginCol;
        this.endCol = endCol;
        this.colSize = colSize;
        this.rowSize = rowSize;
        this.cBeginRow = cBeginRow;
        this.cEndRow = cEndRow;
        this.cBeginCol = cBeginCol;
        this.cEndCol = cEndCol;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public int getBeginRow() {
        return beginRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getBeginCol() {
        return beginCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public int getColSize() {
        return colSize;
    }

    public int getRowSize() {
        return rowSize;
    }

    /**
     * The lower-case c after "get" follows the field name cBeginRow. The other c-prefixed
     * accessors follow the same pattern.
     */
    public int getcBeginRow() {
        return cBeginRow;
    }

    /**
     * Only the export-sheet positions have setters. The template area, header sizes and counts
     * stay as they were given to the constructor.
     */
    public void setcBeginRow(int cBeginRow) {
        this.cBeginRow = cBeginRow;
    }

    public int getcEndRow() {
        return cEndRow;
    }

    public void setcEndRow(int cEndRow) {
        this.cEndRow = cEndRow;
    }

    public int getcBeginCol() {
        return cBeginCol;
    }

    public void setcBeginCol(int cBeginCol) {
        this.cBeginCol = cBeginCol;
    }

    public int getcEndCol() {
        return cEndCol;
    }

    public void setcEndCol(int cEndCol) {
        this.cEndCol = cEndCol;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }
}
