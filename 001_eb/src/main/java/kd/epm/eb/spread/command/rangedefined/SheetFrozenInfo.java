package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * The rows and columns a sheet keeps in view while it scrolls: frozen rows and columns at the top and left, and
 * trailing ones at the bottom and right; null freezes none.
 */
public class SheetFrozenInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer frozenRowCount;
    private Integer frozenTrailingRowCount;
    private Integer frozenColCount;
    private Integer frozenTrailingColCount;

    /**
     * The order is top rows, bottom rows, left columns, right columns. Swapping the two trailing
     * counts would freeze bottom rows as right columns.
     */
    public SheetFrozenInfo(Integer frozenRowCount, Integer frozenTrailingRowCount, Integer frozenColCount, Integer frozenTrailingColCount) {
        this.frozenRowCount = frozenRowCount;
        this.frozenTrailingRowCount = frozenTrailingRowCount;
        this.frozenColCount = frozenColCount;
        this.frozenTrailingColCount = frozenTrailingColCount;
    }

    public Integer getFrozenRowCount() {
        return frozenRowCount;
    }

    public Integer getFrozenTrailingRowCount() {
        return frozenTrailingRowCount;
    }

    public Integer getFrozenColCount() {
        return frozenColCount;
    }

    public Integer getFrozenTrailingColCount() {
        return frozenTrailingColCount;
    }
}
