package kd.epm.eb.common.permission;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * Reads the member permission records of the store: a main record (eb_membpermmain: model,
 * bizctrlrange, dimension, user, permgroup, modifier, modifytime) per user, dimension, control range
 * and permission group, and its detail records (eb_membpermdetail: mainid, member, permval, seq).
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
        filter.and("bizctrlrange", "=", bizCtrlRangeId == null ? 0L : bizCtrlRangeId);
        filter.and("dimension", "=", dimId);
        filter.and("user", "=", userId);
        filter.and("permgroup", "=", group.getNumber());
        List<DimMembPermRecord> records = getPermRecords(filter);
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
        if (bizCtrlRangeIds != null) {
            filter.and("bizctrlrange", "in", bizCtrlRangeIds);
        }
        return getPermRecords(filter);
    }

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
        if (!byId.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(DETAIL_ENTITY, "id,mainid,member,permval,seq",
                    new QFilter("mainid", "in", byId.keySet()).toArray(), "seq")) {
                DimMembPermRecord record = byId.get(row.getLong("mainid"));
                DimMembPermDetailRecord detail = new DimMembPermDetailRecord(record.getId(), row.getLong("id"), row.getLong("member"),
                        (byte) row.getInt("permval"), row.getInt("seq"));
                record.getDetailRecords().put(detail.getMemberId(), detail);
            }
        }
        return records;
    }
}
