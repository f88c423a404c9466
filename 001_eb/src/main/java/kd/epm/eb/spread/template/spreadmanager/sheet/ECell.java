package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.ebSpread.model.UserObject;

/**
 * A cell of a report sheet: its position, its value and the user object the report keeps on it (keyed
 * attributes such as the dimension number, member number, whether the member is a leaf, the group node state).
 */
public class ECell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    private Object value;
    private UserObject userObject = new UserObject();
    private boolean floatCell;
    private boolean changeVal;

    public ECell() {
    }

    public ECell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public ECell(int row, int col, Object value) {
        this(row, col);
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public UserObject getUserObject() {
        return userObject;
    }

    public void setUserObject(Map<String, Object> userObject) {
        // A UserObject passed in is kept as the same instance, so changes made through either
        // reference are shared; any other map is wrapped in a new UserObject.
        this.userObject = userObject instanceof UserObject ? (UserObject) userObject : new UserObject(userObject);
    }

    /**
     * One attribute of the user object, or null when the cell has none.
     */
    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public void removeUserObject(String key) {
        userObject.remove(key);
    }

    public boolean isFloatCell() {
        return floatCell;
    }

    public void setFloatCell(boolean floatCell) {
        this.floatCell = floatCell;
    }

    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    /**
     * The cell's position in the sheet's notation, column letters then the 1-based row ("B3").
     */
    @JSONField(serialize = false)
    public String getPos() {
        return toPos(row, col);
    }

    /**
     * Letters count in base 26 with no zero digit, from a 0-based row and column: column 0 is A,
     * 25 is Z, 26 is AA and 27 is AB.
     */
    public static String toPos(int row, int col) {
        StringBuilder letters = new StringBuilder();
        int c = col + 1;
        while (c > 0) {
            // One is taken off before each digit because no letter stands for zero: c = 27 gives
            // 'A', then c = 1 gives another 'A', making "AA".
            int rem = (c - 1) % 26;
            letters.insert(0, (char) ('A' + rem));
            c = (c - 1) / 26;
        }
        return letters.toString() + (row + 1);
    }
}
