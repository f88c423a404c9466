// Stand-in for the host platform: a column of a DataSet, its name and data type.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + " " + dataType;
    }
}
