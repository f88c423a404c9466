// Stand-in for the host platform: the state of a data entity (from the database or new, and how its entries page).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;
    private final Map<String, Integer> entryStartRowIndex = new HashMap<>();
    private final Map<String, Integer> entryRowCount = new HashMap<>();
    private final Map<String, Integer> entryPageSize = new HashMap<>();
    private final Set<String> dirtyProperties = new LinkedHashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The properties set since the entity came from the database (loaded or saved): what its next save writes. */
    public Set<String> getDirtyProperties() {
        return dirtyProperties;
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
        entryStartRowIndex.put(entryKey, index);
    }

    public int getEntryStartRowIndex(String entryKey) {
        return entryStartRowIndex.getOrDefault(entryKey, 0);
    }

    /** The total row count of an entry shown a page at a time (-1 when not set). */
    public void setEntryRowCount(String entryKey, int count) {
        entryRowCount.put(entryKey, count);
    }

    public int getEntryRowCount(String entryKey) {
        return entryRowCount.getOrDefault(entryKey, -1);
    }

    public void setEntryPageSize(String entryKey, int size) {
        entryPageSize.put(entryKey, size);
    }

    public int getEntryPageSize(String entryKey) {
        return entryPageSize.getOrDefault(entryKey, 0);
    }
}
