/*
 * Immutable cell of a data source table: row, column and value are fixed in the constructor,
 * though the value object itself is neither copied nor checked.
 */
package kd.epm.eb.business.qinganalysis.model;

/**
 * 数据源表格中的一个单元格：行、列与值。
 */
public class DataCell {

    private final int row;

    private final int col;

    private final Object value;

    public DataCell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }
}
