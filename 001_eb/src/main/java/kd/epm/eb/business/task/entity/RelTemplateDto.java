/*
 * Serializable holder for one template linked to a sub-task, filled by BgTaskDeployService.toDto
 * with the template's id, number, name and type, the owning sub-task id and the variable text; the
 * setters store values as given.
 */
package kd.epm.eb.business.task.entity;

import java.io.Serializable;

/**
 * 子任务关联的模板
 */
public class RelTemplateDto  implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Starts as the template's own type; for saved links BgTaskDeployService replaces it with the
     * link row's type when that type is not null.
     */
    private String type;
    private Long taskId;
    private String templateVar;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTemplateVar() {
        return templateVar;
    }

    public void setTemplateVar(String templateVar) {
        this.templateVar = templateVar;
    }
}
