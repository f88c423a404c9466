package kd.epm.eb.spread.command.style;

import java.io.Serializable;

/**
 * Where in the spread a context menu item shows: on the cells in view (viewport), the column header, the row
 * header or the corner.
 */
public class ContextMenuWorkArea implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean viewport;
    private boolean colHeader;
    private boolean rowHeader;
    private boolean corner;

    public boolean isViewport() {
        return viewport;
    }

    /**
     * Each setter returns this so calls can chain, as in new
     * ContextMenuWorkArea().setViewport(true).setRowHeader(true). All four areas start false.
     */
    public ContextMenuWorkArea setViewport(boolean viewport) {
        this.viewport = viewport;
        return this;
    }

    public boolean isColHeader() {
        return colHeader;
    }

    public ContextMenuWorkArea setColHeader(boolean colHeader) {
        this.colHeader = colHeader;
        return this;
    }

    public boolean isRowHeader() {
        return rowHeader;
    }

    public ContextMenuWorkArea setRowHeader(boolean rowHeader) {
        this.rowHeader = rowHeader;
        return this;
    }

    public boolean isCorner() {
        return corner;
    }

    public ContextMenuWorkArea setCorner(boolean corner) {
        this.corner = corner;
        return this;
    }
}
