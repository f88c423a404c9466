package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One cube cell: its key, the member numbers in the order of the cube's dimensions, and its value.
 */
public class OlapData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dataKey;
    private final String[] memberNums;
    private BigDecimal value;

    public OlapData(String dataKey, String[] memberNums, BigDecimal value) {
        this.dataKey = dataKey;
        // The array is held as given, not copied, so later changes by the caller show here.
        this.memberNums = memberNums;
        this.value = value;
    }

    public String getDataKey() {
        return dataKey;
    }

    public String[] getMemberNums() {
        return memberNums;
    }

    /** The member number at the position of the dimension among the given dimension numbers, or null. */
    public String getMemberNumber(String[] dimensionNums, String dimensionNumber) {
        // The loop stops at the shorter array, so a dimension past the last member number gives
        // null. When a dimension number repeats, the first match wins.
        for (int i = 0; i < dimensionNums.length && i < memberNums.length; i++) {
            if (dimensionNums[i].equals(dimensionNumber)) {
                return memberNums[i];
            }
        }
        return null;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /** The cell's coordinates as one text (its member numbers joined), the same for every save of the cell. */
    public String calcMetaKey() {
        // For example, ["A", "B"] gives "A!B". A null member prints as "null". The key is unique
        // only while member numbers contain no "!".
        return String.join("!", memberNums);
    }
}
