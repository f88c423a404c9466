/*
 * Runs model upgrades as ordered groups of tasks under one shared lock, and rolls them back when
 * any group reports an error. Each entry point first rebuilds a shared context and the task group
 * list, and links every group and task to that context. The first group then runs on the calling
 * thread, and the remaining groups run in parallel on a thread pool while the caller waits. A main
 * record carries the outcome (succeeded, rolled back or failed) and is saved through the record
 * helper.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.pojo.DetailRecord;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;
import kd.epm.eb.business.ebupgrades.tasks.TaskGroup;
import kd.epm.eb.common.utils.lock.Lock;

public class UpgradesServiceImpl {

    /**
     * Replaced by init on every entry point; groups record errors in it, and update reads that
     * flag.
     */
    private UpgradesContext upgradesContext;

    private List<TaskGroup> taskGroups = new ArrayList<>(16);
    private static final Log log = LogFactory.getLog(UpgradesServiceImpl.class);

    /**
     * Builds a new instance on every call, so the fields are never shared between callers.
     */
    public static UpgradesServiceImpl getInstance() {
        return new UpgradesServiceImpl();
    }

    /**
     * do upgrades 执行升级
     * @param modelIds 待升级模型id
     * @return result
     */
    public boolean doUpgrades(List<Long> modelIds) {
        // A null or empty list returns false without taking the lock or writing a record.
        if (modelIds == null || modelIds.isEmpty()) {
            return false;
        }
        // All three entry points use this lock key, so only one upgrade, resume or rollback can
        // run at a time.
        return Lock.lock(() -> {
            init(modelIds);
            // The record is created before any task runs, so a failure can still be written to it.
            MainRecord record = UpgradesRecordHelper.addNewRecord(getTaskGroups(), modelIds);
            update(record);
        }, "UpgradesService_Lock", 0L);
    }

    public boolean doPreUpgrades(MainRecord mainRecord) {
        return Lock.lock(() -> {
            init(mainRecord.getRefModelIds());
            updateTaskByRecord(mainRecord);
            update(mainRecord);
        }, "UpgradesService_Lock", 0L);
    }

    //参考历史记录 更新任务组
    private void updateTaskByRecord(MainRecord record) {
        List<TaskGroup> taskGroups = getTaskGroups();
        Map<String, DetailRecord> detailRecords = record.getDetailRecords();
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two detail records
        // with the same task key abort the method.
        Map<String, TaskStatus> taskStatusMap = detailRecords.values().stream()
                .collect(Collectors.toMap(DetailRecord::getTaskKey, DetailRecord::getStatus));

        taskGroups.forEach(taskGroup -> taskGroup.getTaskList().forEach(task -> {
            TaskStatus taskStatus = taskStatusMap.get(task.getTaskKey());
            // A task with no saved status keeps the status it got from init.
            if (null != taskStatus) {
                task.updateStatus(taskStatus);
            }
        }));
    }

    private void update(MainRecord record) {
        List<TaskGroup> taskGroups = getTaskGroups();
        try {
            //先执行第一批并行任务
            TaskGroup firstTask = taskGroups.get(0);
            firstTask.setMainRecord(record);
            firstTask.run();
            if (!upgradesContext.isHasError()) {
                //执行后续所有任务
                CountDownLatch count = new CountDownLatch(taskGroups.size() - 1);
                for (int i = 1; i < taskGroups.size(); i++) {
                    TaskGroup taskGroup = taskGroups.get(i);
                    taskGroup.setMainRecord(record);
                    taskGroup.setDownLatch(count);
                    ThreadPools.executeOnce(taskGroup.getGroupKey(), taskGroup);
                }
                count.await();
            }

            if (upgradesContext.isHasError()) {
                //执行回滚
                rollBack(taskGroups, record);
            } else {
                //都成功了 更新记录
                record.setStatus(UpgradeStatus.SUCCEED);
                UpgradesRecordHelper.updateMainRecord(record);
            }
        } catch (Throwable e) {
            log.error("UpgradesService", e);
            upgradesContext.setHasError(true);
            rollBack(taskGroups, record);
        }
    }

    public boolean doRollBack(MainRecord record) {
        return Lock.lock(() -> {
            init(record.getRefModelIds());
            updateTaskByRecord(record);
            List<TaskGroup> taskGroups = getTaskGroups();
            taskGroups.forEach(taskGroup -> taskGroup.setMainRecord(record));
            rollBack(getTaskGroups(), record);

        }, "UpgradesService_Lock", 0L);
    }

    /**
     * 执行回滚
     *
     * @param taskGroups 任务列表
     * @param record record
     */
    private void rollBack(List<TaskGroup> taskGroups, MainRecord record) {
        // Rolls back from the last group to the first. If rollbackTask returns true, the status
        // becomes FAILED and the loop stops. For example, with 3 groups where group 2 returns
        // false and group 1 returns true, the result is FAILED and group 0 is never called.
        for (int i = taskGroups.size() - 1; i >= 0; i--) {
            TaskGroup taskGroup = taskGroups.get(i);
            boolean rollBack = taskGroup.rollbackTask();
            if (rollBack) {
                record.setStatus(UpgradeStatus.FAILED);
                break;
            }
            record.setStatus(UpgradeStatus.RollED);
        }
        UpgradesRecordHelper.updateMainRecord(record);

    }

    public List<TaskGroup> getTaskGroups() {
        if (taskGroups == null) {
            taskGroups = new ArrayList<>(16);
        }
        return taskGroups;
    }

    private void init(List<Long> modelIds) {
        this.upgradesContext = new UpgradesContext();
        upgradesContext.getToUpModelIds().addAll(modelIds);
        // Overwrites any list from an earlier call, so getTaskGroups returns the groups built
        // here.
        this.taskGroups = UpgradesHelper.getAllTaskGroup();
        this.taskGroups.forEach(taskGroup -> {
            taskGroup.setUpgradesContext(upgradesContext);
            taskGroup.getTaskList().forEach(task -> task.setGlobalContext(upgradesContext));
        });
    }

}
