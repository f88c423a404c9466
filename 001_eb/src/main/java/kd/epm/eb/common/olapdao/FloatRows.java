package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The floated rows of one float of a report area: the area (number), the float's index in it (seq),
 * the float's dimensions and a row per member combination shown. Two FloatRows are the same float
 * when area and index are; two rows are the same when their members are.
 */
public class FloatRows implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private int seq;
    private List<String> floatDims;
    private List<FloatRow> floatRows;

    /**
     * This leaves the row list null, unlike the three-argument constructor.
     */
    public FloatRows() {
    }

    public FloatRows(String number, int seq, List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
        // Starts with an empty list that rows are added to through getFloatRows.
        this.floatRows = new ArrayList<>(16);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public List<FloatRow> getFloatRows() {
        // This is the live list, so adding to it adds rows.
        return floatRows;
    }

    public void setFloatRows(List<FloatRow> floatRows) {
        this.floatRows = floatRows;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FloatRows)) {
            return false;
        }
        FloatRows other = (FloatRows) o;
        // Only area and index count. Dimensions and rows are ignored, so a set keeps one FloatRows
        // per float even when their rows differ.
        return seq == other.seq && Objects.equals(number, other.number);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so hashed collections stay consistent.
        return Objects.hash(number, seq);
    }

    /**
     * One floated row: its member of each float dimension (in the float's dimension order) and,
     * for sorting by name, their names.
     */
    public static class FloatRow implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<String> colItems;
        private List<String> colItemNames;

        public List<String> getColItems() {
            return colItems;
        }

        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
        }

        public List<String> getColItemNames() {
            return colItemNames;
        }

        public void setColItemNames(List<String> colItemNames) {
            this.colItemNames = colItemNames;
        }

        @Override
        public boolean equals(Object o) {
            // Only the members count, in list order. Rows with the same members but different
            // names are equal, while the same members in another order are not.
            return this == o || o instanceof FloatRow && Objects.equals(colItems, ((FloatRow) o).colItems);
        }

        @Override
        public int hashCode() {
            // Matches equals; rows without members hash to 0.
            return Objects.hashCode(colItems);
        }
    }
}
