// Stand-in for the host platform: a set of cells (members of the dimensions, a value per measure) to save or read.
package kd.bos.olap.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CellSet implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String[] dimensions;
    private final String[] measures;
    private boolean fromQuery = true;
    private final Map<List<String>, Object[]> cells = new LinkedHashMap<>();

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions.clone();
        this.measures = measures.clone();
    }

    public String[] getDimensions() {
        return dimensions.clone();
    }

    public String[] getMeasures() {
        return measures.clone();
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    private int measureIndex(String measure) {
        int i = Arrays.asList(measures).indexOf(measure);
        if (i < 0) {
            throw new IllegalArgumentException("CellSet: no measure " + measure);
        }
        return i;
    }

    /** Sets a measure's value of the cell with these members (in the order of the dimensions). */
    public void set(String[] members, String measure, Object value) {
        cells.computeIfAbsent(Arrays.asList(members.clone()), k -> new Object[measures.length])[measureIndex(measure)] = value;
    }

    /** A measure's value of a cell, or null. */
    public Object get(String[] members, String measure) {
        Object[] values = cells.get(Arrays.asList(members));
        return values == null ? null : values[measureIndex(measure)];
    }

    public int getCount() {
        return cells.size();
    }

    /** The cells as rows: the measures' values, then the members (the layout a save writes). */
    public List<Object[]> toRows() {
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<String>, Object[]> e : cells.entrySet()) {
            Object[] row = new Object[measures.length + dimensions.length];
            System.arraycopy(e.getValue(), 0, row, 0, measures.length);
            for (int i = 0; i < dimensions.length; i++) {
                row[measures.length + i] = e.getKey().get(i);
            }
            rows.add(row);
        }
        return rows;
    }
}
