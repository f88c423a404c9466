// Stand-in for the host platform: the grid of a tree entry (rows with a parent row).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid() {
    }

    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }
}
