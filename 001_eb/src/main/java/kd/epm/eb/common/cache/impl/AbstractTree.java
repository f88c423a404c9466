package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A member tree (of a dimension or of a dimension view), read on first use: members by id and by
 * number, the roots in their order and each member's parent and children.
 */
public abstract class AbstractTree extends BaseCache {

    private static final long serialVersionUID = 1L;

    /**
     * These fields are transient, so after deserialization they are null and tree() reads the
     * members again on first use.
     */
    private transient Map<Long, Member> byId;
    private transient Map<String, Member> byNumber;
    private transient List<Member> roots;

    /**
     * The tree's members as read from the store, each with its parentId, in level and dseq order.
     */
    protected abstract List<Member> loadMembers();

    protected synchronized void tree() {
        // byId doubles as the "built" flag, so it must be the last field assigned below.
        if (byId != null) {
            return;
        }
        Map<Long, Member> ids = new LinkedHashMap<>(64);
        Map<String, Member> numbers = new LinkedHashMap<>(64);
        List<Member> rootList = new ArrayList<>(2);
        List<Member> loaded = loadMembers();
        for (Member member : loaded) {
            ids.put(member.getId(), member);
            // When numbers repeat, the first member in load order is the one found by number.
            numbers.putIfAbsent(member.getNumber(), member);
        }
        for (Member member : loaded) {
            Member parent = member.getParentId() == null ? null : ids.get(member.getParentId());
            // A member whose parent is unknown or is itself becomes a root.
            if (parent == null || parent == member) {
                rootList.add(member);
            }
        }
        // children in dseq order
        List<Member> sorted = new ArrayList<>(loaded);
        // List.sort is stable, so children with equal seq keep their load order.
        sorted.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        for (Member member : sorted) {
            Member parent = member.getParentId() == null ? null : ids.get(member.getParentId());
            if (parent != null && parent != member) {
                parent.addChild(member);
            }
        }
        // Roots are sorted by seq too, after being collected in load order.
        rootList.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        byNumber = numbers;
        roots = rootList;
        // byId is assigned after the other maps so that tree() never sees a half-built tree as
        // done.
        byId = ids;
    }

    /**
     * Drops the loaded tree; it is read again on next use.
     */
    public synchronized void clear() {
        byId = null;
        byNumber = null;
        roots = null;
    }

    public Member getMember(String number) {
        tree();
        // The tree is read even for a null number, which simply finds nothing.
        return number == null ? null : byNumber.get(number);
    }

    public Member getMember(Long id) {
        tree();
        return id == null ? null : byId.get(id);
    }

    /**
     * The roots of the tree (the dimension's own top member first), in their order.
     */
    public List<Member> getRootMember() {
        return getRootMembers();
    }

    public List<Member> getRootMembers() {
        tree();
        return Collections.unmodifiableList(roots);
    }

    /**
     * Every member of the tree, depth first in tree order.
     */
    public List<Member> getAllMembers() {
        tree();
        // The size of byId only sets the capacity; the list holds what is reachable from the
        // roots.
        List<Member> all = new ArrayList<>(byId.size());
        for (Member root : roots) {
            root.iterate(all::add);
        }
        return all;
    }

    /**
     * Every member of the tree by number.
     */
    public Map<String, Member> getAllMemberMap() {
        tree();
        return Collections.unmodifiableMap(byNumber);
    }

    public List<Member> getLeafMembers() {
        List<Member> leaves = new ArrayList<>(16);
        for (Member member : getAllMembers()) {
            if (member.isLeaf()) {
                leaves.add(member);
            }
        }
        return leaves;
    }

    /**
     * The members with the given ids, in the order of the ids; unknown ids are left out.
     */
    public List<Member> getMemberByIds(Collection<Long> ids) {
        tree();
        List<Member> members = new ArrayList<>(ids.size());
        for (Long id : ids) {
            // A null id finds nothing here and is left out.
            Member member = byId.get(id);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    public List<Member> getMembers(List<Long> ids) {
        return getMemberByIds(ids);
    }

    /**
     * The members with the given numbers, in the order of the numbers; unknown numbers are left out.
     */
    public List<Member> getMembersByNumbers(Collection<String> numbers) {
        tree();
        List<Member> members = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            Member member = byNumber.get(number);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    public int getMemberCount() {
        tree();
        return byId.size();
    }
}
