/*
 * Carries the outline marker of one header cell; its values are set only by the constructors, and
 * markers at the same row and column count as the same marker.
 */
package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.Objects;

/**
 * The outline marker of a header cell: expanded, collapsed or none (groupNode), whether it drills into another
 * dimension (drill), and its indent level.
 */
public class CellGroupNodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;
    private int c;
    private int groupNode;
    private int drill;
    private int level;

    public CellGroupNodeInfo() {
    }

    public CellGroupNodeInfo(int r, int c, int groupNode, int drill, int level) {
        this.r = r;
        this.c = c;
        this.groupNode = groupNode;
        this.drill = drill;
        this.level = level;
    }

    /**
     * A marker that drills nowhere.
     */
    public static CellGroupNodeInfo ofSmallRadix(int r, int c, int groupNode, int level) {
        // Passes 0 as drill; the cell position, groupNode and level go through unchanged.
        return new CellGroupNodeInfo(r, c, groupNode, 0, level);
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getGroupNode() {
        return groupNode;
    }

    public int getDrill() {
        return drill;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CellGroupNodeInfo)) {
            return false;
        }
        CellGroupNodeInfo that = (CellGroupNodeInfo) o;
        // Equality and hashCode use only r and c. Two markers for one cell that differ in
        // groupNode, drill or level are equal, so a HashSet keeps the first one added and drops
        // the rest.
        return r == that.r && c == that.c;
    }

    @Override
    public int hashCode() {
        return Objects.hash(r, c);
    }
}
