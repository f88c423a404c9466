package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.model.UserObject;

/** A sheet of a spread book: its name, its user object and the cells that hold something. */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private UserObject userObject = new UserObject();
    private List<Cell> cells = new ArrayList<>(16);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserObject getUserObject() {
        return userObject;
    }

    public void setUserObject(UserObject userObject) {
        this.userObject = userObject == null ? new UserObject() : userObject;
    }

    public List<Cell> getCells() {
        return cells;
    }

    public void setCells(List<Cell> cells) {
        this.cells = cells == null ? new ArrayList<>(16) : cells;
    }

    /** The cell at row/col, made (empty) when the sheet has none there yet. */
    public Cell getCell(int row, int col) {
        // A linear search over all held cells, so each lookup costs more as the sheet fills.
        for (Cell cell : cells) {
            if (cell.getRow() == row && cell.getCol() == col) {
                return cell;
            }
        }
        // A lookup at an empty position adds a cell, so merely reading grows the list. Code that
        // only inspects cells should walk getCells instead.
        Cell cell = new Cell(row, col);
        cells.add(cell);
        return cell;
    }

    /** Inserts an empty row at index row: cells at or below it move down one row. */
    public void insertRow(int row) {
        // Only row indexes move; the sheet keeps no row count. E.g. insertRow(2) moves a cell at
        // row 2 to row 3 and leaves row 1 alone.
        for (Cell cell : cells) {
            if (cell.getRow() >= row) {
                cell.setRow(cell.getRow() + 1);
            }
        }
    }

    /** Inserts an empty column at index col: cells at or right of it move right one column. */
    public void insertColumn(int col) {
        // Same as insertRow, along columns: insertColumn(0) moves every cell one column right.
        for (Cell cell : cells) {
            if (cell.getCol() >= col) {
                cell.setCol(cell.getCol() + 1);
            }
        }
    }
}
