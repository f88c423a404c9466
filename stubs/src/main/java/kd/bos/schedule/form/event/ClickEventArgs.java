// Stand-in for the host platform: a click on a background task (in the task list), told to its click class.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String taskId;

    public ClickEventArgs(Object source, String taskId) {
        super(source);
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
