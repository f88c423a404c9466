// Stand-in for the host platform: the base of form data models: batch row creation from a TableValueSetter.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds a row to the entry for each row of the setter, with its values; returns the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] out = new int[setter.getCount()];
        String[] fields = setter.getFields();
        beginInit();
        try {
            for (int r = 0; r < out.length; r++) {
                out[r] = createNewEntryRow(entryKey);
                for (String f : fields) {
                    setValue(entryKey, f, setter.getValue(f, r), out[r]);
                }
            }
        } finally {
            endInit();
        }
        return out;
    }
}
