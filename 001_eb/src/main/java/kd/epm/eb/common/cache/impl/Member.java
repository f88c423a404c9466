package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A cached dimension member, as read from the dimension's member entity, with its place in the
 * member tree (of the dimension or of one of its views): parent, children, level, long number.
 */
public class Member extends BaseCache {

    private static final long serialVersionUID = 1L;

    private Dimension dimension;
    private Long parentId;
    private String parentNumber;
    /**
     * The parent link is not serialized. Afterwards getParentNumber falls back to parentNumber,
     * which only setParent fills.
     */
    private transient Member parent;
    private final List<Member> children = new ArrayList<>(4);
    private String longNumber;
    private int level;
    /**
     * A member starts as a leaf; addChild clears the flag on the parent.
     */
    private boolean leaf = true;
    private String aggType;
    private boolean agg;
    private String use;
    private Long datasetId;
    private String datatype;
    private boolean disable;
    private String storageType;
    private String memberSource;
    private String simpleName;
    private boolean analyzeMember;
    private final Map<String, String> properties = new HashMap<>(2);

    public Member() {
    }

    /**
     * A member made from a row of a member entity; with dataset, the account's dataset (dataset) is
     * read as well.
     */
    public static Member of(DynamicObject row, boolean dataset) {
        Member member = new Member();
        member.loadFromRow(row, dataset);
        return member;
    }

    /**
     * The members made from rows of a member entity.
     */
    public static List<Member> of(List<DynamicObject> rows, boolean dataset) {
        List<Member> members = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            members.add(of(row, dataset));
        }
        return members;
    }

    /**
     * A parent member with the given children attached (e.g. to push a changed branch to the cube).
     */
    public static Member of(DynamicObject parentRow, List<DynamicObject> childRows, boolean dataset) {
        Member parent = of(parentRow, dataset);
        for (DynamicObject childRow : childRows) {
            Member child = of(childRow, dataset);
            // A child's level is set from its parent, one deeper, whatever level its row holds.
            child.setLevel(parent.getLevel() + 1);
            parent.addChild(child);
        }
        return parent;
    }

    void loadFromRow(DynamicObject row, boolean dataset) {
        setId(row.getLong("id"));
        setNumber(row.getString("number"));
        setName(row.getString("name"));
        // longValue gives 0, not null, for a missing or empty parent, so a root member's parentId
        // is 0.
        parentId = longValue(row, "parent");
        longNumber = stringValue(row, "longnumber");
        level = intValue(row, "level");
        // A missing or null isleaf counts as a leaf.
        leaf = !row.containsProperty("isleaf") || row.get("isleaf") == null || row.getBoolean("isleaf");
        aggType = stringValue(row, "aggoprt");
        setSeq(intValue(row, "dseq"));
        disable = boolValue(row, "disable");
        storageType = stringValue(row, "storagetype");
        memberSource = stringValue(row, "membersource");
        simpleName = stringValue(row, "simplename");
        if (dataset) {
            // datasetId is read only when asked for; otherwise it stays null.
            datasetId = longValue(row, "dataset");
        }
    }

    static String stringValue(DynamicObject row, String key) {
        Object value = row.containsProperty(key) ? row.get(key) : null;
        // A reference field holds a DynamicObject, so it is reduced to its primary key.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    static Long longValue(DynamicObject row, String key) {
        Object value = row.containsProperty(key) ? row.get(key) : null;
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Missing, null or empty gives 0L. Text that is not a whole number, such as "abc", throws
        // NumberFormatException.
        return value == null || value.toString().isEmpty() ? 0L : Long.valueOf(value.toString());
    }

    static int intValue(DynamicObject row, String key) {
        Object value = row.containsProperty(key) ? row.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Missing, null or empty gives 0. parseInt throws on text such as "1.5".
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    static boolean boolValue(DynamicObject row, String key) {
        Object value = row.containsProperty(key) ? row.get(key) : null;
        // A Boolean is used as it is. Otherwise only "1" and "true" (any case) count as true, so
        // "0", "yes" and null are false.
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * A copy of the member's own values (not its tree place), for the tree of a view.
     */
    Member copyValues() {
        // The tree place is not copied: no parent link, children, parentNumber or analyze flag.
        // The copy starts as a detached member of the dimension, and its properties map is its
        // own.
        Member copy = new Member();
        copy.setId(getId());
        copy.setNumber(getNumber());
        copy.setName(getName());
        copy.setSeq(getSeq());
        copy.dimension = dimension;
        copy.parentId = parentId;
        copy.longNumber = longNumber;
        copy.level = level;
        copy.leaf = leaf;
        copy.aggType = aggType;
        copy.agg = agg;
        copy.use = use;
        copy.datasetId = datasetId;
        copy.datatype = datatype;
        copy.disable = disable;
        copy.storageType = storageType;
        copy.memberSource = memberSource;
        copy.simpleName = simpleName;
        copy.properties.putAll(properties);
        return copy;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Member getParent() {
        return parent;
    }

    void setParent(Member parent) {
        // A null parent clears the link but keeps the old parentId and parentNumber.
        this.parent = parent;
        if (parent != null) {
            this.parentId = parent.getId();
            this.parentNumber = parent.getNumber();
        }
    }

    /**
     * The parent's number; null for a root member.
     */
    public String getParentNumber() {
        return parent != null ? parent.getNumber() : parentNumber;
    }

    /**
     * The child is neither checked for being present already nor removed from an earlier parent.
     */
    void addChild(Member child) {
        children.add(child);
        child.setParent(this);
        leaf = false;
    }

    /**
     * The direct children, in their order.
     */
    public List<Member> getChildren() {
        // A read-only view of the live list; children are added only through addChild.
        return Collections.unmodifiableList(children);
    }

    /**
     * The direct children (includeSub false) or all descendants (includeSub true), depth first.
     */
    public List<Member> getChildren(boolean includeSub) {
        // The member itself is left out. Each level builds a new list, so the result is a copy.
        if (!includeSub) {
            return getChildren();
        }
        List<Member> all = new ArrayList<>(16);
        for (Member child : children) {
            all.add(child);
            all.addAll(child.getChildren(true));
        }
        return all;
    }

    /**
     * The member and all its descendants, depth first.
     */
    public List<Member> getAllMembers() {
        List<Member> all = new ArrayList<>(16);
        iterate(all::add);
        return all;
    }

    /**
     * The leaf members at or under this member.
     */
    public List<Member> getLeaf() {
        List<Member> leaves = new ArrayList<>(16);
        iterate(m -> {
            if (m.isLeaf()) {
                leaves.add(m);
            }
        });
        return leaves;
    }

    /**
     * Calls the action on this member and then on each descendant, depth first.
     */
    public void iterate(Consumer<Member> action) {
        // Pre-order recursion, so the stack depth equals the depth of the tree.
        action.accept(this);
        for (Member child : children) {
            child.iterate(action);
        }
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * 汇总方式 (aggoprt)
     */
    public String getAggType() {
        return aggType;
    }

    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    /**
     * Whether a metric member aggregates (isagg).
     */
    public boolean hasAgg() {
        return agg;
    }

    void setAgg(boolean agg) {
        this.agg = agg;
    }

    public void setHasAgg(Boolean agg) {
        // Null counts as false.
        this.agg = Boolean.TRUE.equals(agg);
    }

    /**
     * 用途 of a metric member.
     */
    public String getUse() {
        return use;
    }

    void setUse(String use) {
        this.use = use;
    }

    /**
     * 用途 of an audit trail member (use).
     */
    public String getAuditTrailUse() {
        return use;
    }

    /**
     * The dataset an account member belongs to.
     */
    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * 数据类型 of a metric member (a DataTypeEnum index).
     */
    public String getDatatype() {
        return datatype;
    }

    void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public boolean isDisable() {
        return disable;
    }

    /** 1 for a disabled member, 0 for an enabled one (enabled members sort first). */
    public int disableToInt() {
        return disable ? 1 : 0;
    }

    /**
     * 存储类型 (storagetype)
     */
    public String getStorageType() {
        return storageType;
    }

    /**
     * 简称 (simplename)
     */
    public String getSimpleName() {
        return simpleName;
    }

    public String getMemberSource() {
        return memberSource;
    }

    /**
     * Whether the member stands only in an analyze view (it has no member of the dimension behind it).
     */
    public boolean isAnalyzeMember() {
        return analyzeMember;
    }

    void setAnalyzeMember(boolean analyzeMember) {
        this.analyzeMember = analyzeMember;
    }

    /**
     * The value of one more property of the member read with it (e.g. isinnerorg of an entity).
     */
    public String getPropertyValue(String key) {
        return properties.get(key);
    }

    /** All the more properties read with the member (a copy). */
    public Map<String, String> getProperties() {
        // Changing the returned map does not touch the member.
        return new HashMap<>(properties);
    }

    void setPropertyValue(String key, String value) {
        // Null is not stored, so getPropertyValue gives null both for an absent key and for a null
        // value.
        if (value != null) {
            properties.put(key, value);
        }
    }
}
