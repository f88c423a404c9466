package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Member permissions seen as trees: the members of a dimension with the permissions users have on
 * them (their own bits and those a parent with DATAPERMEXTENDS passes down), and the dimensions
 * whose members' data permissions are controlled.
 */
public class DimMembPermUtil {

    /**
     * 0x1F sets the five low bits. Every member gets this value when the user has root permission
     * on the model.
     */
    private static final byte ALL_PERM = (byte) 0x1F;

    private DimMembPermUtil() {
    }

    /** The dimensions of the model whose members' data permissions are controlled. */
    public static List<Dimension> getPermControlDim(Long modelId) {
        return PermControlDimUtil.getPermControlDim(modelId);
    }

    /** Whether the data permissions of the dimension's members are controlled. */
    public static Boolean needCheckDataPerm(String dimNumber, Long modelId) {
        // The controlled dimensions are fetched again on every call. A null dimNumber never
        // matches, so it gives false.
        for (Dimension dimension : getPermControlDim(modelId)) {
            if (dimension.getNumber().equals(dimNumber)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The tree of the dimension with the permissions of the user (his groups' included) in the
     * group, within the business model.
     */
    public static DimMembPermTreeNode getPermTree(Long userId, Long modelId, Long busModelId, String dimNumber, PermGroupEnum group) {
        // An unknown dimension number gives null, not an empty tree.
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        Map<Long, Byte> vals = MembPermRecordUtil.getEffectivePermVals(userId, modelId, busModelId, dimension.getId(), group);
        // There is only one user, so every node of the tree holds one value, at index 0.
        List<Map<Long, Byte>> perUser = new ArrayList<>(1);
        perUser.add(vals);
        return buildTree(dimension, perUser);
    }

    /**
     * The tree of the dimension with the permissions of each of the users (or user groups) in the
     * group, within the business model; the values of a node are by the users' indexes.
     */
    public static DimMembPermTreeNode getPermTree(List<UserInfo> users, Long modelId, Long bizModelId, Long dimId, PermGroupEnum group) {
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimId);
        // A null user list gives null, the same as an unknown dimension.
        if (dimension == null || users == null) {
            return null;
        }
        Set<Long> userIds = new HashSet<>(users.size());
        users.forEach(user -> userIds.add(user.getId()));
        // Records of range 0 are always read. Those of the business model are read only for data
        // permissions with a non-zero business model id.
        List<Long> ranges = new ArrayList<>(2);
        ranges.add(0L);
        if (group == PermGroupEnum.DATA && bizModelId != null && bizModelId != 0L) {
            ranges.add(bizModelId);
        }
        Map<Long, Map<Long, Byte>> ownByUser = new HashMap<>(users.size());
        for (DimMembPermRecord record : MembPermRecordUtil.getUsersPermRecord(modelId, dimId, userIds, ranges)) {
            // The records are not queried by group, so records of other groups are dropped here.
            if (record.getPermGroup() != group) {
                continue;
            }
            Map<Long, Byte> own = ownByUser.computeIfAbsent(record.getUserId(), k -> new HashMap<>(16));
            // A user may have several records for one member, e.g. one per range. OR-ing keeps
            // every bit any of them grants: 0x01 | 0x04 = 0x05.
            record.getDetailRecords().values().forEach(d -> own.merge(d.getMemberId(), d.getPermVal(), (a, b) -> (byte) (a | b)));
        }
        // This list follows the order of users, so the i-th value of a node belongs to the i-th
        // user. A user with no matching record gets an empty map, so all his values are 0.
        List<Map<Long, Byte>> perUser = new ArrayList<>(users.size());
        for (UserInfo user : users) {
            perUser.add(extend(dimension, ownByUser.getOrDefault(user.getId(), new HashMap<>(0))));
        }
        return buildTree(dimension, perUser);
    }

    /**
     * The tree of the dimension cut to the members the user may read (with their parents), with
     * his data permissions; a model manager gets the whole tree with all permissions.
     */
    public static DimMembPermTreeNode getMembTreeNodeWithDataPerm(Long modelId, Long bizModelId, Long userId, String dimNumber) {
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        Map<Long, Byte> vals;
        // A model manager's records are not read; every member gets ALL_PERM instead.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            vals = new HashMap<>(64);
            for (Member member : dimension.getAllMembers()) {
                vals.put(member.getId(), ALL_PERM);
            }
        } else {
            vals = MembPermRecordUtil.getEffectivePermVals(userId, modelId, bizModelId, dimension.getId(), PermGroupEnum.DATA);
        }
        List<Map<Long, Byte>> perUser = new ArrayList<>(1);
        perUser.add(vals);
        DimMembPermTreeNode root = buildTree(dimension, perUser);
        // Pruning runs after the tree is built, so a parent is kept when only a descendant is
        // readable. The root itself is always returned, with no children when nothing is readable.
        prune(root);
        return root;
    }

    /** Cuts off the branches with no readable member; whether anything readable is left. */
    private static boolean prune(DimMembPermTreeNode node) {
        // Children are pruned first, so a parent's check sees only the children that were kept.
        node.getChildren().removeIf(child -> !prune(child));
        return node.hasPerm(DimMembPermType.READ) || !node.getChildren().isEmpty();
    }

    /** Own values together with those passed down by parents with DATAPERMEXTENDS. */
    private static Map<Long, Byte> extend(Dimension dimension, Map<Long, Byte> own) {
        // Starts from a copy so the own map is never changed, and members without own values can
        // still receive passed-down bits.
        Map<Long, Byte> effective = new HashMap<>(own);
        for (Member member : dimension.getAllMembers()) {
            Byte val = own.get(member.getId());
            // Only a member's own value is passed down, DATAPERMEXTENDS bit included. Bits a
            // member only received from above are not passed on from it.
            if (val != null && DimMembPermType.DATAPERMEXTENDS.hasPerm(val)) {
                for (Member child : member.getAllMembers()) {
                    // getAllMembers may return the member itself, which already holds its own
                    // value.
                    if (!child.getId().equals(member.getId())) {
                        // OR-ed with what the member already has: own 0x01 plus a passed 0x04
                        // gives 0x05.
                        effective.merge(child.getId(), val, (a, b) -> (byte) (a | b));
                    }
                }
            }
        }
        return effective;
    }

    private static DimMembPermTreeNode buildTree(Dimension dimension, List<Map<Long, Byte>> perUser) {
        // A single root member becomes the tree's root. Several roots hang under a node for the
        // dimension itself, whose values are all 0.
        List<Member> roots = dimension.getRootMembers();
        if (roots.size() == 1) {
            return node(roots.get(0), perUser);
        }
        DimMembPermTreeNode root = new DimMembPermTreeNode(dimension.getId(), dimension.getNumber(), dimension.getName(), new byte[perUser.size()]);
        for (Member member : roots) {
            root.getChildren().add(node(member, perUser));
        }
        return root;
    }

    private static DimMembPermTreeNode node(Member member, List<Map<Long, Byte>> perUser) {
        byte[] vals = new byte[perUser.size()];
        for (int i = 0; i < vals.length; i++) {
            Byte val = perUser.get(i).get(member.getId());
            // A member with no value for a user gets 0, meaning no bits.
            vals[i] = val == null ? 0 : val;
        }
        DimMembPermTreeNode node = new DimMembPermTreeNode(member.getId(), member.getNumber(), member.getName(), vals);
        // Recursion covers the whole subtree, so its depth follows the depth of the member
        // hierarchy.
        for (Member child : member.getChildren()) {
            node.getChildren().add(node(child, perUser));
        }
        return node;
    }

    /**
     * The members of the account dimension that belong to the data sets of the business model
     * (the account dimension's members each come from one data set); other dimensions' members
     * are kept as they are.
     */
    public static List<Member> delAccountMembByBusModel(Collection<Member> members, String dimNumber, Long bizModelId) {
        // Null stays null. Otherwise a new list is returned, never the given collection.
        if (members == null) {
            return null;
        }
        List<Member> result = new ArrayList<>(members);
        // Only the account dimension with a non-zero business model id is filtered.
        if (!kd.epm.eb.common.enums.SysDimensionEnum.Account.getNumber().equals(dimNumber) || bizModelId == null || bizModelId == 0L) {
            return result;
        }
        Set<Long> datasetIds = new HashSet<>(BusinessModelServiceHelper.getInstance().queryDataSetIds(bizModelId));
        // Members with no data set (null or 0) are kept. Others are kept only if their data set
        // belongs to the business model.
        result.removeIf(member -> member.getDatasetId() != null && member.getDatasetId() != 0L && !datasetIds.contains(member.getDatasetId()));
        return result;
    }

    /**
     * The ids of the members of the dimension the user may manage (with their parents when
     * withParents); null when he is not restricted (a model manager, or a dimension whose members
     * nobody manages).
     */
    public static Set<Long> getDimManagerHasPermMembIds(Long modelId, Long userId, String dimNumber, boolean withParents) {
        // Null means unrestricted. Callers must tell it apart from an empty set, which means no
        // member may be managed.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)
                || kd.epm.eb.common.cache.DimMembPermHelper.noCheckDimsOnManPerm.contains(dimNumber)) {
            return null;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = cache.getDimension(dimNumber);
        Set<Long> ids = new HashSet<>(16);
        if (dimension == null) {
            // For an unknown dimension, the empty set means nothing may be managed.
            return ids;
        }
        // Manager permissions are read with business model 0, not per business model.
        Map<Long, Byte> vals = MembPermRecordUtil.getEffectivePermVals(userId, modelId, 0L, dimension.getId(), PermGroupEnum.MANAGER);
        for (Map.Entry<Long, Byte> entry : vals.entrySet()) {
            if (DimMembPermType.MANAGER.hasPerm(entry.getValue())) {
                ids.add(entry.getKey());
                // Parents are added only when withParents is set and the member exists in the
                // dimension.
                Member member = withParents ? dimension.getMember(entry.getKey()) : null;
                if (member != null) {
                    cache.getParents(member, false).forEach(parent -> ids.add(parent.getId()));
                }
            }
        }
        return ids;
    }
}
