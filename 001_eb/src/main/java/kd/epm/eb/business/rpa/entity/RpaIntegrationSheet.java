/*
 * Immutable value for one sheet's mapping row: its row id, template id, mapping status and effect
 * status. All four are final and set only by the constructor.
 */
package kd.epm.eb.business.rpa.entity;

/**
 * RPA 集成方案中一个工作表与模板的映射：映射记录 id、模板、映射状态与生效状态。
 */
public class RpaIntegrationSheet {

    private final Long id;

    private final Long templateId;

    /**
     * Statuses are held as the stored string values, not as enum constants.
     */
    private final String mappingStatus;

    private final String effectStatus;

    public RpaIntegrationSheet(Long id, Long templateId, String mappingStatus, String effectStatus) {
        this.id = id;
        this.templateId = templateId;
        this.mappingStatus = mappingStatus;
        this.effectStatus = effectStatus;
    }

    public Long getId() {
        return id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getMappingStatus() {
        return mappingStatus;
    }

    public String getEffectStatus() {
        return effectStatus;
    }
}
