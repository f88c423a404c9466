package kd.epm.eb.common.model;

import java.io.Serializable;

/**
 * A member picked in a member F7: id, name and number, with the range it was picked with, the
 * dimension view it came from and whether it is a custom property value rather than a member.
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private int range;
    private Long viewId;
    private boolean isProperty;

    public Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public void setIsProperty(boolean isProperty) {
        this.isProperty = isProperty;
    }
}
