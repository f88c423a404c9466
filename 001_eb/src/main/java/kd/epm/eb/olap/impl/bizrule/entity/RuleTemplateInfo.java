package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The report template a save comes from: its model, template, organization and the members of
 * each dimension the template covers, which limit the rules a save sets off.
 */
public class RuleTemplateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * References are final, but the scope map is kept as passed, not copied, so changes to it by
     * the caller show here.
     */
    private final Long modelId;
    private final Long templateId;
    private final Long orgId;
    private final Map<String, Set<String>> templateScope;

    public RuleTemplateInfo(Long modelId, Long templateId, Long orgId, Map<String, Set<String>> templateScope) {
        this.modelId = modelId;
        this.templateId = templateId;
        this.orgId = orgId;
        this.templateScope = templateScope;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * Dimension number to the member numbers of the template.
     */
    public Map<String, Set<String>> getTemplateScope() {
        return templateScope;
    }
}
