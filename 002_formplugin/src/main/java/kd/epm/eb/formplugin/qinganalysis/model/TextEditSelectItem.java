package kd.epm.eb.formplugin.qinganalysis.model;

import java.io.Serializable;

/**
 * One member picked into a text-edit member field (kept in the page as JSON): the member's id,
 * its parent's id, number, name and the range (a RangeEnum index) it was picked with.
 */
public class TextEditSelectItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * The id of the member's parent.
     */
    private String pid;
    private String number;
    private String name;
    /**
     * The range is kept as text, holding the RangeEnum index as a string.
     */
    private String scope;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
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

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
