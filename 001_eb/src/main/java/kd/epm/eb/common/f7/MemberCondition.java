package kd.epm.eb.common.f7;

import java.io.Serializable;

/**
 * One member of a rule's scope on one dimension, as the rule stores it in its use scope JSON: the
 * member (id, number, name, long number), its range (a RangeEnum index as text), whether it is a
 * property value (long number "property!value") and the view the member was chosen in.
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String longnumber;
    /**
     * Stored as text, so it must be parsed before it is used as a RangeEnum index.
     */
    private String range;
    private boolean prop;
    private Long viewIdLong;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    /**
     * The member as it is shown in a scope list: name(number).
     */
    @Override
    public String toString() {
        // Without a name only the number is shown, and a null number prints as "null". For
        // example, name "Cash" with number "1001" gives "Cash(1001)", and with a null number it
        // gives "Cash(null)".
        return name == null ? String.valueOf(number) : name + "(" + number + ")";
    }
}
