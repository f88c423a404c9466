// Stand-in for the host platform: the columns of a DataSet, in order.
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The index of a column (names are case-insensitive); an unknown name is an error. */
    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("RowMeta: no field " + name);
        }
        return i;
    }

    /** The index of a column, or -1 when {@code failOnMissing} is false and there is none. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failOnMissing) {
            throw new IllegalArgumentException("RowMeta: no field " + name);
        }
        return -1;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }
}
