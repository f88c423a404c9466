package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.serviceHelper.UserDistributeServiceHelper;

/**
 * A user's permissions on the members of a dimension, from the member permission records of the
 * user and of his user groups: those within the given business model (control range) and those
 * set for all (control range 0). A model manager is not restricted: the id sets are then null.
 */
public class DimMembPermHelper {

    /**
     * The dimensions whose members are made by the system (audit trail, change type, sandbox):
     * nobody manages them, so manager permissions are not set or checked on them.
     */
    public static final List<String> noCheckDimsOnManPerm = Collections.unmodifiableList(java.util.Arrays.asList(
            kd.epm.eb.common.enums.SysDimensionEnum.AuditTrail.getNumber(),
            kd.epm.eb.common.enums.SysDimensionEnum.ChangeType.getNumber(),
            kd.epm.eb.common.enums.SysDimensionEnum.Sandbox.getNumber()));

    private DimMembPermHelper() {
    }

    /**
     * The ids of the members of the dimension on which the current user has (hasPerm) or lacks
     * (!hasPerm) the permission; null when the user is not restricted.
     */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, DimMembPermType permType, boolean hasPerm) {
        return getPermMembIds(UserUtils.getUserId(), dimNumber, modelId, bizModelId, permType, hasPerm);
    }

    /**
     * As {@link #getPermMembIds(String, Long, Long, DimMembPermType, boolean)} for a data permission
     * enum whose constant names are permission types (READ, WRITE).
     */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, Enum<?> permType, boolean hasPerm) {
        // The constant's name must match a DimMembPermType name, or valueOf throws
        // IllegalArgumentException.
        return getPermMembIds(dimNumber, modelId, bizModelId, DimMembPermType.valueOf(permType.name()), hasPerm);
    }

    public static Set<Long> getPermMembIds(Long userId, String dimNumber, Long modelId, Long bizModelId, Enum<?> permType, boolean hasPerm) {
        return getPermMembIds(userId, dimNumber, modelId, bizModelId, DimMembPermType.valueOf(permType.name()), hasPerm);
    }

    public static Set<Long> getPermMembIds(Long userId, String dimNumber, Long modelId, Long bizModelId, DimMembPermType permType, boolean hasPerm) {
        // No user, or a model manager: null means no restriction, and callers must tell it apart
        // from an empty set.
        if (userId == null || MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return null;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            // An unknown dimension gives an empty set whether hasPerm is true or false.
            return new HashSet<>(0);
        }
        Map<Long, Byte> permVals = permValues(userId, modelId, dimension.getId(), bizModelId);
        Set<Long> ids = new HashSet<>(16);
        for (Member member : dimension.getAllMembers()) {
            Byte val = permVals.get(member.getId());
            // A member with no record lacks every permission, so with hasPerm false it is listed
            // among the members without it.
            boolean has = val != null && permType.isIn(val);
            if (has == hasPerm) {
                ids.add(member.getId());
            }
        }
        return ids;
    }

    /**
     * The ids of the members the current user may (hasPerm) or may not (!hasPerm) read.
     */
    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long bizModelId, boolean hasPerm) {
        return getPermMembIds(dimNumber, modelId, bizModelId, DimMembPermType.READ, hasPerm);
    }

    /**
     * The numbers of the members on which the current user has (or lacks) the permission; null
     * when the user is not restricted.
     */
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, DimMembPermType permType, boolean hasPerm) {
        Set<Long> ids = getPermMembIds(dimNumber, modelId, bizModelId, permType, hasPerm);
        if (ids == null) {
            return null;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Set<String> numbers = new HashSet<>(ids.size());
        for (Long id : ids) {
            // An id whose member is not found in the dimension is left out of the numbers.
            Member member = cache.getMember(dimNumber, id);
            if (member != null) {
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, Enum<?> permType, boolean hasPerm) {
        return getPermMembNumbers(dimNumber, modelId, bizModelId, DimMembPermType.valueOf(permType.name()), hasPerm);
    }

    /**
     * Whether the user may manage the member (a model manager may manage every member).
     */
    public static boolean hasManagerPerm(Long memberId, Long dimId, Long userId, Long modelId) {
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return true;
        }
        Byte val = permValues(userId, modelId, dimId, null).get(memberId);
        return val != null && DimMembPermType.MANAGER.isIn(val);
    }

    /**
     * The permission value of each member for the user: the bits of his and his groups' records
     * together.
     */
    private static Map<Long, Byte> permValues(Long userId, Long modelId, Long dimId, Long bizModelId) {
        // The records of all the user's groups count, and the user's own as well.
        Set<Long> users = new HashSet<>(UserDistributeServiceHelper.queryAllGroupByUserId(userId));
        users.add(userId);
        List<Long> ranges = new ArrayList<>(2);
        // Range 0 (set for all business models) is always read; a given business model adds its
        // own range, and 0 is not added twice.
        ranges.add(0L);
        if (bizModelId != null && bizModelId != 0L) {
            ranges.add(bizModelId);
        }
        Map<Long, Byte> vals = new HashMap<>(64);
        // A null business model passes no range list, as hasManagerPerm does.
        for (DimMembPermRecord record : MembPermRecordUtil.getUsersPermRecord(modelId, dimId, users, bizModelId == null ? null : ranges)) {
            for (DimMembPermDetailRecord detail : record.getDetailRecords().values()) {
                // Bits from several records of the same member are ORed, e.g. 1 and 2 give 3: any
                // record that grants a permission grants it.
                vals.merge(detail.getMemberId(), detail.getPermVal(), (a, b) -> (byte) (a | b));
            }
        }
        // The empty map is immutable; the callers here only read from it.
        return vals.isEmpty() ? Collections.emptyMap() : vals;
    }
}
