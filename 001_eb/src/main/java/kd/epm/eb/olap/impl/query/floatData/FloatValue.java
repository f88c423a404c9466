package kd.epm.eb.olap.impl.query.floatData;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One member combination of a float row group that holds data; positions follow the group's
 * dimensions.
 */
public class FloatValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] floatValue;

    public FloatValue(String[] floatValue) {
        this.floatValue = floatValue;
    }

    public String[] getFloatValue() {
        return floatValue;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash follow the array contents, so combinations deduplicate in sets and
        // maps. The array is not copied, so changing it after insertion breaks lookup.
        return o instanceof FloatValue && Arrays.equals(floatValue, ((FloatValue) o).floatValue);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(floatValue);
    }
}
