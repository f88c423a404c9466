// Stand-in for the host platform: the data type of a DataSet column.
package kd.bos.algo;

import java.io.Serializable;

public final class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", java.math.BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType DateType = new DataType("Date", java.util.Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The type of a value (AnyType for null or an unknown class). */
    public static DataType of(Object value) {
        for (DataType t : new DataType[] {StringType, LongType, IntegerType, BooleanType, BigDecimalType, DoubleType, TimestampType, DateType}) {
            if (value != null && t.javaType.isInstance(value)) {
                return t;
            }
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
