package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.pojo.UserInfo;

/**
 * The user of the current request, and the user groups (bos_usergroup, members in bos_usergroupstaff)
 * a user belongs to.
 */
public class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return RequestContext.get().getUserName();
    }

    /** The ids of the groups the user is a member of (directly). */
    public static Set<Long> queryAllGroupByUserId(Long userId) {
        Set<Long> groupIds = new HashSet<>(16);
        // A null user gives an empty set.
        if (userId == null) {
            return groupIds;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            groupIds.add(row.getLong("usergroup"));
        }
        return groupIds;
    }

    /** The parent groups, up to the root, of the given groups (the given groups not included). */
    public static Set<Long> getAllUserGroupIds(Set<Long> groupIds) {
        Set<Long> parents = new HashSet<>(16);
        // Walks up one level per query. level holds the groups found in the previous round.
        Set<Long> level = groupIds == null ? new HashSet<>() : new HashSet<>(groupIds);
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>(16);
            for (Long parentId : queryParentIds(level)) {
                // A group already found, or one of the starting groups, is not queued again, so a
                // cycle of parents still ends the loop. Starting groups never appear in the
                // result, even when one is the parent of another.
                if (!parents.contains(parentId) && (groupIds == null || !groupIds.contains(parentId))) {
                    parents.add(parentId);
                    next.add(parentId);
                }
            }
            level = next;
        }
        return parents;
    }

    /** The given groups together with all their parent groups. */
    public static Set<Long> getAllParentUserGroups(Set<Long> groupIds) {
        Set<Long> all = new HashSet<>(16);
        if (groupIds != null) {
            all.addAll(groupIds);
        }
        all.addAll(getAllUserGroupIds(groupIds));
        return all;
    }

    /**
     * The parents of all the given groups come from one query, and duplicates collapse in the set.
     */
    private static Set<Long> queryParentIds(Collection<Long> groupIds) {
        Set<Long> parentIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroup", "parent",
                new QFilter[]{new QFilter("id", "in", groupIds)})) {
            long parentId = row.getLong("parent");
            // A parent of 0 marks a top-level group.
            if (parentId != 0L) {
                parentIds.add(parentId);
            }
        }
        return parentIds;
    }

    /** The user (bos_user) of the id; null when it is no user (e.g. a user group). */
    public static UserInfo getUserInfo(Long userId) {
        DynamicObject user = userId == null ? null
                : QueryServiceHelper.queryOne("bos_user", "id,number,name", new QFilter[]{new QFilter("id", "=", userId)});
        // The last argument is false for a user and true for a group, as below.
        return user == null ? null : new UserInfo(user.getLong("id"), user.getString("number"), user.getString("name"), false);
    }

    /**
     * The principal of the id (a user, else a user group) followed by the user groups whose
     * permissions it gets: the groups a user is in and their parents, or a group's parents.
     */
    public static List<UserInfo> getAllRefUserGropInfo(long id) {
        List<UserInfo> infos = new ArrayList<>(8);
        UserInfo user = getUserInfo(id);
        Set<Long> groupIds;
        if (user != null) {
            infos.add(user);
            groupIds = getAllParentUserGroups(queryAllGroupByUserId(id));
        } else {
            Set<Long> self = new HashSet<>(1);
            self.add(id);
            // A group counts among its own groups, so its own row is read together with its
            // parents.
            groupIds = new HashSet<>(self);
            groupIds.addAll(getAllUserGroupIds(self));
        }
        if (!groupIds.isEmpty()) {
            for (DynamicObject group : QueryServiceHelper.query("bos_usergroup", "id,number,name",
                    new QFilter[]{new QFilter("id", "in", groupIds)})) {
                UserInfo info = new UserInfo(group.getLong("id"), group.getString("number"), group.getString("name"), true);
                // The group itself goes first, so the list starts with the principal. When the id
                // is neither a user nor a group, no principal entry is added.
                if (user == null && group.getLong("id") == id) {
                    infos.add(0, info);
                } else {
                    infos.add(info);
                }
            }
        }
        return infos;
    }
}
