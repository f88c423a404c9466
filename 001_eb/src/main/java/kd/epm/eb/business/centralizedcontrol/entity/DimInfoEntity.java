/*
 * Serializable node that carries a dimension item's id, number, name and memberKey. It can nest
 * other nodes in two ways: a map keyed by string and an ordered child list. Both collections stay
 * null until set, since neither constructor creates them. Callers must therefore check for null
 * before walking or filling them.
 */
package kd.epm.eb.business.centralizedcontrol.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DimInfoEntity implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized copies readable after compatible field changes;
     * without it, Java derives the value from the class shape.
     */
    private static final long serialVersionUID = -5535162359069589517L;
    private String id;
    private String number;
    private String name;
    private String memberKey;
    private Map<String, DimInfoEntity> members;
    private List<DimInfoEntity> children;

    public DimInfoEntity() {
    }

    /**
     * Fills the four scalar fields only; members and children stay null.
     */
    public DimInfoEntity(String id, String number, String name,String memberKey) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberKey = memberKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public Map<String, DimInfoEntity> getMembers() {
        return members;
    }

    public void setMembers(Map<String, DimInfoEntity> members) {
        this.members = members;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public List<DimInfoEntity> getChildren() {
        return children;
    }

    public void setChildren(List<DimInfoEntity> children) {
        this.children = children;
    }
}
