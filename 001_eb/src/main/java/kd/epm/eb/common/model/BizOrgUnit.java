package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The organization a bill is controlled by: the record it was read from (an entity member or an org) with its type.
 */
public class BizOrgUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final DynamicObject object;

    /**
     * @param type the dimension number (Entity) or the entity the record belongs to (bos_org_structure)
     */
    public BizOrgUnit(String type, DynamicObject object) {
        this.type = type;
        this.object = object;
    }

    public String getType() {
        return type;
    }

    public DynamicObject getObject() {
        return object;
    }

    public Long getId() {
        // With no record, every getter here returns null.
        return object == null ? null : object.getLong("id");
    }

    public String getNumber() {
        return object == null ? null : object.getString("number");
    }

    public String getName() {
        return object == null ? null : object.getString("name");
    }

    /** The org of the unit: an entity member's linked org, else the record itself. */
    public Long getOrgId() {
        if (object == null) {
            return null;
        }
        // The org may be loaded as a record or as a bare id. Any other value, including null,
        // falls back to the record's own id.
        if (object.containsProperty("org")) {
            Object org = object.get("org");
            if (org instanceof DynamicObject) {
                return ((DynamicObject) org).getLong("id");
            }
            if (org instanceof Number) {
                return ((Number) org).longValue();
            }
        }
        return getId();
    }

    /** The long number (path of numbers from the root) of the unit's record; its number when it has none. */
    public String getLongNumber() {
        if (object == null) {
            return null;
        }
        // The fallback applies only when the record's type has no longnumber property, not when
        // the value is empty.
        return object.containsProperty("longnumber") ? object.getString("longnumber") : getNumber();
    }
}
