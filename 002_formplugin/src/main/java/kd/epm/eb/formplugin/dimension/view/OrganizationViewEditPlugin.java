package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Edit plugin of an organization view (eb_organizationview) of a dimension: the left tree holds
 * the dimension's members (cached as JSON in the page cache), the view's entries (entryentity)
 * the members chosen for the view, which must form a tree under the view's root.
 */
public class OrganizationViewEditPlugin extends AbstractFormPlugin {

    /**
     * Page cache key under which the left tree is kept as JSON.
     */
    protected static final String LEFT_TREE = "lefttreeview";
    /**
     * Page cache key under which the tree of the dimension's own members is kept as JSON.
     */
    protected static final String BASE_TREE = "basetreeview";
    protected static final String MEMBER_FIELDS = "id,number,name,longnumber,parent,level,isleaf,aggoprt,dseq,enable,status,membersource,disable";
    /**
     * Keys copied into each node's data. A key the queried row lacks, such as "simplename" with
     * MEMBER_FIELDS, is left out of the map.
     */
    private static final String[] NODE_DATA_KEYS = {"id", "number", "name", "longnumber", "parent", "level", "isleaf",
            "aggoprt", "dseq", "enable", "status", "membersource", "disable", "simplename"};

    /**
     * A new view belongs to the model and dimension its opener passes ("model", "dimensionId") and
     * hangs under the view it is analyzed by ("analyzeByViewId", 0 for the dimension's base view).
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        getModel().setValue("model", IDUtils.toLong(parameter.getCustomParam("model")));
        getModel().setValue("dimension", IDUtils.toLong(parameter.getCustomParam("dimensionId")));
        getModel().setValue("parent", IDUtils.toLong(parameter.getCustomParam("analyzeByViewId")));
    }

    /** The number of the view's dimension: the page cache's "dimensionNumber", else the form's parameter. */
    protected String getDimensionNumber() {
        String number = getPageCache().get("dimensionNumber");
        // An empty cached number counts as unset, so the form's "dimensionNumber" parameter is
        // used instead.
        if (number == null || number.isEmpty()) {
            Object param = getView().getFormShowParameter().getCustomParam("dimensionNumber");
            number = param == null ? null : param.toString();
        }
        return number;
    }

    /** The id of the view's dimension in the form's model, looked up by its number. */
    protected Long getDimensionId() {
        Dimension dimension = DimensionServiceHelper.getDimension(getModelId(), getDimensionNumber());
        // 0 when the dimension is not found. The member queries then filter on dimension = 0.
        return dimension == null ? 0L : dimension.getId();
    }

    /** The dimension's "none" member, or null. */
    protected Member getNoneMember() {
        Dimension dimension = DimensionServiceHelper.getDimension(getModelId(), getDimensionNumber());
        return dimension == null ? null : BgDimensionServiceHelper.getNoneMember(dimension);
    }

    /** Builds the left tree of the dimension's members and caches it (and the base tree). */
    protected void initLeftTree() {
        Long dimensionId = getDimensionId();
        DynamicObjectCollection rows = getRootViewDimMembers(dimensionId, MEMBER_FIELDS, true);
        // With no members neither tree is cached, so getCacheTree returns null and resolvingData
        // returns null.
        if (rows.isEmpty()) {
            return;
        }
        // The root is the first row in "parent,dseq" order, so this relies on the root's parent
        // value sorting before every other member's.
        TreeNode root = createRoot(rows.iterator().next());
        // onlyEnable is false, so disabled members are shown in the left tree too.
        setTreeNode(root, createMemberMapList(rows, false), new HashMap<>(16));
        setTreeCache(LEFT_TREE, root);
        cacheBaseTreeNode(dimensionId, MEMBER_FIELDS);
    }

    /** The dimension's own members (not those made by analyze views), ordered by parent and sequence. */
    protected DynamicObjectCollection getRootViewDimMembers(Long dimId, String selectedFields, boolean includedisable) {
        QFilter filter = new QFilter("dimension", "=", dimId);
        filter.and(new QFilter("model", "=", getModelId()));
        // Members created by analyze views are kept out, so the tree holds only the dimension's
        // own members.
        filter.and(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
        if (!includedisable) {
            filter.and(new QFilter("disable", "!=", true));
        }
        return QueryServiceHelper.query(DimensionServiceHelper.getMemberKeyByDimNum(getDimensionNumber()), selectedFields,
                filter.toArray(), "parent,dseq");
    }

    /** The members as node data maps; with onlyEnable the disabled members are left out. */
    protected List<Map<String, String>> createMemberMapList(DynamicObjectCollection rows, boolean onlyEnable) {
        List<Map<String, String>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Rows queried without a "disable" field are never skipped.
            if (onlyEnable && row.containsProperty("disable") && row.getBoolean("disable")) {
                continue;
            }
            list.add(createMap(row));
        }
        return list;
    }

    /** The node data of a member: its fields as text. */
    protected Map<String, String> createMap(DynamicObject row) {
        Map<String, String> map = new HashMap<>(16);
        for (String key : NODE_DATA_KEYS) {
            if (row.containsProperty(key)) {
                Object value = row.get(key);
                if (value instanceof DynamicObject) {
                    // A reference field is stored as its primary key, so "parent" holds the
                    // parent's id, which setTreeNode matches against node ids.
                    value = ((DynamicObject) value).getPkValue();
                }
                // Null values stay null rather than becoming the text "null".
                map.put(key, value == null ? null : value.toString());
            }
        }
        return map;
    }

    private TreeNode createRoot(DynamicObject rootRow) {
        TreeNode root = new TreeNode();
        root.setId(rootRow.getString("id"));
        root.setText(rootRow.getString("number") + " " + rootRow.getString("name"));
        root.setData(createMap(rootRow));
        return root;
    }

    /**
     * Hangs under the node the members whose parent it is, and so on down; existsNodeIdMap holds
     * the ids already in the tree, so that no member is added twice.
     */
    protected void setTreeNode(TreeNode parent, List<Map<String, String>> memberList, Map<String, String> existsNodeIdMap) {
        // The root is recorded first. It also appears in memberList, and this keeps it from being
        // hung under itself.
        existsNodeIdMap.put(parent.getId(), parent.getId());
        Map<String, List<Map<String, String>>> byParent = new HashMap<>(16);
        for (Map<String, String> member : memberList) {
            // A member with no parent is grouped under "null". That matches no node id, so such a
            // member is never hung.
            byParent.computeIfAbsent(String.valueOf(member.get("parent")), k -> new ArrayList<>()).add(member);
        }
        List<TreeNode> level = new ArrayList<>();
        level.add(parent);
        // Breadth-first, level by level. Members whose parent is never reached stay out of the
        // tree, and existsNodeIdMap stops a cycle from adding a member twice.
        while (!level.isEmpty()) {
            List<TreeNode> next = new ArrayList<>();
            for (TreeNode node : level) {
                // Children keep the query order, which is by dseq within each parent.
                for (Map<String, String> member : byParent.getOrDefault(node.getId(), new ArrayList<>())) {
                    String id = member.get("id");
                    if (existsNodeIdMap.containsKey(id)) {
                        continue;
                    }
                    existsNodeIdMap.put(id, id);
                    // Node text is "number name", e.g. "A01 Sales".
                    TreeNode child = new TreeNode(node.getId(), id, member.get("number") + " " + member.get("name"));
                    child.setData(member);
                    child.setLongNumber(member.get("longnumber"));
                    node.addChild(child);
                    next.add(child);
                }
            }
            level = next;
        }
    }

    protected void setTreeCache(String key, TreeNode root) {
        getPageCache().put(key, SerializationUtils.toJsonString(root));
    }

    protected TreeNode getCacheTree(String key) {
        String json = getPageCache().get(key);
        // A missing or empty cache entry gives null.
        return json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    /** Caches the tree of the dimension's own members (whatever view the left tree shows). */
    protected void cacheBaseTreeNode(Long dimensionId, String selectedFields) {
        // Same filter as getRootViewDimMembers with disabled members included, so the base tree
        // holds the same members.
        QFilter filter = new QFilter("dimension", "=", dimensionId);
        filter.and(new QFilter("model", "=", getModelId()));
        filter.and(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
        DynamicObjectCollection rows = QueryServiceHelper.query(DimensionServiceHelper.getMemberKeyByDimNum(getDimensionNumber()),
                selectedFields, filter.toArray(), "parent,dseq");
        if (rows.isEmpty()) {
            return;
        }
        TreeNode root = createRoot(rows.iterator().next());
        setTreeNode(root, createMemberMapList(rows, false), new HashMap<>(16));
        setTreeCache(BASE_TREE, root);
    }

    /**
     * Resolves the view's entries (memberid rows) into the view's tree: the first entry whose
     * parent is not chosen is the root, and an entry joins when its parent (in the left tree) is
     * in the view. Returns the joined nodes by member id, each with its chosen children; entries
     * that could not join are left out (so the map is smaller than the entries). Null when there
     * are no entries or no left tree. Outside "subModel" use, the entries left out are shown as a
     * tip.
     */
    protected Map<String, TreeNode> resolvingData(DynamicObjectCollection entries, String type) {
        TreeNode leftRoot = getCacheTree(LEFT_TREE);
        if (entries == null || entries.isEmpty() || leftRoot == null) {
            return null;
        }
        // Insertion order is entry order, so "first root" below means first in entry order.
        // Duplicate memberids collapse into one node.
        Map<String, TreeNode> chosen = new LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            // Compared as text because tree node ids are strings.
            String memberId = String.valueOf(entry.get("memberid"));
            TreeNode leftNode = leftRoot.getTreeNode(memberId);
            // Entries whose member is not in the left tree are dropped here and later count as not
            // joined.
            if (leftNode != null) {
                TreeNode node = new TreeNode(leftNode.getParentid(), leftNode.getId(), leftNode.getText());
                node.setData(leftNode.getData());
                node.setLongNumber(leftNode.getLongNumber());
                node.setChildren(new ArrayList<>());
                chosen.put(memberId, node);
            }
        }
        Map<String, TreeNode> resolved = new LinkedHashMap<>(chosen.size());
        TreeNode root = null;
        for (TreeNode node : chosen.values()) {
            // Only the first entry with no chosen parent becomes the root. For example, with
            // entries A, B (parent A) and C (parent X, not chosen), A is the root, B joins and C
            // is left out.
            if (node.getParentid() == null || !chosen.containsKey(node.getParentid())) {
                root = node;
                break;
            }
        }
        if (root != null) {
            List<TreeNode> level = new ArrayList<>();
            level.add(root);
            resolved.put(root.getId(), root);
            while (!level.isEmpty()) {
                List<TreeNode> next = new ArrayList<>();
                for (TreeNode parent : level) {
                    for (TreeNode node : chosen.values()) {
                        // Each level scans all chosen nodes once per parent. The resolved check
                        // keeps a node from joining twice.
                        if (parent.getId().equals(node.getParentid()) && !resolved.containsKey(node.getId())) {
                            parent.getChildren().add(node);
                            resolved.put(node.getId(), node);
                            next.add(node);
                        }
                    }
                }
                level = next;
            }
        }
        // Inside "subModel" use, no tip is shown, though the unjoined entries are still left out
        // of the result.
        if (!"subModel".equals(type) && resolved.size() != entries.size()) {
            StringBuilder left = new StringBuilder();
            for (DynamicObject entry : entries) {
                if (!resolved.containsKey(String.valueOf(entry.get("memberid")))) {
                    // Lists the vnumber of each unjoined entry, separated by ", ".
                    left.append(left.length() == 0 ? "" : ", ").append(entry.getString("vnumber"));
                }
            }
            getView().showTipNotification(String.format("成员 %s 的上级未在视图中。", left));
        }
        return resolved;
    }

}
