/*
 * Stores upgrade runs as one main entity, eb_upgradesrecord, with a detailrecord entry per task,
 * and converts between that entity and MainRecord/DetailRecord objects. addNewRecord builds a
 * record from the task groups and saves it. Detail progress is then written straight to
 * t_eb_updetailrecord by SQL in its own transaction, after which the entity cache is dropped so
 * the cached reads in getMainRecord and getMainRecordNew see the new state. Both reads return only
 * the record with the latest begin time. updateMainRecord closes a run by stamping its status, end
 * time and operator.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.org.manager.CacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;
import kd.epm.eb.business.ebupgrades.pojo.DetailRecord;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;
import kd.epm.eb.business.ebupgrades.tasks.TaskGroup;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class UpgradesRecordHelper {

    private static final String entitykey = "eb_upgradesrecord";

    /**
     * Placeholders in order are status value, operation time, time cost, log text and entry id.
     * The NoLog variant drops the log column, so a stored log survives an update that carries
     * none.
     */
    private static final String updateDetailRecordSql = "update t_eb_updetailrecord set ftaskstatus = ?,foptime=? ,ftimecost = ?," +
                                                            "floginfo = ? where fentryid = ?";
    private static final String updateDetailRecordSqlNoLog = "update t_eb_updetailrecord set ftaskstatus = ?,foptime=? ,ftimecost = ?" +
                                                                    " where fentryid = ?";//去除log


    /**
     * 新增升级记录，返回主记录
     */
    public static MainRecord addNewRecord(List<TaskGroup> taskGroups, List<Long> refModelIds) {
        // The returned object is the one that was saved, so its ids match the new rows and can be
        // passed on to updateDetailRecord.
        MainRecord mainRecord = buildMainRecord(taskGroups, refModelIds);
        DynamicObject recordObj = toModelObj(mainRecord);
        SaveServiceHelper.save(new DynamicObject[]{recordObj});
        return mainRecord;
    }

    /**
     * 更新子记录
     */
    public static void updateDetailRecord(DetailRecord detailRecord) {
        // requiresNew commits this write apart from any transaction of the caller, so the status
        // change is kept even if the caller later rolls back.
        try (TXHandle tx = TX.requiresNew("updateDetailRecord")) {
            try {
                //日志为空时不更新日志字段
                if (StringUtils.isEmpty(detailRecord.getLogInfo())) {
                    DB.execute(BgFormConstant.DBROUTE, updateDetailRecordSqlNoLog, new Object[]{detailRecord.getStatus().getVal(),
                            detailRecord.getOpTime(), detailRecord.getTimeCost(), detailRecord.getId()});
                } else {
                    DB.execute(BgFormConstant.DBROUTE, updateDetailRecordSql, new Object[]{detailRecord.getStatus().getVal(),
                            detailRecord.getOpTime(), detailRecord.getTimeCost(), detailRecord.getLogInfo(), detailRecord.getId()});

                }
                // Without clearing the cache, loadFromCache in the read methods could keep
                // returning the old task status.
                CacheManager.removeCache(entitykey);
            } catch (Throwable throwable) {
                // Any error, checked or unchecked, rolls back only this transaction and is
                // rethrown to the caller.
                tx.markRollback();
                throw throwable;
            }
        }
    }


    /**
     * 更新记录
     */
    public static void updateMainRecord(MainRecord mainRecord) {
        // Operator and end time are set on the passed object before the load, so they change even
        // when no stored entity matches the id and nothing is saved.
        mainRecord.setOpUserId(UserUtils.getUserId());
        mainRecord.setEndTime(TimeServiceHelper.now());
        DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(mainRecord.getId(), entitykey);
        if (mainObj != null) {
            // Only status, end time and operator are written. Begin time, model ids and detail
            // rows stay as stored.
            mainObj.set("status", mainRecord.getStatus().getVal());
            mainObj.set("endtime", mainRecord.getEndTime());
            mainObj.set("opuser", mainRecord.getOpUserId());
            SaveServiceHelper.update(mainObj);
        }
    }
    public static MainRecord getMainRecord() {

        MainRecord result = null;
        // No filter is given, so rows of every user are loaded. The first map entry is taken as
        // the newest because of the descending begintime sort. loginfo is not among the loaded
        // fields.
        Map<Object, DynamicObject> recordObjs = BusinessDataServiceHelper.loadFromCache(entitykey, "status,begintime,endtime,opuser,"
                + "refmodels,detailrecord.taskkey,detailrecord.taskstatus,"
                + "detailrecord.timeCost,detailrecord.opTime", null, "begintime desc");
        if (recordObjs != null && recordObjs.size() > 0) {
            DynamicObject obj = recordObjs.values().iterator().next();
            result = toRecordPO(obj);
        }
        return result;

    }
    public static MainRecord getMainRecordNew(List<Long> modelIds) {
        MainRecord result = null;
        Long currentUser = UserUtils.getUserId();
        List<QFilter> qFilters = new ArrayList<>(2);
        // A null or empty model list adds no model condition, leaving only the operator filter.
        if (CollectionUtils.isNotEmpty(modelIds)){
            String modelStr = SerializationUtils.toJsonString(modelIds);
            qFilters.add(new QFilter("refmodels","=",modelStr));
        }
        qFilters.add(new QFilter("opuser","=",currentUser));
        Map<Object, DynamicObject> recordObjs = BusinessDataServiceHelper.loadFromCache(entitykey, "status,begintime,endtime,opuser,"
                + "refmodels,detailrecord.taskkey,detailrecord.taskstatus,"
                + "detailrecord.timeCost,detailrecord.opTime", qFilters.toArray(new QFilter[0]), "begintime desc");
        if (recordObjs != null && recordObjs.size() > 0) {
            DynamicObject obj = recordObjs.values().iterator().next();
            result = toRecordPO(obj);
        }
        return result;
    }





    public static MainRecord buildMainRecord(List<TaskGroup> taskGroups, List<Long> refModelIds) {
        MainRecord mainRecord = new MainRecord();
        mainRecord.setId(GlobalIdUtil.genGlobalLongId());
        mainRecord.setBeginTime(TimeServiceHelper.now());
        mainRecord.setOpUserId(UserUtils.getUserId());
        mainRecord.getRefModelIds().addAll(refModelIds);

        taskGroups.forEach(group -> {
            group.getTaskList().forEach(task -> {
                // Each task gets a fresh detail id, status NULL and zero time cost. A duplicate
                // task key would overwrite the earlier entry in the map.
                DetailRecord detailRecord = new DetailRecord(mainRecord.getId(), GlobalIdUtil.genGlobalLongId(), task.getTaskKey(),
                        TaskStatus.NULL, TimeServiceHelper.now(), 0L);
                mainRecord.getDetailRecords().put(detailRecord.getTaskKey(), detailRecord);
            });
        });
        return mainRecord;
    }

    public static MainRecord toRecordPO(DynamicObject recordObj) {

        MainRecord mainRecord = new MainRecord();
        mainRecord.setId(recordObj.getLong("id"));
        mainRecord.setBeginTime(recordObj.getDate("begintime"));
        mainRecord.setEndTime(recordObj.getDate("endtime"));
        // opuser is a reference field, so its id is read through the nested path.
        mainRecord.setOpUserId(recordObj.getLong("opuser.id"));
        String refModelIdStr=recordObj.getString("refmodels");
        // refmodels holds the JSON array written by toModelObj.
        List<Long> modelIds = SerializationUtils.fromJsonStringToList(refModelIdStr, Long.class);
        mainRecord.getRefModelIds().addAll(modelIds);
        mainRecord.setStatus(UpgradeStatus.getStatusByVal(recordObj.getInt("status")));
        DynamicObjectCollection detailrecords = recordObj.getDynamicObjectCollection("detailrecord");
        detailrecords.forEach(dRecordObj -> {
            // Log text is not read from the row here.
            DetailRecord detailRecord = new DetailRecord(mainRecord.getId(), dRecordObj.getLong("id"),
                    dRecordObj.getString("taskkey"), TaskStatus.getStatusByVal(dRecordObj.getInt("taskstatus")),
                    dRecordObj.getDate("optime"), dRecordObj.getLong("timecost"));
            mainRecord.getDetailRecords().put(detailRecord.getTaskKey(), detailRecord);
        });
        return mainRecord;

    }

    public static DynamicObject toModelObj(MainRecord mainRecord) {
        DynamicObject mainObj = BusinessDataServiceHelper.newDynamicObject(entitykey);
        mainObj.set("id", mainRecord.getId());
        mainObj.set("status", mainRecord.getStatus().getVal());
        mainObj.set("begintime", mainRecord.getBeginTime());
        mainObj.set("endtime", mainRecord.getEndTime());
        mainObj.set("opuser", mainRecord.getOpUserId());
        // Model ids are stored as a JSON string, the same form getMainRecordNew compares against.
        mainObj.set("refmodels", SerializationUtils.toJsonString(mainRecord.getRefModelIds()));
        DynamicObjectCollection detailrecorda = mainObj.getDynamicObjectCollection("detailrecord");

        // Each detail becomes one entry row with its own id, the same id the update SQL matches
        // against fentryid.
        mainRecord.getDetailRecords().values().forEach(dRecord -> {
            DynamicObject row = detailrecorda.addNew();
            row.set("id", dRecord.getId());
            row.set("taskkey", dRecord.getTaskKey());
            row.set("taskstatus", dRecord.getStatus().getVal());
            row.set("optime", dRecord.getOpTime());
            row.set("loginfo", dRecord.getLogInfo());
        });

        return mainObj;
    }


}
