package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A dimension of a model as the control and report services carry it: id, number, name, the entity that holds its
 * members, the bill field it is mapped to, and the members picked on it.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private String shortNumber;
    private String memberModel;
    private String fieldMapped;
    private String noneNumber;
    private boolean preset;
    private Long viewId;
    private int seq;
    /**
     * Never null: setMembers replaces null with an empty list, so add and clearMember always have
     * a list.
     */
    private List<Member> members = new ArrayList<>();

    public Dimension() {
    }

    public Dimension(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /** The dimension of a cached model dimension. */
    public static Dimension loadFormCache(kd.epm.eb.common.cache.impl.Dimension cache) {
        if (cache == null) {
            return null;
        }
        Dimension dimension = new Dimension(cache.getId(), cache.getName(), cache.getNumber());
        // Members and viewId are not taken from the cache. viewId stays null, meaning the
        // dimension's own tree.
        dimension.memberModel = cache.getMemberModel();
        dimension.shortNumber = cache.getShortNumber();
        dimension.noneNumber = cache.getNoneNumber();
        dimension.fieldMapped = cache.getFieldMapped();
        dimension.preset = cache.isPreset();
        dimension.seq = cache.getSeq();
        return dimension;
    }

    /** The dimension of an epm_dimension record (id, number, name, shortnumber, membermodel, ...). */
    public static Dimension loadFromDynamicObject(DynamicObject object) {
        if (object == null) {
            return null;
        }
        Dimension dimension = new Dimension(object.getLong("id"), object.getString("name"), object.getString("number"));
        // Each optional field is read only if the record was loaded with it. Missing ones stay
        // null, and the getters then fall back.
        if (object.containsProperty("shortnumber")) {
            dimension.shortNumber = object.getString("shortnumber");
        }
        if (object.containsProperty("membermodel")) {
            dimension.memberModel = object.getString("membermodel");
        }
        if (object.containsProperty("fieldmapped")) {
            dimension.fieldMapped = object.getString("fieldmapped");
        }
        if (object.containsProperty("nonenumber")) {
            dimension.noneNumber = object.getString("nonenumber");
        }
        // Preset is derived from whether the number is a system dimension, not read from the
        // record.
        dimension.preset = SysDimensionEnum.getEnumByNumber(dimension.number) != null;
        if (object.containsProperty("dseq")) {
            // seq stays 0 when the record has no dseq.
            dimension.seq = object.getInt("dseq");
        }
        return dimension;
    }

    public Long getId() {
        return id;
    }

    /** The dimension's place in its model (dseq). */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setId(Long id) {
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

    /** The short number; a preset dimension falls back on its preset short number. */
    public String getShortNumber() {
        // The fallback applies only to null: an empty short number is returned as is. A non-system
        // dimension falls back to its own number.
        if (shortNumber == null) {
            SysDimensionEnum sys = SysDimensionEnum.getEnumByNumber(number);
            return sys == null ? number : sys.getShortNumber();
        }
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    /** The member entity; for a dimension read without one, the entity that holds members of its number. */
    public String getMemberModel() {
        // The fallback is worked out on each call and never stored, so setMemberModel(null) brings
        // it back.
        return memberModel == null ? SysDimensionEnum.getMemberTreemodelByNumber(number) : memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public String getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    public String getNoneNumber() {
        return noneNumber;
    }

    public void setNoneNumber(String noneNumber) {
        this.noneNumber = noneNumber;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    /** The view of the dimension the business model (or dataset) uses, null for the dimension's own tree. */
    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        // The given list is kept, not copied, so the caller's later changes show here.
        this.members = members == null ? new ArrayList<>() : members;
    }

    public void add(Member member) {
        members.add(member);
    }

    public void clearMember() {
        members.clear();
    }

    @Override
    public String toString() {
        // The number, which may be null.
        return number;
    }
}
