package kd.epm.eb.common.permission;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.membpermlog.EbMembPermLogHelper;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.membpermlog.MembPermType;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.BatchPermSaveArgs;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * Reads the member permission records of the store: a main record (eb_membpermmain: model,
 * bizctrlrange, dimension, user, permgroup, modifier, modifytime) per user, dimension, control range
 * and permission group, and its detail records (eb_membpermdetail: mainid, member, permval, seq);
 * and writes them: a save replaces the records it refers to, and raises the permission version of
 * the dimensions concerned (DimMembPermVerHelper) so that what was worked out from the older
 * records is built again.
 */
public class MembPermRecordUtil {

    static final String MAIN_ENTITY = "eb_membpermmain";
    static final String DETAIL_ENTITY = "eb_membpermdetail";
    private static final String MAIN_FIELDS = "id,model,bizctrlrange,dimension,user,permgroup,modifier,modifytime";

    private MembPermRecordUtil() {
    }

    /**
     * The record of the user on the dimension within the control range in the group, with its
     * details; null when there is none.
     */
    public static DimMembPermRecord getMainPermRecord(Long modelId, Long bizCtrlRangeId, Long dimId, Long userId, PermGroupEnum group) {
        QFilter filter = new QFilter("model", "=", modelId);
        // A null range is looked up as 0, the value under which records for all ranges are kept.
        filter.and("bizctrlrange", "=", bizCtrlRangeId == null ? 0L : bizCtrlRangeId);
        filter.and("dimension", "=", dimId);
        filter.and("user", "=", userId);
        filter.and("permgroup", "=", group.getNumber());
        List<DimMembPermRecord> records = getPermRecords(filter);
        // When several records match, the first one the query returns is used.
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * The records of the users (and user groups) on the dimension of the model, within the given
     * control ranges, with their details.
     */
    public static List<DimMembPermRecord> getUsersPermRecord(Long modelId, Long dimId, Collection<Long> userIds, Collection<Long> bizCtrlRangeIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimId);
        filter.and("user", "in", userIds);
        // A null collection does not limit the ranges.
        if (bizCtrlRangeIds != null) {
            filter.and("bizctrlrange", "in", bizCtrlRangeIds);
        }
        return getPermRecords(filter);
    }

    /**
     * Reads the main rows first, then the details of all of them in one query. The returned list
     * keeps the order of the main rows.
     */
    static List<DimMembPermRecord> getPermRecords(QFilter filter) {
        List<DimMembPermRecord> records = new ArrayList<>(4);
        Map<Long, DimMembPermRecord> byId = new HashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query(MAIN_ENTITY, MAIN_FIELDS, filter.toArray())) {
            Object time = row.get("modifytime");
            DimMembPermRecord record = new DimMembPermRecord(row.getLong("id"), row.getLong("model"), row.getLong("dimension"),
                    row.getLong("user"), row.getLong("bizctrlrange"), PermGroupEnum.getByNumber(row.getString("permgroup")),
                    row.getLong("modifier"), time instanceof java.util.Date ? new Timestamp(((java.util.Date) time).getTime()) : null);
            records.add(record);
            byId.put(record.getId(), record);
        }
        // The detail query is skipped when no main row matched.
        if (!byId.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(DETAIL_ENTITY, "id,mainid,member,permval,seq",
                    new QFilter("mainid", "in", byId.keySet()).toArray(), "seq")) {
                // The record is never null here, because only details whose mainid is a key of
                // byId are read.
                DimMembPermRecord record = byId.get(row.getLong("mainid"));
                DimMembPermDetailRecord detail = new DimMembPermDetailRecord(record.getId(), row.getLong("id"), row.getLong("member"),
                        (byte) row.getInt("permval"), row.getInt("seq"));
                // Details are keyed by member and read in seq order, so a later row of the same
                // member replaces an earlier one.
                record.getDetailRecords().put(detail.getMemberId(), detail);
            }
        }
        return records;
    }

    /**
     * The records of the users on the dimension in the group, by user id; data records within the
     * control range (0 for all), manager records for all ranges. Each with its details.
     */
    public static Map<Long, DimMembPermRecord> getUsersPermRecord(Long modelId, Long bizCtrlRangeId, Long dimId, Collection<Long> userIds,
            PermGroupEnum group) {
        QFilter filter = new QFilter("model", "=", modelId);
        // Manager records are always looked up at range 0, whatever range is given.
        filter.and("bizctrlrange", "=", group == PermGroupEnum.MANAGER || bizCtrlRangeId == null ? 0L : bizCtrlRangeId);
        filter.and("dimension", "=", dimId);
        filter.and("user", "in", userIds);
        filter.and("permgroup", "=", group.getNumber());
        Map<Long, DimMembPermRecord> byUser = new HashMap<>(16);
        // A user with more than one matching record keeps only the last one read.
        for (DimMembPermRecord record : getPermRecords(filter)) {
            byUser.put(record.getUserId(), record);
        }
        return byUser;
    }

    /**
     * The main records (without details) of the users on the dimensions within the control
     * ranges in the group, by main record id.
     */
    public static Map<Long, DimMembPermRecord> getMainPermRecord(Long modelId, Collection<Long> bizCtrlRangeIds, Collection<Long> dimIds,
            Collection<Long> userIds, PermGroupEnum group) {
        MainRecordSqlBuilder builder = new MainRecordSqlBuilder().setModelsFilter(Collections.singleton(modelId))
                .setBizCtrlRangesFilter(bizCtrlRangeIds).setDimsFilter(dimIds).setUsersFilter(userIds).setPermGroupFilter(group);
        // Keeps the order the query returned.
        Map<Long, DimMembPermRecord> records = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(MAIN_ENTITY, MAIN_FIELDS, builder.build())) {
            DimMembPermRecord record = toRecord(row);
            records.put(record.getId(), record);
        }
        return records;
    }

    private static DimMembPermRecord toRecord(DynamicObject row) {
        Object time = row.get("modifytime");
        return new DimMembPermRecord(row.getLong("id"), row.getLong("model"), row.getLong("dimension"),
                row.getLong("user"), row.getLong("bizctrlrange"), PermGroupEnum.getByNumber(row.getString("permgroup")),
                row.getLong("modifier"), time instanceof java.util.Date ? new Timestamp(((java.util.Date) time).getTime()) : null);
    }

    /** Reads the details of the main records into them. */
    public static void fillDetailRecord(Map<Long, DimMembPermRecord> mainRecords) {
        // A null or empty map reads nothing.
        if (mainRecords == null || mainRecords.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query(DETAIL_ENTITY, "id,mainid,member,permval,seq",
                new QFilter("mainid", "in", mainRecords.keySet()).toArray(), "seq")) {
            // The record is never null, because only details of the map's keys are read.
            DimMembPermRecord record = mainRecords.get(row.getLong("mainid"));
            record.getDetailRecords().put(row.getLong("member"), new DimMembPermDetailRecord(record.getId(), row.getLong("id"),
                    row.getLong("member"), (byte) row.getInt("permval"), row.getInt("seq")));
        }
    }

    /** The ids of the main records the builder's conditions select. */
    public static Set<Long> getMainIds(MainRecordSqlBuilder builder) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(MAIN_ENTITY, "id", builder.build())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The ids of the main records of the dimensions in the group. */
    public static Set<Long> getMainRecordIdByDims(Collection<Long> dimIds, PermGroupEnum group) {
        return getMainIds(new MainRecordSqlBuilder().setDimsFilter(dimIds).setPermGroupFilter(group));
    }

    /**
     * Deletes the main records and their details; the permission versions of the dimensions (of
     * the records' dimensions when null) are raised.
     */
    public static void delPermRecord(Collection<Long> dimIds, Collection<Long> mainIds) {
        if (mainIds == null || mainIds.isEmpty()) {
            return;
        }
        // Works on a copy, so the caller's collection is never added to.
        Set<Long> dims = dimIds == null ? new HashSet<>(8) : new HashSet<>(dimIds);
        // The dimensions must be read before the delete, since afterwards their rows are gone.
        if (dimIds == null) {
            for (DynamicObject row : QueryServiceHelper.query(MAIN_ENTITY, "dimension", new QFilter("id", "in", mainIds).toArray())) {
                dims.add(row.getLong("dimension"));
            }
        }
        // Details go first, by mainid, then their main records, by id.
        DeleteServiceHelper.delete(DETAIL_ENTITY, new QFilter("mainid", "in", mainIds).toArray());
        DeleteServiceHelper.delete(MAIN_ENTITY, new QFilter("id", "in", mainIds).toArray());
        // Raised only after the delete, so what is built again does not see the removed records.
        DimMembPermVerHelper.upateVer4BatDimension(dims);
    }

    /** Deletes the records of the dimensions in the group. */
    public static void delPermRecordByDims(Collection<Long> dimIds, PermGroupEnum group) {
        // Only the group limits this, so records of every model and range of these dimensions go.
        delPermRecord(dimIds, getMainRecordIdByDims(dimIds, group));
    }

    /** Deletes all the records of the dimension (a deleted dimension). */
    public static void delPermRecordByDim(Long dimId) {
        Set<Long> dims = Collections.singleton(dimId);
        // No group condition is set, so records of both groups are deleted.
        delPermRecord(dims, getMainIds(new MainRecordSqlBuilder().setDimsFilter(dims)));
    }

    /** Deletes the records of the dimension within the control range (the range no longer uses it). */
    public static void delPermRecordByBcrAndDim(Long bizCtrlRangeId, Collection<Long> dimIds) {
        if (dimIds == null || dimIds.isEmpty()) {
            return;
        }
        Set<Long> dims = new HashSet<>(dimIds);
        // The range must match exactly: records kept at 0 for all ranges stay unless the range id
        // is 0.
        delPermRecord(dims, getMainIds(new MainRecordSqlBuilder().setDimsFilter(dims)
                .setBizCtrlRangesFilter(Collections.singleton(bizCtrlRangeId))));
    }

    /** Deletes the details of the members (deleted members) from all records. */
    public static void delDetailRecordByMembIds(Collection<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        // The main ids are read before the details go, since afterwards they could not be found.
        Set<Long> mainIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(DETAIL_ENTITY, "mainid", new QFilter("member", "in", memberIds).toArray())) {
            mainIds.add(row.getLong("mainid"));
        }
        DeleteServiceHelper.delete(DETAIL_ENTITY, new QFilter("member", "in", memberIds).toArray());
        // Versions are raised only when some detail of the members existed.
        if (!mainIds.isEmpty()) {
            Set<Long> dims = new HashSet<>(4);
            for (DynamicObject row : QueryServiceHelper.query(MAIN_ENTITY, "dimension", new QFilter("id", "in", mainIds).toArray())) {
                dims.add(row.getLong("dimension"));
            }
            DimMembPermVerHelper.upateVer4BatDimension(dims);
        }
    }

    /** Moves the main records of the dimensions in the group to the control range. */
    public static void updateMainRecord(Collection<Long> dimIds, Long bizCtrlRangeId, PermGroupEnum group) {
        DynamicObject[] mains = BusinessDataServiceHelper.load(MAIN_ENTITY, "id,bizctrlrange",
                new MainRecordSqlBuilder().setDimsFilter(dimIds).setPermGroupFilter(group).build());
        for (DynamicObject main : mains) {
            main.set("bizctrlrange", bizCtrlRangeId);
        }
        // Nothing is saved when no record was loaded.
        if (mains.length > 0) {
            SaveServiceHelper.update(mains);
        }
    }

    /**
     * Saves the record of the user (or user group) of the page: the main records it refers to
     * are replaced by one record per control range (the record's own when none is given), each
     * with the record's details.
     */
    public static void savePermRecord(Set<Long> refMainRecordIds, Set<Long> refBizCtrlRangeIds, Long userId, boolean isUserGroup,
            DimMembPermRecord record) {
        if (record == null) {
            return;
        }
        // The referred records are deleted, and their dimension versions raised, before the new
        // ones are written. The version is raised again after the save.
        delPermRecord(Collections.singleton(record.getDimId()), refMainRecordIds);
        // For example, no ranges given and a record range of null gives one record at 0. Ranges
        // {11, 12} give two records with the same details, each with new ids.
        Set<Long> ranges = refBizCtrlRangeIds == null || refBizCtrlRangeIds.isEmpty()
                ? Collections.singleton(record.getBizCtrlRangeId() == null ? 0L : record.getBizCtrlRangeId()) : refBizCtrlRangeIds;
        List<DynamicObject> mains = new ArrayList<>(ranges.size());
        List<DynamicObject> details = new ArrayList<>(16);
        for (Long range : ranges) {
            // The given userId is stored rather than the record's own user.
            addRecordRows(record, userId, range, mains, details);
        }
        saveRows(mains, details);
        DimMembPermVerHelper.upateVer4BatDimension(Collections.singleton(record.getDimId()));
    }

    /**
     * Saves the records (imported ones) of the dimension: a stored record of the same user, range
     * and group is replaced; the import is logged per user.
     */
    public static void batchSavePermRecord(List<DimMembPermRecord> records, Long dimId, Long bizCtrlRangeId, Long modelId, MembPermOpType opType) {
        if (records == null || records.isEmpty()) {
            return;
        }
        // Stored records are looked up for every record before anything is deleted, so each lookup
        // sees the old records.
        Set<Long> replaced = new HashSet<>(16);
        List<DynamicObject> mains = new ArrayList<>(records.size());
        List<DynamicObject> details = new ArrayList<>(16);
        for (DimMembPermRecord record : records) {
            Long range = record.getBizCtrlRangeId() == null ? 0L : record.getBizCtrlRangeId();
            DimMembPermRecord stored = getMainPermRecord(modelId, range, dimId, record.getUserId(), record.getPermGroup());
            if (stored != null) {
                replaced.add(stored.getId());
            }
            // New rows always get new ids: a stored record is replaced, never updated in place.
            addRecordRows(record, record.getUserId(), range, mains, details);
        }
        delPermRecord(Collections.singleton(dimId), replaced);
        saveRows(mains, details);
        DimMembPermVerHelper.upateVer4BatDimension(Collections.singleton(dimId));
        for (DimMembPermRecord record : records) {
            if (record.getPermGroup() == PermGroupEnum.DATA) {
                // The log takes the method's range, not the record's, and counts the details, e.g.
                // "members:3".
                EbMembPermLogHelper.addOpLog(modelId, bizCtrlRangeId == null ? 0L : bizCtrlRangeId, dimId, record.getUserId(),
                        MembPermType.DAG, "members:" + record.getDetailRecords().size(), opType);
            }
        }
    }

    /**
     * Saves the records of a batch (a copy): the target users' main records it refers to are
     * replaced by the records to save; logged for the data group.
     */
    public static void batchSavePermRecord(BatchPermSaveArgs args) {
        delPermRecord(args.getDimIds(), args.getRefMainRecordIds());
        List<DynamicObject> mains = new ArrayList<>(16);
        List<DynamicObject> details = new ArrayList<>(16);
        for (DimMembPermRecord record : args.getToSaveRecords()) {
            addRecordRows(record, record.getUserId(), record.getBizCtrlRangeId() == null ? 0L : record.getBizCtrlRangeId(), mains, details);
        }
        saveRows(mains, details);
        DimMembPermVerHelper.upateVer4BatDimension(args.getDimIds());
        // One log per target user when any record to save is in the data group.
        boolean data = args.getToSaveRecords().stream().anyMatch(r -> r.getPermGroup() == PermGroupEnum.DATA);
        if (data && args.getUserIds() != null) {
            for (Long userId : args.getUserIds()) {
                // Dimension and range are logged as 0, since one entry covers several. They are
                // listed in the info instead.
                EbMembPermLogHelper.addOpLog(args.getModelId(), 0L, 0L, userId, MembPermType.DAG,
                        args.getLogInfo() + ";dims:" + args.getDimIds() + ";ranges:" + args.getBizCtrlRangeIds(), args.getOpType());
            }
        }
    }

    private static void addRecordRows(DimMembPermRecord record, Long userId, Long range, List<DynamicObject> mains, List<DynamicObject> details) {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject(MAIN_ENTITY);
        // The id is set here so the details can take it as mainid before either is saved.
        long mainId = DB.genGlobalLongId();
        main.set("id", mainId);
        main.set("model", record.getModelId());
        main.set("bizctrlrange", range);
        main.set("dimension", record.getDimId());
        main.set("user", userId);
        main.set("permgroup", record.getPermGroup().getNumber());
        main.set("modifier", record.getModifierId());
        // A record without a time is stamped with the current time.
        main.set("modifytime", record.getModifyTime() == null ? TimeServiceHelper.now() : record.getModifyTime());
        mains.add(main);
        for (DimMembPermDetailRecord detailRecord : record.getDetailRecords().values()) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL_ENTITY);
            detail.set("id", DB.genGlobalLongId());
            detail.set("mainid", mainId);
            detail.set("member", detailRecord.getMemberId());
            // The byte is stored as a signed int and read back with a byte cast, so it survives a
            // round trip: byte 0x80 is stored as -128 and read back as 0x80.
            detail.set("permval", (int) detailRecord.getPermVal());
            detail.set("seq", detailRecord.getSeq());
            details.add(detail);
        }
    }

    private static void saveRows(List<DynamicObject> mains, List<DynamicObject> details) {
        // Main rows are saved before their details.
        if (!mains.isEmpty()) {
            SaveServiceHelper.save(mains.toArray(new DynamicObject[0]));
        }
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The permission value of each member of the dimension for the user and his groups in the
     * group (data records within the control range and those for all ranges): their bits
     * together, and those a parent passes down (DATAPERMEXTENDS) to its children.
     */
    static Map<Long, Byte> getEffectivePermVals(Long userId, Long modelId, Long bizCtrlRangeId, Long dimId, PermGroupEnum group) {
        // The user counts together with all his groups and their parent groups.
        Set<Long> users = new HashSet<>(kd.epm.eb.common.utils.UserUtils.getAllParentUserGroups(
                kd.epm.eb.common.utils.UserUtils.queryAllGroupByUserId(userId)));
        users.add(userId);
        // Without a data range, records of every range count.
        QFilter filter = new QFilter("model", "=", modelId).and("user", "in", users).and("permgroup", "=", group.getNumber());
        if (dimId != null) {
            filter.and("dimension", "=", dimId);
        }
        if (group == PermGroupEnum.DATA && bizCtrlRangeId != null && bizCtrlRangeId != 0L) {
            // For data with a range, both that range's records and those kept at 0 for all ranges
            // count.
            filter.and("bizctrlrange", "in", java.util.Arrays.asList(0L, bizCtrlRangeId));
        }
        Map<Long, Byte> own = new HashMap<>(64);
        for (DimMembPermRecord record : getPermRecords(filter)) {
            for (DimMembPermDetailRecord detail : record.getDetailRecords().values()) {
                // Bits from the user, his groups and both ranges are OR-ed: for example 0b0001 and
                // 0b0100 give 0b0101.
                own.merge(detail.getMemberId(), detail.getPermVal(), (a, b) -> (byte) (a | b));
            }
        }
        // Nothing is passed down without a dimension or when no member has bits.
        if (dimId == null || own.isEmpty()) {
            return own;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimId);
        if (dimension == null) {
            return own;
        }
        Map<Long, Byte> effective = new HashMap<>(own);
        // Only a member's own bits are passed down, never what it got from above. The whole value,
        // DATAPERMEXTENDS included, is OR-ed into every other member its getAllMembers lists.
        for (Member member : dimension.getAllMembers()) {
            Byte val = own.get(member.getId());
            if (val != null && DimMembPermType.DATAPERMEXTENDS.hasPerm(val)) {
                for (Member child : member.getAllMembers()) {
                    // The member itself is skipped, since its value is already in effective.
                    if (!child.getId().equals(member.getId())) {
                        effective.merge(child.getId(), val, (a, b) -> (byte) (a | b));
                    }
                }
            }
        }
        return effective;
    }

    /** The models on which the user (or his groups) may give data permissions on some member. */
    public static Set<Long> getModelIdsOnGivePerm(Long userId) {
        Set<Long> modelIds = new HashSet<>(8);
        Set<Long> users = new HashSet<>(kd.epm.eb.common.utils.UserUtils.getAllParentUserGroups(
                kd.epm.eb.common.utils.UserUtils.queryAllGroupByUserId(userId)));
        users.add(userId);
        // No model condition is set, so records of every model count.
        QFilter filter = new QFilter("user", "in", users).and("permgroup", "=", PermGroupEnum.DATA.getNumber());
        for (DimMembPermRecord record : getPermRecords(filter)) {
            if (hasGive(record.getDetailRecords().values())) {
                modelIds.add(record.getModelId());
            }
        }
        return modelIds;
    }

    /** The control ranges of the model within which the user may give data permissions. */
    public static Set<Long> getBCRIdsOnGivePerm(Long modelId, Long userId) {
        Set<Long> ranges = new HashSet<>(8);
        boolean all = false;
        Set<Long> users = new HashSet<>(kd.epm.eb.common.utils.UserUtils.getAllParentUserGroups(
                kd.epm.eb.common.utils.UserUtils.queryAllGroupByUserId(userId)));
        users.add(userId);
        QFilter filter = new QFilter("model", "=", modelId).and("user", "in", users).and("permgroup", "=", PermGroupEnum.DATA.getNumber());
        for (DimMembPermRecord record : getPermRecords(filter)) {
            if (hasGive(record.getDetailRecords().values())) {
                // The result may also hold 0 (or null) beside the business model ids.
                ranges.add(record.getBizCtrlRangeId());
                // A record kept for all ranges (null or 0) stands for every business model of the
                // model.
                all |= record.getBizCtrlRangeId() == null || record.getBizCtrlRangeId() == 0L;
            }
        }
        if (all) {
            // 全部业务模型上的授权权限
            for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray())) {
                ranges.add(row.getLong("id"));
            }
        }
        return ranges;
    }

    /** The dimensions of the model on which the user may give data permissions within the range. */
    public static Set<Long> getDimIdsOnGivePerm(Long userId, Long modelId, Long bizCtrlRangeId) {
        Set<Long> dimIds = new HashSet<>(8);
        Set<Long> users = new HashSet<>(kd.epm.eb.common.utils.UserUtils.getAllParentUserGroups(
                kd.epm.eb.common.utils.UserUtils.queryAllGroupByUserId(userId)));
        users.add(userId);
        QFilter filter = new QFilter("model", "=", modelId).and("user", "in", users).and("permgroup", "=", PermGroupEnum.DATA.getNumber());
        // A null or 0 range lets records of every range count.
        if (bizCtrlRangeId != null && bizCtrlRangeId != 0L) {
            filter.and("bizctrlrange", "in", java.util.Arrays.asList(0L, bizCtrlRangeId));
        }
        for (DimMembPermRecord record : getPermRecords(filter)) {
            if (hasGive(record.getDetailRecords().values())) {
                dimIds.add(record.getDimId());
            }
        }
        return dimIds;
    }

    /**
     * The members of the dimension on which the user may give data permissions within the range:
     * their numbers when asNumber, else their ids.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> getMembIdsOnGivePerm(Long userId, Long modelId, Long bizCtrlRangeId, Long dimId, boolean asNumber) {
        Set<T> result = new HashSet<>(16);
        Map<Long, Byte> vals = getEffectivePermVals(userId, modelId, bizCtrlRangeId, dimId, PermGroupEnum.DATA);
        // The dimension is needed only to turn ids into numbers.
        Dimension dimension = asNumber ? ModelCacheContext.getOrCreate(modelId).getDimension(dimId) : null;
        for (Map.Entry<Long, Byte> entry : vals.entrySet()) {
            // Effective values are used, so GIVE passed down from a parent counts too.
            if (!DimMembPermType.GIVE.hasPerm(entry.getValue())) {
                continue;
            }
            if (!asNumber) {
                // T must be Long when asNumber is false and String when it is true, or the caller
                // gets a ClassCastException.
                result.add((T) entry.getKey());
            } else if (dimension != null) {
                // Ids the cached dimension does not know are left out.
                Member member = dimension.getMember(entry.getKey());
                if (member != null) {
                    result.add((T) member.getNumber());
                }
            }
        }
        return result;
    }

    private static boolean hasGive(Collection<DimMembPermDetailRecord> details) {
        for (DimMembPermDetailRecord detail : details) {
            if (DimMembPermType.GIVE.hasPerm(detail.getPermVal())) {
                return true;
            }
        }
        return false;
    }
}
