// Stand-in for the host platform: the base of a scheduled task; the scheduler stand-in runs it in this JVM
// and records the progress and data it feeds back on its TaskInfo.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.util.JSONUtils;

public abstract class AbstractTask {
    private TaskInfo taskInfo = new TaskInfo();
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    public MessageHandler getMessageHandler() {
        return getMessageHandle();
    }

    /** Set by the scheduler before it runs the task. */
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public String getTaskId() {
        return taskInfo.getId();
    }

    public void feedbackProgress(int progress) {
        taskInfo.setProgress(progress);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    /** Keeps the data as JSON on the task (what the task's form hands back as "data"). */
    public void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(JSONUtils.toString(customData == null ? new HashMap<>() : customData));
    }

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }
}
