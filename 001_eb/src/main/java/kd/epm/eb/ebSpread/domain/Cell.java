package kd.epm.eb.ebSpread.domain;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.ebSpread.model.UserObject;

/**
 * A cell of a (template) sheet: position, value and user object. A header cell holds its member
 * as "dimNumber" and "number"; a data cell holds the members of all its dimensions under
 * {@link #DIM_MEMBERS} (dimension number to member number).
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DIM_MEMBERS = "dimMembers";

    private int row;
    private int col;
    private Object value;
    /**
     * Never null: the setter swaps null for an empty object, so readers need no null check.
     */
    private UserObject userObject = new UserObject();

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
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

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public UserObject getUserObject() {
        return userObject;
    }

    public void setUserObject(UserObject userObject) {
        this.userObject = userObject == null ? new UserObject() : userObject;
    }

    /**
     * The members the cell stands on, dimension number to member number: the data cell's
     * dimension members plus, for a header cell, its own member. Empty when it has none.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getMemberFromUserObjectDimNumbers() {
        // A linked map keeps the dimensions in the order dimMembers gives them.
        Map<String, String> members = new LinkedHashMap<>(8);
        Object dimMembers = userObject.get(DIM_MEMBERS);
        // Anything other than a Map under dimMembers, including a missing key, is ignored.
        if (dimMembers instanceof Map) {
            ((Map<Object, Object>) dimMembers).forEach((dim, member) -> {
                // Pairs with a null dimension or member are dropped. The rest are kept as strings,
                // so numeric keys and values become text.
                if (dim != null && member != null) {
                    members.put(dim.toString(), member.toString());
                }
            });
        }
        Object dimNumber = userObject.get("dimNumber");
        Object number = userObject.get("number");
        // Put last, so a header's own member wins over a dimMembers entry for the same dimension.
        // E.g. dimMembers {Account: A1} with dimNumber Account and number A2 gives {Account: A2}.
        if (dimNumber != null && number != null) {
            members.put(dimNumber.toString(), number.toString());
        }
        return members;
    }
}
