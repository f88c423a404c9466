// Stand-in for the host platform: the grid of an entry; it knows its selected rows.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];

    public EntryGrid() {
    }

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public String getEntryKey() {
        return key;
    }

    /** The selected row indexes, ascending. */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the rows; the first becomes the entry's focus row. */
    public void selectRows(int[] rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
        java.util.Arrays.sort(selectRows);
        if (selectRows.length > 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, selectRows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }
}
