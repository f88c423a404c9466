/*
 * Fills the tree entry grid from a flat member collection and finds the rows above a given row.
 * fillTreeEntryEntityUserSeq groups members by parent id and sorts each sibling group with
 * getMembDseqComparator. It then walks the tree depth-first to fix row order and pid values, and
 * writes all rows in one init block. focus works on the filled grid, following each row's pid to
 * the row with that id.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 树形分录（treeentryentity）的工具：按成员树填充分录，以及定位某行时要展开的上级行。
 * 分录行以 id、pid 表示父子关系。
 */
public class TreeEntryEntityUtils {

    public static final String TREE_ENTRY_ENTITY = "treeentryentity";

    private TreeEntryEntityUtils() {
    }

    /**
     * 成员按 dseq 排序，dseq 相同时按 id，不同成员不会相等。
     */
    public static Comparator<DynamicObject> getMembDseqComparator() {
        // Ties on dseq fall back to id, so the order is fixed and only members with the same id
        // compare equal.
        return (o1, o2) -> {
            int dseq = Integer.compare(o1.getInt("dseq"), o2.getInt("dseq"));
            if (dseq == 0) {
                return Long.compare(o1.getLong("id"), o2.getLong("id"));
            }
            return dseq;
        };
    }

    /**
     * 返回定位到 row 行要展开的所有上级行（由根到直接上级）。
     */
    public static int[] focus(IDataModel model, int row) {
        int count = model.getEntryRowCount(TREE_ENTRY_ENTITY);
        if (row < 0 || row >= count) {
            return new int[0];
        }
        // Compares ids as strings so id and pid values of different types still match. For a
        // repeated id, the first row wins.
        Map<String, Integer> rowById = new HashMap<>(count);
        for (int i = 0; i < count; i++) {
            Object id = model.getEntryRowEntity(TREE_ENTRY_ENTITY, i).get("id");
            if (id != null) {
                rowById.putIfAbsent(String.valueOf(id), i);
            }
        }
        LinkedList<Integer> parents = new LinkedList<>();
        Set<Integer> visited = new HashSet<>(16);
        int current = row;
        // Stops when a row comes up again, so a pid cycle cannot loop forever. Rows id 10 pid 0,
        // id 11 pid 10, id 12 pid 11: focus(2) gives [0, 1].
        while (visited.add(current)) {
            Object pid = model.getEntryRowEntity(TREE_ENTRY_ENTITY, current).get("pid");
            Integer parentRow = pid == null ? null : rowById.get(String.valueOf(pid));
            // A pid with no matching row, or a row that is its own parent, ends the chain.
            if (parentRow == null || parentRow == current) {
                break;
            }
            parents.addFirst(parentRow);
            current = parentRow;
        }
        return parents.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * 按成员树把成员填入树形分录：上级在前，下级紧随其后，同级按 dseq 排序；每行写入 properties 中的属性，
     * 以及 id、pid，非明细成员标记为分组节点。containsRoot 为 false 时，根成员（上级不在成员中的）本身不占行。
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members,
                                                  List<String> properties, boolean containsRoot) {
        if (members == null || members.isEmpty()) {
            return;
        }
        // A member whose parent is not in this collection becomes a root.
        Set<Long> ids = new HashSet<>(members.size());
        for (DynamicObject member : members) {
            ids.add(member.getLong("id"));
        }
        Map<Long, List<DynamicObject>> children = new HashMap<>(members.size());
        List<DynamicObject> roots = new ArrayList<>(1);
        for (DynamicObject member : members) {
            long parent = getParentId(member);
            if (parent == 0L || !ids.contains(parent) || parent == member.getLong("id")) {
                roots.add(member);
            } else {
                children.computeIfAbsent(parent, k -> new ArrayList<>(16)).add(member);
            }
        }
        Comparator<DynamicObject> comparator = getMembDseqComparator();
        roots.sort(comparator);
        children.values().forEach(list -> list.sort(comparator));

        List<Object[]> ordered = new ArrayList<>(members.size());
        for (DynamicObject root : roots) {
            // With containsRoot, the root row gets pid 0 and its children point to it. Without it,
            // the root is not written and its direct children get pid 0, so they become top rows.
            if (containsRoot) {
                ordered.add(new Object[]{root, 0L});
            }
            walk(root, containsRoot ? root.getLong("id") : 0L, children, ordered);
        }

        // Old rows are deleted first, and the whole rewrite runs between beginInit and endInit.
        model.beginInit();
        model.deleteEntryData(TREE_ENTRY_ENTITY);
        if (!ordered.isEmpty()) {
            // Rows are created only when there is something to write.
            model.batchCreateNewEntryRow(TREE_ENTRY_ENTITY, ordered.size());
        }
        for (int row = 0; row < ordered.size(); row++) {
            DynamicObject member = (DynamicObject) ordered.get(row)[0];
            DynamicObject rowObj = model.getEntryRowEntity(TREE_ENTRY_ENTITY, row);
            for (String property : properties) {
                rowObj.set(property, member.get(property));
            }
            // id and pid are set after the copied properties, so they override any "id" or "pid"
            // named in properties.
            rowObj.set("id", member.getLong("id"));
            rowObj.set("pid", ordered.get(row)[1]);
            // Only non-leaf rows are flagged; leaf rows keep whatever value a new row starts with.
            if (!member.getBoolean("isleaf")) {
                rowObj.set("isgroupnode", true);
            }
        }
        model.endInit();
    }

    /**
     * 先序遍历 parent 的下级，每个下级行的 pid 为 childPid。
     */
    private static void walk(DynamicObject parent, long childPid, Map<Long, List<DynamicObject>> children, List<Object[]> ordered) {
        // Preorder: each child is added, then its whole subtree, before its next sibling. A member
        // with no children gets an empty list.
        List<DynamicObject> list = children.getOrDefault(parent.getLong("id"), Collections.emptyList());
        for (DynamicObject child : list) {
            ordered.add(new Object[]{child, childPid});
            walk(child, child.getLong("id"), children, ordered);
        }
    }

    /**
     * The parent may be a reference object or a number; anything else counts as 0, which makes the
     * member a root.
     */
    private static long getParentId(DynamicObject member) {
        Object parent = member.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        }
        return parent instanceof Number ? ((Number) parent).longValue() : 0L;
    }
}
