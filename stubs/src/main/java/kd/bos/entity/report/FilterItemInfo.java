// Stand-in for the host platform: one value of a report's filter: the property, its value and how it compares.
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String propName;
    private Object value;
    private String compareType;

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value) {
        this(propName, value, "=");
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The value as a long (0 when empty). */
    public long getLong() {
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }
}
