package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A custom property of a dimension or one of its values (val true), with the values of a property as
 * its children by number.
 */
public class MembPropPO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private boolean val;
    /**
     * Values of the property, keyed by their number; the linked map keeps them in the order they
     * were added.
     */
    private Map<String, MembPropPO> childs = new LinkedHashMap<>(8);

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

    public boolean isVal() {
        return val;
    }

    public void setVal(boolean val) {
        this.val = val;
    }

    public Map<String, MembPropPO> getChilds() {
        return childs;
    }

    /**
     * Replaces the whole map rather than merging into it, and a null passed here is stored as it
     * is.
     */
    public void setChilds(Map<String, MembPropPO> childs) {
        this.childs = childs;
    }
}
