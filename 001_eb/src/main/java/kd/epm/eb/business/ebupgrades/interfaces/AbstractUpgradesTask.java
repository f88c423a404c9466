/*
 * Base class for one upgrade task. Subclasses implement loadData, backData, execute, rollBack and
 * release. The base holds the shared global and group contexts, a status, a task key, the set of
 * model ids that finished, and a log buffer capped at 2000 characters. doRelease wraps release so
 * that a failure is logged instead of thrown.
 */
package kd.epm.eb.business.ebupgrades.interfaces;

import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;

public abstract class AbstractUpgradesTask {

    /**
     * 全局数据上下文
     */
    private UpgradesContext globalContext;
    /**
     * 组内数据上下文
     */
    private GroupContext groupContext;

    private TaskStatus status;

    private Set<Long> sussedModelIds = new HashSet<>(16);

    private String taskKey;

    private StringBuffer logInfo = new StringBuffer();

    private static final Log abstractUpgradesTaskLog = LogFactory.getLog(AbstractUpgradesTask.class);

    public AbstractUpgradesTask() {
        // Status stays TaskStatus.NULL until updateStatus is called.
        this.status = TaskStatus.NULL;
    }

    /**
     * 初始化全局参数
     */
    public final void setGlobalContext(UpgradesContext globalContext) {
        this.globalContext = globalContext;
    }

    public UpgradesContext getGlobalContext() {
        return globalContext;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void updateStatus(TaskStatus status) {
        this.status = status;
    }

    public void markModelOk(Long modelId){
        // Backed by a set, so marking the same model twice records it only once.
        sussedModelIds.add(modelId);
    }

    public Set<Long> getSussedModelIds() {
        return sussedModelIds;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public String getTaskKey() {
        return taskKey;
    }


    /**
     * 按模型备份数据
     */
    public abstract void backData();


    public abstract void execute();

    /**
     * 根据备份的数据按模型回滚
     */
    public abstract void rollBack();



    /**
     * 删除备份数据
     */
    public abstract void release();

    /**
     * 核心数据加载，占用缓存
     */
    public abstract void loadData();

    public final void doRelease(){
        try {
            // Catches Throwable, Errors included, and logs it, so a failing release never
            // propagates to the caller of doRelease.
            release();
        } catch (Throwable throwable) {
            abstractUpgradesTaskLog.error("doRelease",throwable);
        }
    }

    public final GroupContext getGroupContext() {
        return groupContext;
    }

    public final void setGroupContext(GroupContext groupContext) {
        this.groupContext = groupContext;
    }

    /**
     * 日志总长度最多2000字符，超出部分截断
     */
    public final void addLogInfo(String info) {
        // Example: with 1990 characters already logged, a 30-character info keeps only its first
        // 10; once 2000 characters are reached, nothing more is appended.
        int freeLength = 2000 - logInfo.length();
        if (freeLength > 0) {
            if (info.length() > freeLength) {
                info = info.substring(0, freeLength);
            }
            logInfo.append(info);
        }

    }

    public final void clearLogInfo(){
        // Sets the length back to zero, so the full 2000-character budget is available again.
        logInfo.setLength(0);
    }

    public final String getLogInfo(){
        return logInfo.toString();
    }
}
