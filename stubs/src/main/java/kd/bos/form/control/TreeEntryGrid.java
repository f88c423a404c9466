// Stand-in for the host platform: the grid of a tree entry (rows with a parent row): rows expand and collapse.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.form.IFormView;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expanded = new TreeSet<>();
    private boolean collapse;

    public TreeEntryGrid() {
    }

    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** Expands a row (its children show). */
    public void expand(int row) {
        expanded.add(row);
    }

    /** Expands the given rows, one level each. */
    public void expandOne(int[] rows) {
        for (int r : rows) {
            expanded.add(r);
        }
    }

    public void expandOne(int row) {
        expanded.add(row);
    }

    public void collapse(int[] rows) {
        for (int r : rows) {
            expanded.remove(r);
        }
    }

    public void collapse(int row) {
        expanded.remove(row);
    }

    public void collapseOne(int[] rows) {
        collapse(rows);
    }

    public Set<Integer> getExpandedRows() {
        return expanded;
    }

    /** Whether the grid shows collapsed when bound. */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        if (collapse) {
            expanded.clear();
        }
    }

    public boolean isCollapse() {
        return collapse;
    }
}
