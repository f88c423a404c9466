/*
 * Carries one template, or one task list's use of a template, with its dimension-to-member-number
 * scope and a set of rule ids that callers fill in.
 */
package kd.epm.eb.business.template.entity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 模板（或任务中的模板）及其维度成员范围，以及与之相关的规则。
 */
public class TemplateTaskDto {

    private Long templateId;

    private String templateName;

    /**
     * Null for a plain template entry; set only on the entries made per task list.
     */
    private Long tasklistId;

    /**
     * 维度编码 -> 成员编码
     */
    private Map<String, Set<String>> dimScope;

    /**
     * Starts empty, and the getter returns this live set, so callers add rule ids to it directly.
     */
    private Set<Long> ruleIds = new HashSet<>(16);

    public TemplateTaskDto(Long templateId, String templateName, Map<String, Set<String>> dimScope) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.dimScope = dimScope;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public Long getTasklistId() {
        return tasklistId;
    }

    public void setTasklistId(Long tasklistId) {
        this.tasklistId = tasklistId;
    }

    public Map<String, Set<String>> getDimScope() {
        return dimScope;
    }

    public Set<Long> getRuleIds() {
        return ruleIds;
    }
}
