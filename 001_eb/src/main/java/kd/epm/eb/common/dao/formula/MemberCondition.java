/*
 * Holds one stored member condition as a mutable bean, filled through the constructors or the
 * setters; no member checks the values. The id is kept as text, and the Long overloads of the
 * constructor and of setId convert it, so callers can pass either form.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * One member condition of a range as it is stored (checks, rule functions, report schemes): the
 * member by id or number, its range (a RangeEnum index as text) and range level, and whether the
 * number names a property value ("property!value" in the long number) or a template variable.
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String longnumber;
    private String range;
    /**
     * rangeLevel, prop and variable are primitives, so a condition that never set them reads 0 and
     * false, not null.
     */
    private int rangeLevel;
    private boolean prop;
    private boolean variable;
    private Long viewIdLong;

    public MemberCondition() {
    }

    public MemberCondition(String number, String name, String longnumber, String range) {
        this.number = number;
        this.name = name;
        this.longnumber = longnumber;
        this.range = range;
    }

    /**
     * Delegates to the four-argument constructor and then converts the id through setId(Long), so
     * a null id stays null.
     */
    public MemberCondition(Long id, String number, String name, String longnumber, String range) {
        this(number, name, longnumber, range);
        setId(id);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Turns 123L into "123" and keeps null as null; without the check, String.valueOf on a null
     * Long would give the text "null".
     */
    public void setId(Long id) {
        this.id = id == null ? null : String.valueOf(id);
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

    public int getRangeLevel() {
        return rangeLevel;
    }

    public void setRangeLevel(int rangeLevel) {
        this.rangeLevel = rangeLevel;
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    /**
     * Shows name(number), e.g. "Sales(S01)". Without a name it shows the number alone, which is
     * "null" when the number is missing too; a name without a number shows as "Sales(null)".
     */
    @Override
    public String toString() {
        return name == null ? String.valueOf(number) : name + "(" + number + ")";
    }
}
