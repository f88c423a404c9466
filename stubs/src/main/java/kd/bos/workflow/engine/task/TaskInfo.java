// Stand-in for the host platform: an approval task of the workflow: what, for whom, and the page that handles it.
package kd.bos.workflow.engine.task;

import java.io.Serializable;

public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String businessKey;
    private Long assigneeId;
    private String processingPage;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public Long getAssigneeId() {
        return assigneeId;
    }

    public void setAssigneeId(Long assigneeId) {
        this.assigneeId = assigneeId;
    }

    /** The form that handles the task. */
    public String getProcessingPage() {
        return processingPage;
    }

    public void setProcessingPage(String processingPage) {
        this.processingPage = processingPage;
    }
}
