/*
 * Runs an ordered list of upgrade tasks on one thread, giving them one shared GroupContext so
 * earlier tasks can pass data to later ones, and can undo those tasks in reverse order. During
 * run, a task that already reached SUCCEED, ROLLING or ROLLFAILED only reloads its data. Any other
 * task goes through runTask: backup first, then execute and status marking inside one transaction
 * that is rolled back on failure. The first failure sets the error flag in the shared
 * UpgradesContext and stops this group. The latch is counted down however run ends.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;
import kd.epm.eb.business.ebupgrades.utils.UpgradesHelper;

public class TaskGroup implements Runnable{

    /**
     * Kept in execution order. rollbackTask walks it from the end.
     */
    private List<AbstractUpgradesTask> taskList;

    /**
     * Optional. When it is set, it is counted down once at the end of run.
     */
    private CountDownLatch downLatch;

    private String groupKey;

    private UpgradesContext upgradesContext;

    private MainRecord mainRecord;

    private static final Log log = LogFactory.getLog(TaskGroup.class);

    @Override
    public void run() {
        // Created fresh for each run, so data passes between tasks of this group only.
        GroupContext groupContext = new GroupContext();
        try{
            for(AbstractUpgradesTask task: taskList) {
                // The error flag can also be set by any other code holding the same context. Once
                // it is set, the remaining tasks are stepped over without running.
                if(upgradesContext.isHasError()){
                    // 后续任务不再执行
                    continue;
                }

                // 将GroupContext 传给具体的任务，实现组任务的执行数据传递
                task.setGroupContext(groupContext);

                // A task in one of these states ran before. Loading its data keeps the group
                // context filled for the tasks after it.
                if(task.getStatus() == TaskStatus.SUCCEED
                        || task.getStatus() == TaskStatus.ROLLING
                        || task.getStatus() == TaskStatus.ROLLFAILED){

                    // 已经执行成功的任务获取记录的数据，后续操作正常进行
                    task.loadData();
                }else if(runTask(task)){
                    upgradesContext.setHasError(true);
                    break;
                }

            }
        }catch(Exception e){
            upgradesContext.setHasError(true);
            log.error("TaskGroup:" + groupKey, e);
        }finally {
            if(downLatch != null) {
                // The countDown is in finally so a waiting thread is released even when run
                // throws.
                downLatch.countDown();
            }
        }

    }

    /**
     * Returns true when the task failed. A failure in backup, execute, release or status marking
     * all count.
     */
    private boolean runTask(AbstractUpgradesTask task){
        TaskStatus status = TaskStatus.SUCCEED;

        long beginTime = System.currentTimeMillis();

        try{
            // Marked as running, with zero duration, before the backup starts.
            UpgradesHelper.markTaskStatus(task, mainRecord, TaskStatus.UPING, 0);

            // The backup runs outside the transaction opened below, so rolling back that
            // transaction does not undo it.
            task.backData();
        }catch(Exception e){
            status = TaskStatus.FAILED;
            log.error("runTask_backData:" + task.getTaskKey(), e);
        }
        try (TXHandle tx = TX.required("runTask:" + task.getTaskKey())) {

            try{
                try{
                    // 备份出错会标记状态为失败，不需要再执行任务，后面统一处理
                    if(status != TaskStatus.FAILED){
                        task.clearLogInfo();
                        task.execute();
                        // doRelease runs on both the success path and the failure path.
                        task.doRelease();
                    }
                }catch(Throwable e){
                    // Throwable is caught, so errors as well as exceptions mark the task FAILED.
                    task.doRelease();
                    status = TaskStatus.FAILED;
                    log.error("runTask:" + task.getTaskKey(), e);
                }

                long endTime = System.currentTimeMillis();
                // 不管执行结果，直接标记任务状态
                UpgradesHelper.markTaskStatus(task, mainRecord, status, endTime - beginTime);
            }catch(Throwable t){
                log.error("markTaskStatus:" + task.getTaskKey(), t);
                // 表格操作有异常也认为任务失败，回退事务
                status = TaskStatus.FAILED;
            }

            if(status == TaskStatus.FAILED){
                // Rolls back the task's work in this transaction. A backup failure gets here too,
                // because its status is carried over from the first try.
                tx.markRollback();
            }
        }

        return (status == TaskStatus.FAILED);
    }

    /**
     * Returns true and stops at the first task whose rollback fails. Tasks rolled back before that
     * stay rolled back, because each one has its own transaction.
     */
    public boolean rollbackTask(){

        boolean hasError = false;

        // 先排除执行失败的部分再执行
        for(int taskSeq=taskList.size()-1; taskSeq>=0; taskSeq--){

            AbstractUpgradesTask task = taskList.get(taskSeq);

            // Only tasks that finished, or whose rollback did not complete, are undone. FAILED
            // tasks are skipped because their transaction was already rolled back.
            if(task.getStatus() == TaskStatus.SUCCEED
                    || task.getStatus() == TaskStatus.ROLLFAILED
                    || task.getStatus() == TaskStatus.ROLLING){
                try (TXHandle tx = TX.required("rollbackTask:" + task.getTaskKey())) {

                    try{
                        hasError = rollbackTask(task);

                    }catch(Throwable e){
                        log.error("rollbackTask:" + task.getTaskKey(), e);
                        hasError = true;
                    }

                    // 回退失败时回滚事务并停止后续任务的回退
                    if (hasError) {
                        tx.markRollback();
                        return hasError;
                    }
                }
            }
        }

        return hasError;
    }

    /**
     * 回退单个任务，失败时标记为回退失败并返回true
     */
    private boolean rollbackTask(AbstractUpgradesTask task){

        boolean hasError = false;
        long beginTime = System.currentTimeMillis();
        // Stays ROLLED unless marking the status, releasing or rolling back throws.
        TaskStatus taskStatus = TaskStatus.ROLLED;
        try{

            // ROLLING is stored first, so a rollback that stops partway leaves a state that both
            // run and rollbackTask treat as eligible again.
            UpgradesHelper.markTaskStatus(task, mainRecord, TaskStatus.ROLLING, 0);
            task.clearLogInfo();
            task.doRelease();
            task.rollBack();

        }catch(Throwable e){
            hasError = true;
            log.error("rollbackTask:" + task.getTaskKey(), e);
            taskStatus = TaskStatus.ROLLFAILED;
        }

        long endTime = System.currentTimeMillis();
        // This call is outside the try, so an exception here goes to the caller's catch, which
        // treats it as a rollback failure.
        UpgradesHelper.markTaskStatus(task, mainRecord, taskStatus, endTime - beginTime);

        return hasError;
    }

    public List<AbstractUpgradesTask> getTaskList() {
        // Created lazily, so callers can add tasks without setting a list first.
        if (taskList == null) {
            taskList = new ArrayList<>(16);
        }
        return taskList;
    }

    public void setTaskList(List<AbstractUpgradesTask> taskList) {
        this.taskList = taskList;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public void setDownLatch(CountDownLatch downLatch) {
        this.downLatch = downLatch;
    }

    /**
     * Assigns the field, the same as setUpgradesContext.
     */
    public void getUpgradesContext(UpgradesContext upgradesContext) {
        this.upgradesContext = upgradesContext;
    }

    public void setUpgradesContext(UpgradesContext upgradesContext) {
        this.upgradesContext = upgradesContext;
    }

    public MainRecord getMainRecord() {
        return mainRecord;
    }

    public void setMainRecord(MainRecord mainRecord) {
        this.mainRecord = mainRecord;
    }
}
