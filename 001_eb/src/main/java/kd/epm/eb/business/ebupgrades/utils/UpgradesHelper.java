/*
 * Builds the in-memory task structure for an upgrade run and keeps each task's status in step with
 * its stored detail row. getAllTaskGroup creates one task object per TaskEnum constant, keyed by
 * the constant's name. buildMainRecord uses that same key for detail records, so markTaskStatus
 * can find each task's row by it. isUpLocked reports whether the distributed lock for the upgrade
 * service is held.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.epm.eb.business.ebupgrades.constants.TaskEnum;
import kd.epm.eb.business.ebupgrades.constants.TaskGroupEnum;
import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.pojo.DetailRecord;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;
import kd.epm.eb.business.ebupgrades.tasks.TaskGroup;

public class UpgradesHelper {


    public static List<TaskGroup> getAllTaskGroup() {

        Map<String, List<AbstractUpgradesTask>> allTasks = new HashMap<>(TaskGroupEnum.values().length);

        for (TaskEnum taskEnum : TaskEnum.values()) {
            TaskGroupEnum group = taskEnum.getGroup();
            Class<AbstractUpgradesTask> taskClass = taskEnum.getTaskClass();
            // Tasks keep TaskEnum declaration order within each bucket, and buckets are keyed by
            // group name.
            List<AbstractUpgradesTask> upgradesTasks = allTasks.computeIfAbsent(group.name(), key -> new ArrayList<>(16));
            AbstractUpgradesTask task = TypesContainer.createInstance(taskClass);
            task.setTaskKey(taskEnum.name());
            upgradesTasks.add(task);
        }

        List<TaskGroup> result = new ArrayList<>(TaskGroupEnum.values().length);
        // Groups follow TaskGroupEnum declaration order, and groups with no task are left out.
        for (TaskGroupEnum taskGroupEnum : TaskGroupEnum.values()) {
            List<AbstractUpgradesTask> upgradesTasks = allTasks.get(taskGroupEnum.name());
            if (upgradesTasks == null || upgradesTasks.isEmpty()) {
                continue;
            }
            TaskGroup taskGroup = new TaskGroup();
            taskGroup.setGroupKey(taskGroupEnum.name());
            taskGroup.setTaskList(upgradesTasks);
            result.add(taskGroup);
        }
        return result;
    }

    public static void markTaskStatus(AbstractUpgradesTask task, MainRecord mainRecord, TaskStatus status, long timeCost) {
        if (mainRecord != null) {
            // A null record or an unknown task key skips the database write, but the in-memory
            // status below is still updated. opTime is stored as the detail already holds it.
            DetailRecord detailRecord = mainRecord.getDetailRecords().get(task.getTaskKey());
            if (detailRecord != null) {
                detailRecord.setTimeCost(timeCost);
                detailRecord.setStatus(status);
                detailRecord.setLogInfo(task.getLogInfo());
                UpgradesRecordHelper.updateDetailRecord(detailRecord);
            }
        }
        //更新内存中的
        task.updateStatus(status);
    }

    public static boolean isUpLocked(){
        // Any lock info at all, whoever holds it, counts as locked.
        DLockInfo lockInfo = DLock.getLockInfo("eb/UpgradesService_Lock");
        if (lockInfo!=null){
            return true;
        }
        return false;

    }

}
