// Stand-in for the host platform: one row of a filter condition: brackets, field, compare type, values, and the
// logic ("0" and, "1" or) that joins it to the next row.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A filter row held as plain fields; the value list is copied both in the constructor and in
 * setValue, so a caller's later edits to its own list do not reach the row.
 */
public class SimpleFilterRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private String leftBracket;
    private String compareType;
    private String fieldName;
    private String rightBracket;
    private String logic;
    private List<FilterValue> value = new ArrayList<>();

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic,
            List<FilterValue> value) {
        this.leftBracket = leftBracket;
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.rightBracket = rightBracket;
        this.logic = logic;
        setValue(value);
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    /** The compare type's id (see {@link CompareType}). */
    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value == null ? new ArrayList<>() : new ArrayList<>(value);
    }
}
