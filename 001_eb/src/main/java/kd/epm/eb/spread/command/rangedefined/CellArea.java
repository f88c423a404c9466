/*
 * Holds a rectangle of sheet cells as four plain serializable fields, filled either from numbers
 * or by parsing the sheet's letter-and-number range text. AreasStyle groups lists of these under
 * one style.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * A rectangle of sheet cells: its first row and column (0-based) and how many rows and columns it spans.
 */
public class CellArea implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;
    private int c;
    private int rc;
    private int cc;

    public CellArea() {
    }

    public CellArea(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    /**
     * An area from a range in the sheet's notation: "B3:F20", or one cell "B3".
     */
    public CellArea(String range) {
        // Splitting on the colon gives one end for a single cell, so start doubles as end and the
        // area is 1 by 1. Ends in either order are normalised by min and abs: "F20:B3" gives r=2,
        // c=1, rc=18, cc=5.
        String[] ends = range.trim().split(":");
        int[] start = toRowCol(ends[0]);
        int[] end = ends.length > 1 ? toRowCol(ends[1]) : start;
        this.r = Math.min(start[0], end[0]);
        this.c = Math.min(start[1], end[1]);
        this.rc = Math.abs(end[0] - start[0]) + 1;
        this.cc = Math.abs(end[1] - start[1]) + 1;
    }

    private static int[] toRowCol(String pos) {
        String text = pos.trim().toUpperCase();
        int i = 0;
        int col = 0;
        while (i < text.length() && Character.isLetter(text.charAt(i))) {
            // Letters are read as base 26 with A=1, so "B" gives 2 and "AA" gives 1*26+1=27, both
            // still 1-based at this point.
            col = col * 26 + (text.charAt(i) - 'A' + 1);
            i++;
        }
        // Whatever follows the letters must be the row number; text with no digits, such as "B",
        // makes parseInt throw NumberFormatException.
        int row = Integer.parseInt(text.substring(i));
        // Both values are shifted to 0-based, so "B3" returns {2, 1}.
        return new int[]{row - 1, col - 1};
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }
}
