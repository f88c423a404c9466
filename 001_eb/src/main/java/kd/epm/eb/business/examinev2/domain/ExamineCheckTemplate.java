/*
 * Pairs a fixed template model with a map from dimension numbers to the members shown on its page
 * view. The map starts empty and can be replaced wholesale through the setter.
 */
package kd.epm.eb.business.examinev2.domain;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 勾稽关系关联的模板结构
 */
public class ExamineCheckTemplate {
    // 模板结构
    private final ITemplateModel templateModel;
    // 模板中维度和页签的对应关系
    private Map<String, Collection<String>> pageViewMembers = new HashMap<>(16);

    public ExamineCheckTemplate(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public Map<String, Collection<String>> getPageViewMembers() {
        return pageViewMembers;
    }

    public void setPageViewMembers(Map<String, Collection<String>> pageViewMembers) {
        this.pageViewMembers = pageViewMembers;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }
}
