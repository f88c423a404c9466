package kd.epm.eb.business.billimpexp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * The Excel columns of a bill (or of one of its entries): its own field columns, keyed by column
 * key, and the column groups of its entries, keyed by entry name.
 */
public class BillColGroup {

    /** The bill's entity key, or the entry's property name. */
    private final String groupKey;
    /**
     * The title can change: getColConfig creates an entry group titled by its key, then sets the
     * entry's display name.
     */
    private String title;
    /** Whether at least one row of this entry must be given. */
    private boolean mustInput;
    /** The entry's rows are not stored with the bill (a handler fills them). */
    private boolean noDb;
    /**
     * Insertion order is the field order, and updateColIndex numbers columns in this order. It is
     * therefore the column order in the file.
     */
    private final Map<String, ExcelCol> baseCols = new LinkedHashMap<>(16);
    /**
     * Entries are also kept in order; their columns are numbered after the group's own columns.
     */
    private final Map<String, BillColGroup> childEntrys = new LinkedHashMap<>(4);

    public BillColGroup(String groupKey, String title) {
        this.groupKey = groupKey;
        this.title = title;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isNoDb() {
        return noDb;
    }

    public void setNoDb(boolean noDb) {
        this.noDb = noDb;
    }

    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    public Map<String, BillColGroup> getChildEntrys() {
        return childEntrys;
    }
}
