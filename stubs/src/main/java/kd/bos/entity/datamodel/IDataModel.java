// Stand-in for the host platform: a form's data model (header field values, entry rows, focus rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    /** A header field's value, or an entry field's value on its entry's focus row. */
    Object getValue(String key);

    /** An entry field's value on the given row. */
    Object getValue(String key, int rowIndex);

    /** Sets a field (an entry field on its entry's focus row); fires before/propertyChanged when the value changes. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    /** Sets an entry field on the given row of the given entry. */
    void setValue(String entryKey, String key, Object value, int rowIndex);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** Suspends change events until endInit. */
    void beginInit();

    void endInit();

    boolean isDataLoaded();

    /** Replaces the data with a new empty record of the form's entity. */
    void createNewData();

    /** Replaces the data with (a copy of) the given record. */
    void createNewData(DynamicObject data);

    Object getPKValue();

    void load(Object pk);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection entry);

    void addDataModelChangeListener(IDataModelChangeListener listener);

    /** Inserts count new rows at the row index; returns their indexes. */
    int[] batchInsertEntryRow(String entryKey, int rowIndex, int count);

    /**
     * The record of the type with its references read again from the store: the given data entity, or the stored
     * record whose primary key is given (null when there is none).
     */
    kd.bos.dataentity.entity.DynamicObject loadReferenceData(MainEntityType type, Object dataEntityOrPk);

    /** {@link #loadReferenceData} for each one, keyed by primary key (those not found are left out). */
    java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> loadReferenceDataBatch(MainEntityType type, Object[] dataEntitiesOrPks);
}
