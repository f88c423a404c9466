/*
 * Pairs one CellStyleInfo with the list of cell rectangles it applies to, so a single style can
 * cover many areas.
 */
package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;

/**
 * A style given to the cells of some areas.
 */
public class AreasStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list so a default-built instance can take areas by add; the constructor
     * and setter replace it with the caller's own list.
     */
    private List<CellArea> range = new ArrayList<>(4);
    private CellStyleInfo style;

    public AreasStyle() {
    }

    public AreasStyle(List<CellArea> range, CellStyleInfo style) {
        this.range = range;
        this.style = style;
    }

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
}
