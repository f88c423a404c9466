/*
 * Stores one cube cell as its member numbers plus a value, with a detail flag that starts false.
 * The static of methods build a cell from a number array, from a number array with a raw or
 * already wrapped value, or from a cube reader row whose first slot is the value. getKey joins the
 * numbers into one string key. The numbers array is kept as passed, without a copy.
 */
package kd.epm.eb.olap.impl.metadata;

import java.io.Serializable;
import java.util.Arrays;

import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;

public class KDCell implements IKDCell, Serializable {

    private static final long serialVersionUID = 1L;

    private final CellMeta meta;
    private IKDValue value;
    private boolean detail;

    private static class CellMeta implements Meta, Serializable {
        private static final long serialVersionUID = 1L;
        private final String[] number;

        CellMeta(String[] number) {
            this.number = number;
        }

        @Override
        public String[] getNumber() {
            return number;
        }
    }

    public KDCell(String[] numbers, IKDValue value) {
        this.meta = new CellMeta(numbers);
        this.value = value;
    }

    /**
     * A cell of the given members with an empty value.
     */
    public static KDCell of(String[] numbers) {
        return new KDCell(numbers, new KDValue(null));
    }

    public static KDCell of(String[] numbers, Object value) {
        // A value that is already an IKDValue is used as it is; any other object, including null,
        // is wrapped in a new KDValue.
        return new KDCell(numbers, value instanceof IKDValue ? (IKDValue) value : new KDValue(value));
    }

    /**
     * A cell from a cube reader row: the value first, then the member numbers. Null when the row
     * holds no value.
     */
    public static KDCell of(Object[] row) {
        // Example: ["5", "E1", "P1"] gives numbers ["E1", "P1"] with value "5"; ["5"] alone, or a
        // row with a null first slot, gives null.
        if (row == null || row.length < 2 || row[0] == null) {
            return null;
        }
        Object first = row[0];
        String[] numbers = new String[row.length - 1];
        for (int i = 1; i < row.length; i++) {
            numbers[i - 1] = row[i] == null ? null : row[i].toString();
        }
        return new KDCell(numbers, new KDValue(first));
    }

    @Override
    public Meta getMeta() {
        return meta;
    }

    @Override
    public IKDValue getValue() {
        return value;
    }

    @Override
    public void setValue(IKDValue value) {
        this.value = value;
    }

    @Override
    public String getKey() {
        // Each number is followed by '!', so ["E1", "P1"] gives "E1!P1!" and a null number appears
        // as "null!".
        StringBuilder key = new StringBuilder();
        for (String number : meta.getNumber()) {
            key.append(number).append('!');
        }
        return key.toString();
    }

    @Override
    public boolean isDetail() {
        return detail;
    }

    @Override
    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return Arrays.toString(meta.getNumber()) + "=" + value;
    }
}
