package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The member a header cell of a difference analysis grid stands for: a row (first column) or a column (scheme
 * row) header. A row laid out by expanding or drilling another row keeps that row as its parent; the nearest
 * ancestor row of another dimension is its upper dimension parent, so a row stands for one member of each
 * dimension along that chain. It also keeps how its cell is shown (drill marker, text indent) and whether its
 * data was read since its members last changed.
 */
public class DiffCellDimMember implements Serializable {

    /**
     * Serializing a member also serializes its parent and upper dimension parent chains, as they
     * are plain fields.
     */
    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String memNumber;
    private boolean isleaf;
    private DiffCellDimMember parent;
    private DiffCellDimMember upperDimParent;
    private int drill;
    private int ti;
    private boolean refreshed;

    public DiffCellDimMember() {
    }

    /**
     * Parents stay null, drill and indent 0 and refreshed false until set.
     */
    public DiffCellDimMember(String dimNumber, String memNumber, boolean isleaf) {
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.isleaf = isleaf;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemNumber() {
        return memNumber;
    }

    public void setMemNumber(String memNumber) {
        this.memNumber = memNumber;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    /**
     * The row this one was laid out under (by expanding or drilling it).
     */
    public DiffCellDimMember getParent() {
        return parent;
    }

    public void setParent(DiffCellDimMember parent) {
        this.parent = parent;
    }

    /**
     * The nearest ancestor row of another dimension.
     */
    public DiffCellDimMember getUpperDimParent() {
        return upperDimParent;
    }

    public void setUpperDimParent(DiffCellDimMember upperDimParent) {
        this.upperDimParent = upperDimParent;
    }

    /**
     * How the cell drills (a DrillTypeEnum index).
     */
    public int getDrill() {
        return drill;
    }

    public void setDrill(int drill) {
        this.drill = drill;
    }

    /**
     * The text indent (level) of the cell.
     */
    public int getTi() {
        return ti;
    }

    public void setTi(int ti) {
        this.ti = ti;
    }

    public boolean isRefreshed() {
        return refreshed;
    }

    public void setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
    }

    /**
     * Dimension number to the member of it this header stands for: this member, then those of its upper
     * dimension parents (the nearest one of each dimension).
     */
    public Map<String, DiffCellDimMember> getDimMap() {
        Map<String, DiffCellDimMember> dimMap = new LinkedHashMap<>(4);
        // Walks the upper dimension parents until null; putIfAbsent keeps the nearest member of
        // each dimension. Account:A under Entity:E under Entity:F gives {Account: A, Entity: E}.
        // The chain must end, or this never returns.
        for (DiffCellDimMember m = this; m != null; m = m.getUpperDimParent()) {
            dimMap.putIfAbsent(m.getDimNumber(), m);
        }
        return dimMap;
    }

    @Override
    public String toString() {
        // Dimension and member number only, such as "Entity:E".
        return dimNumber + ":" + memNumber;
    }
}
