package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;

import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * One member placeholder of a check formula: the template it is taken from (if any) and the
 * dimension members that make it up.
 */
public class ExamineFormulaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the placeholder is not taken from a template. The name is carried alongside so it
     * can be shown without a lookup.
     */
    private Long templateId;
    private String templateName;
    /**
     * The dimension members that make up the placeholder, held by reference.
     */
    private DynamicInfoCollection dynamicInfoCollection;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public DynamicInfoCollection getDynamicInfoCollection() {
        return dynamicInfoCollection;
    }

    public void setDynamicInfoCollection(DynamicInfoCollection dynamicInfoCollection) {
        this.dynamicInfoCollection = dynamicInfoCollection;
    }
}
