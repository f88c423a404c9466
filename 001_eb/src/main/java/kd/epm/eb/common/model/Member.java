package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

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
    private Dimension dimension;
    private String longNumber;
    private boolean leaf;
    private int level;
    private String aggType;
    private int scope;
    private Long datasetId;
    private Long parentId;
    private String parentNumber;
    /** Whether the member was put in by a business mapping (budget item mapping) rather than picked. */
    private boolean mapping;

    public Member() {
    }

    /** An empty member of the dimension, filled by its setters. */
    public Member(Dimension dimension) {
        this.dimension = dimension;
    }

    /** A member known by its id only; number and name are set later. */
    public Member(Long id) {
        this.id = id;
    }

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

    public void setMapping(boolean mapping) {
        this.mapping = mapping;
    }

    /** The member of a member record (id, number, name and, where read, longnumber, isleaf, level, aggoprt, parent). */
    public static Member loadFromDynamicObject(DynamicObject object) {
        // A null record gives a null member.
        if (object == null) {
            return null;
        }
        return loadFromDynamicObject(object.values());
    }

    /** The member of the values of a member row (id, number, name, longnumber, isleaf, level, aggoprt, parent). */
    public static Member loadFromDynamicObject(Map<String, Object> values) {
        if (values == null) {
            return null;
        }
        // Ids are converted by toLong, so a number, a record or numeric text is accepted; anything
        // else becomes null.
        Member member = new Member(toLong(values.get("id")), toText(values.get("name")), toText(values.get("number")));
        member.longNumber = toText(values.get("longnumber"));
        Object isLeaf = values.get("isleaf");
        // isleaf may be a Boolean or text. Only "1" or "true" (case-sensitive) mean leaf, so null,
        // "0" and "TRUE" give false.
        member.leaf = isLeaf instanceof Boolean ? (Boolean) isLeaf : "1".equals(toText(isLeaf)) || "true".equals(toText(isLeaf));
        Long level = toLong(values.get("level"));
        // A missing or unreadable level becomes 0.
        member.level = level == null ? 0 : level.intValue();
        member.aggType = toText(values.get("aggoprt"));
        Object parent = values.get("parent");
        // The parent arrives either as a loaded record or as flat "parent.id" / "parent.number"
        // columns.
        if (parent instanceof DynamicObject) {
            member.parentId = ((DynamicObject) parent).getLong("id");
            member.parentNumber = ((DynamicObject) parent).getString("number");
        } else {
            // A non-record parent value, such as an id number or text, is taken as the id.
            // "parent.id" is read only when "parent" is absent, while the number always comes from
            // "parent.number".
            member.parentId = toLong(parent != null ? parent : values.get("parent.id"));
            member.parentNumber = toText(values.get("parent.number"));
        }
        // "dataset.id" is preferred. The fallback "dataset" may be a record, from which toLong
        // takes the id.
        member.datasetId = toLong(values.get("dataset.id") != null ? values.get("dataset.id") : values.get("dataset"));
        // The dimension is filled only when it was loaded as a record; otherwise it stays null.
        if (values.get("dimension") instanceof DynamicObject) {
            member.dimension = Dimension.loadFromDynamicObject((DynamicObject) values.get("dimension"));
        }
        return member;
    }

    /** The member of a cached member. */
    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member cache) {
        if (cache == null) {
            return null;
        }
        Member member = new Member(cache.getId(), cache.getName(), cache.getNumber());
        member.longNumber = cache.getLongNumber();
        member.leaf = cache.isLeaf();
        member.level = cache.getLevel();
        member.aggType = cache.getAggType();
        member.datasetId = cache.getDatasetId();
        member.parentId = cache.getParentId();
        member.parentNumber = cache.getParentNumber();
        if (cache.getDimension() != null) {
            member.dimension = Dimension.loadFormCache(cache.getDimension());
        }
        return member;
    }

    /**
     * Numbers are truncated by longValue, so 3.9 gives 3. A record gives its id. Text is trimmed,
     * so " 12 " gives 12. Blank or unparsable text gives null instead of throwing.
     */
    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String toText(Object value) {
        return value == null ? null : value.toString();
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getRange() {
        return range;
    }

    public Long getViewId() {
        return viewId;
    }

    public boolean isProperty() {
        return isProperty;
    }

    /** What the member stands for, as a RangeF7PropertyCataEnum index: a property value or a member. */
    public String getType() {
        return (isProperty ? kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum.Property
                : kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum.Member).getIndex();
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getAggType() {
        return aggType;
    }

    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    /** The range the member was picked with (a RangeEnum index). */
    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    @Override
    public String toString() {
        // Returns the number only, which may be null.
        return number;
    }
}
