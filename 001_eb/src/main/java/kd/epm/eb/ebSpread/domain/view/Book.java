/*
 * Holds a spread's sheets in order. setSheets swaps a null list for an empty one, so getSheets and
 * addSheet never meet null.
 */
package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The sheets of a spread, in order. */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Sheet> sheets = new ArrayList<>(4);

    public List<Sheet> getSheets() {
        return sheets;
    }

    public void setSheets(List<Sheet> sheets) {
        this.sheets = sheets == null ? new ArrayList<>(4) : sheets;
    }

    public void addSheet(Sheet sheet) {
        sheets.add(sheet);
    }

    public Sheet getSheet(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
        return sheets.get(index);
    }
}
