// Stand-in for the host platform: a user's display format of numbers: decimal point, grouping separator and size.
package kd.bos.entity.format;

import java.io.Serializable;

/**
 * The defaults are '.', ',' and groups of 3; the number formatter in FormatFactory turns grouping
 * off when the group size is 0 or less.
 */
public class FormatObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private char decimalPoint = '.';
    private char groupingSeparator = ',';
    private int groupingSize = 3;

    public char getDecimalPoint() {
        return decimalPoint;
    }

    public void setDecimalPoint(char decimalPoint) {
        this.decimalPoint = decimalPoint;
    }

    public char getGroupingSeparator() {
        return groupingSeparator;
    }

    public void setGroupingSeparator(char groupingSeparator) {
        this.groupingSeparator = groupingSeparator;
    }

    public int getGroupingSize() {
        return groupingSize;
    }

    public void setGroupingSize(int groupingSize) {
        this.groupingSize = groupingSize;
    }
}
