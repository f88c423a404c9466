// Stand-in for the host platform: one changed value of a property change (row, old and new value).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** The entry row changed; -1 for a header field. */
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Always -1 in this stub; the platform gives a subentry row's parent row.
     */
    public int getParentRowIndex() {
        return -1;
    }

    /** The data entity (header or entry row) holding the property. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
