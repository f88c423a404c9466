// Stand-in for the host platform: a column of a database table (its name and SQL type name).
package kd.bos.db;

import java.io.Serializable;

public class FieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private String dataType;
    private int length;

    public FieldInfo() {
    }

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public FieldInfo(String fieldName, String dataType, int length) {
        this(fieldName, dataType);
        this.length = length;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return fieldName + " " + dataType;
    }
}
