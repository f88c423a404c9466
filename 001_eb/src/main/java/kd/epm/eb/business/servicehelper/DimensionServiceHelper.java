package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.Dimension;

/**
 * Dimension and member-tree look-ups and updates of the dimension manager: the model's dimensions,
 * a member's children and descendants, the next sequence number under a parent, the leaf flags of
 * parents, and the creation of preset members (currency, internal company).
 */
public class DimensionServiceHelper {

    private static final String DIMENSION = "epm_dimension";
    /**
     * The fields Dimension.loadFromDynamicObject is given. dseq holds the order of the model's
     * dimensions.
     */
    private static final String DIMENSION_FIELDS = "id,number,name,membermodel,shortnumber,fieldmapped,dseq";
    private static final String SHARE_MEMBER = "eb_dimsharemember";
    private static final String DIMENSION_VIEW = "eb_dimensionview";

    private DimensionServiceHelper() {
    }

    /** Fills the creator/modifier and their times of a new record with the current user and now. */
    public static void initCommonDyObject(DynamicObject object) {
        // One user and one Date serve both pairs, so a new record's createtime equals its
        // modifytime.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        object.set("creator", userId);
        object.set("createtime", now);
        object.set("modifier", userId);
        object.set("modifytime", now);
    }

    /** The member entity of the dimension with this number (preset dimensions have their own, the others share the user-defined one). */
    public static String getMemberKeyByDimNum(String dimensionNumber) {
        return SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumber);
    }

    /** The model's dimension with this number, or null. */
    public static Dimension getDimension(Long modelId, String number) {
        DynamicObject row = QueryServiceHelper.queryOne(DIMENSION, DIMENSION_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return Dimension.loadFromDynamicObject(row);
    }

    /** The model's dimensions in their order. */
    public static List<Dimension> getDimensionByModel(Long modelId) {
        List<Dimension> dimensions = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(DIMENSION, DIMENSION_FIELDS,
                new QFilter("model", "=", modelId).toArray(), "dseq")) {
            dimensions.add(Dimension.loadFromDynamicObject(row));
        }
        return dimensions;
    }

    /** The model's dimensions, the selected fields of each. */
    public static List<DynamicObject> queryAllDim(long modelId, String selectFields) {
        return new ArrayList<>(QueryServiceHelper.query(DIMENSION, selectFields, new QFilter("model", "=", modelId).toArray(), "dseq"));
    }

    /** The model's user-defined dimensions (those that are not preset), the selected fields of each. */
    public static List<DynamicObject> queryAllUserDefineDimension(long modelId, String selectFields) {
        // "number" is added when missing, because the preset check below reads it. contains is a
        // substring test on the field list.
        String fields = selectFields.contains("number") ? selectFields : selectFields + ",number";
        List<DynamicObject> userDefined = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query(DIMENSION, fields, new QFilter("model", "=", modelId).toArray(), "dseq")) {
            // A dimension counts as preset when SysDimensionEnum knows its number. All others are
            // user-defined.
            if (SysDimensionEnum.getEnumByNumber(row.getString("number")) == null) {
                userDefined.add(row);
            }
        }
        return userDefined;
    }

    /** The model's user-defined dimensions (id, number, name, ...); orderBySeq keeps the model's dimension order. */
    public static List<DynamicObject> getUserDefineDimensionList(Long modelId, boolean orderBySeq) {
        List<DynamicObject> dimensions = queryAllUserDefineDimension(modelId, DIMENSION_FIELDS);
        if (!orderBySeq) {
            // Without orderBySeq the list is sorted by id, ascending.
            dimensions.sort((a, b) -> Long.compare(a.getLong("id"), b.getLong("id")));
        }
        return dimensions;
    }

    /** Number of each user-defined dimension to "name.slot", the slot counting the user-defined dimensions from 1. */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(Long modelId, boolean orderBySeq) {
        Map<String, String> numAndName = new LinkedHashMap<>(8);
        int seq = 1;
        for (DynamicObject dimension : getUserDefineDimensionList(modelId, orderBySeq)) {
            // The slot follows the chosen order. For example, Product then Channel gives Product
            // to "Product.1" and Channel to "Channel.2".
            numAndName.put(dimension.getString("number"), dimension.getString("name") + "." + seq++);
        }
        return numAndName;
    }

    /** The views of the dimension, the selected fields of each. */
    public static List<DynamicObject> queryAllView(long modelId, long dimensionId, String selectFields) {
        return new ArrayList<>(QueryServiceHelper.query(DIMENSION_VIEW, selectFields,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)}, "dseq"));
    }

    /** The dimension's share members as tree nodes, grouped by the id of the member they are shared under. */
    public static Map<String, List<TreeNode>> queryShareMemberGroupByParentId(long modelId, long dimensionId, String selectFields) {
        Map<String, List<TreeNode>> groups = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(SHARE_MEMBER, selectFields,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)}, "dseq")) {
            // Groups are keyed by the parent id as text, not as a Long.
            String parentId = row.getString("parent");
            Map<String, Object> data = new HashMap<>(16);
            for (String field : fieldNames(selectFields)) {
                // Every value becomes a String, and nulls stay null.
                data.put(field, row.get(field) == null ? null : String.valueOf(row.get(field)));
            }
            TreeNode node = new TreeNode(parentId, row.getString("id"), row.getString("name"), data);
            node.setLongText(row.getString("name"));
            // Within each group the nodes keep the dseq order of the query.
            groups.computeIfAbsent(parentId, k -> new ArrayList<>(4)).add(node);
        }
        return groups;
    }

    /** The model's member of the entity with this number, the selected fields; null when there is none. */
    public static DynamicObject queryMemberByNumber(String entityNumber, long modelId, String number, String selectFields) {
        return QueryServiceHelper.queryOne(entityNumber, selectFields,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /** The id of the model's member of the entity with this number (as field "id"); null when there is none. */
    public static DynamicObject queryMemberIdByNumber(String entityNumber, long modelId, String number) {
        return queryMemberByNumber(entityNumber, modelId, number, "id");
    }

    /** The direct children of the member, in their order. */
    public static List<DynamicObject> queryChildren(String selectFields, Long parentId, String entityNumber) {
        // Filtered by parent id alone, with no model or dimension condition.
        return new ArrayList<>(QueryServiceHelper.query(entityNumber, selectFields, new QFilter("parent", "=", parentId).toArray(), "dseq"));
    }

    /** The direct children of the account that belong to the dataset, in their order. */
    public static List<DynamicObject> queryAccountChildren(String selectFields, long parentId, Long datasetId) {
        return new ArrayList<>(QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), selectFields,
                new QFilter[]{new QFilter("parent", "=", parentId), new QFilter("dataset", "=", datasetId)}, "dseq"));
    }

    /** The next sequence number under the parent: one more than its children's greatest, 1 when it has none. */
    public static int getDSeq(Long parentId, String entityNumber) {
        int max = 0;
        // Every child is scanned for the greatest dseq. For example, dseq 1, 3 and 7 give 8, and
        // no children give 1. Gaps are not refilled.
        for (DynamicObject child : QueryServiceHelper.query(entityNumber, "dseq", new QFilter("parent", "=", parentId).toArray())) {
            max = Math.max(max, child.getInt("dseq"));
        }
        return max + 1;
    }

    /** The ids of the member's descendants (and of the member itself when includeSelf). */
    public static Set<Long> getAllChildrenId(String entityNumber, Long modelId, Long dimensionId, Long memberId, boolean includeSelf) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (Map<String, Object> member : getAllChildrenObject(entityNumber, modelId, dimensionId, memberId, "id", includeSelf)) {
            // The cast needs the query to return id as a Long.
            ids.add((Long) member.get("id"));
        }
        return ids;
    }

    /**
     * The selected fields of the member's descendants (and of the member itself first when includeSelf),
     * each as a map from field name to value, parents before their children.
     */
    public static List<Map<String, Object>> getAllChildrenObject(String entityNumber, long modelId, long dimensionId, long memberId,
                                                                 String selectFields, boolean includeSelf) {
        // The traversal needs id, so it is added when it is not selected. Wrapping the list in
        // commas matches the whole name: "number, id" becomes ",number,id," and is kept as is,
        // while "masterid,name" becomes "id,masterid,name".
        String fields = ("," + selectFields.replace(" ", "") + ",").contains(",id,") ? selectFields : "id," + selectFields;
        // Restricts both the member itself and its descendants to this model and dimension.
        QFilter byDimension = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimensionId));
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (includeSelf) {
            // The member itself is added only when it exists in that dimension.
            DynamicObject self = QueryServiceHelper.queryOne(entityNumber, fields, new QFilter[]{byDimension, new QFilter("id", "=", memberId)});
            if (self != null) {
                result.add(toMap(self, fields));
            }
        }
        // Breadth-first, one level at a time. The visited set stops a cycle in the parent links
        // from looping forever and keeps a member from being listed twice. The start member is
        // marked visited so that it never comes back as its own descendant.
        Set<Long> visited = new HashSet<>(16);
        List<Long> parents = new ArrayList<>(1);
        parents.add(memberId);
        visited.add(memberId);
        while (!parents.isEmpty()) {
            List<Long> next = new ArrayList<>(16);
            // One query per level, with all of that level's parents in a single "in". Rows are in
            // dseq order across the level, not grouped by parent.
            for (DynamicObject child : QueryServiceHelper.query(entityNumber, fields,
                    new QFilter[]{byDimension, new QFilter("parent", "in", parents)}, "dseq")) {
                Long id = child.getLong("id");
                if (visited.add(id)) {
                    result.add(toMap(child, fields));
                    next.add(id);
                }
            }
            parents = next;
        }
        return result;
    }

    private static Map<String, Object> toMap(DynamicObject row, String selectFields) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        for (String field : fieldNames(selectFields)) {
            map.put(field, row.get(field));
        }
        return map;
    }

    /** The names the query gives the selected fields ("a", "b.c", "d as e" give a, b.c, e). */
    private static List<String> fieldNames(String selectFields) {
        List<String> names = new ArrayList<>(8);
        for (String field : selectFields.split(",")) {
            // The last word is the name the query returns. For example, "d as e" splits into d,
            // as, e and gives e.
            String[] words = field.trim().split("\\s+");
            names.add(words[words.length - 1]);
        }
        return names;
    }

    /** Sets the leaf flag of the parent from whether it still has children. */
    public static void updateIsLeafByParentId(long parentId, long modelId, long dimensionId, String entityNumber) {
        updateIsLeafByParentId(new Long[]{parentId}, modelId, Long.valueOf(dimensionId), entityNumber);
    }

    /** Sets the leaf flag of each parent from whether it still has children. */
    public static void updateIsLeafByParentId(Long[] parentIds, long modelId, Long dimensionId, String entityNumber) {
        List<DynamicObject> changed = new ArrayList<>(parentIds.length);
        for (Long parentId : parentIds) {
            // Null and 0 are skipped. newMember stores 0 as the parent of a member that has none.
            if (parentId == null || parentId == 0L) {
                continue;
            }
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityNumber, "id,isleaf");
            if (parent == null) {
                continue;
            }
            QFilter children = new QFilter("parent", "=", parentId).and(new QFilter("model", "=", modelId));
            // The dimension filter is applied only when a non-zero dimension id is given.
            if (dimensionId != null && dimensionId != 0L) {
                children.and(new QFilter("dimension", "=", dimensionId));
            }
            boolean leaf = !QueryServiceHelper.exists(entityNumber, children.toArray());
            // Only parents whose flag actually changes are collected, and they are written in one
            // update at the end.
            if (parent.getBoolean("isleaf") != leaf) {
                parent.set("isleaf", leaf);
                changed.add(parent);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }

    /** A new (unsaved) currency member under the parent. */
    public static DynamicObject createCurrencyMember(long modelId, long dimensionId, String number, String name, Long parentId,
                                                     MemberSourceEnum source, int dseq) {
        String entity = SysDimensionEnum.Currency.getMemberTreemodel();
        // When no parent row is found, the member is made at the top: parent 0, level 1, and
        // longnumber equal to its number.
        DynamicObject parent = QueryServiceHelper.queryOne(entity, "id,longnumber,level", new QFilter("id", "=", parentId).toArray());
        return newMember(entity, modelId, dimensionId, number, name, parent, source, dseq);
    }

    /**
     * The id of the model's internal company member with this number; when there is none, it is made under the
     * internal company root, named as the organisation of the same number.
     */
    public static Long getOrNewICBaseMember(String number, Long modelId) {
        String entity = SysDimensionEnum.InternalCompany.getMemberTreemodel();
        DynamicObject member = queryMemberIdByNumber(entity, modelId, number);
        if (member != null) {
            return member.getLong("id");
        }
        // Two root numbers are tried, in this order.
        DynamicObject root = queryMemberByNumber(entity, modelId, "ICEntity", "id,longnumber,level,dimension");
        if (root == null) {
            root = queryMemberByNumber(entity, modelId, SysDimensionEnum.InternalCompany.getNumber(), "id,longnumber,level,dimension");
        }
        if (root == null) {
            // Without a root nothing is created and 0 is returned, not null.
            return 0L;
        }
        DynamicObject org = queryMemberByNumber(SysDimensionEnum.Entity.getMemberTreemodel(), modelId, number, "name");
        // When there is no organisation with the number, the number is used as the name.
        String name = org == null ? number : org.getString("name");
        DynamicObject created = newMember(entity, modelId, root.getLong("dimension"), number, name, root,
                MemberSourceEnum.ENTITY_ADD, getDSeq(root.getLong("id"), entity));
        // The save must come first, because the leaf update counts the root's children in the
        // store.
        SaveServiceHelper.save(new DynamicObject[]{created});
        updateIsLeafByParentId(root.getLong("id"), modelId, root.getLong("dimension"), entity);
        return created.getLong("id");
    }

    private static DynamicObject newMember(String entity, long modelId, long dimensionId, String number, String name,
                                           DynamicObject parent, MemberSourceEnum source, int dseq) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        // A new member is its own master, so masterid equals id.
        long id = DBServiceHelper.genGlobalLongId();
        member.set("id", id);
        member.set("masterid", id);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        member.set("number", number);
        member.set("name", name);
        member.set("parent", parent == null ? 0L : parent.getLong("id"));
        // The long number extends the parent's with "!". For example, parent "R!A" and number "B"
        // give "R!A!B", at the parent's level plus one.
        member.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        member.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        // A new member has no children yet, so it starts as a leaf. Its parent's flag is not
        // changed here.
        member.set("isleaf", true);
        member.set("dseq", dseq);
        member.set("membersource", source.getIndex());
        member.set("status", "C");
        member.set("enable", "1");
        initCommonDyObject(member);
        return member;
    }

    /** The numbers of the model's dimensions, in their order. */
    public static List<String> getAllDim(Long modelId) {
        List<String> numbers = new ArrayList<>(16);
        for (DynamicObject dimension : queryAllDim(modelId, "number")) {
            numbers.add(dimension.getString("number"));
        }
        return numbers;
    }

    /** The number of the member of the member tree entity, or null when there is none. */
    public static String getMemberNumber(String memberTreeModel, Long memberId) {
        // Looked up by id alone, with no model or dimension filter.
        DynamicObject member = QueryServiceHelper.queryOne(memberTreeModel, "number", new QFilter("id", "=", memberId).toArray());
        return member == null ? null : member.getString("number");
    }
}
