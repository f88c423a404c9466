package kd.epm.eb.common.central;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An organization in the range of a control rule: an org member, a view or a property (type org,
 * view or property).
 */
public class OrgMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long: an unset id reads as 0, never null.
     */
    private long id;
    private String name;
    private String number;
    private String type;

    /**
     * Leaves every field unset, including type. Only the other constructor sets type to "org".
     */
    public OrgMemberDto() {
    }

    /**
     * An org member picked in the org selector (id, name, number).
     */
    public OrgMemberDto(DynamicObject member) {
        // The object must carry id, name and number fields. The member's own id becomes the DTO
        // id.
        this.id = member.getLong("id");
        this.name = member.getString("name");
        this.number = member.getString("number");
        this.type = "org";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
