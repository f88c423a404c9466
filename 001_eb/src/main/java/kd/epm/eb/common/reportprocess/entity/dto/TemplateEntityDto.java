/*
 * Template-entity pair with an optional range. It is set only through its constructors and has no
 * setters.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

/**
 * 一个模板分配到的组织及其范围（RangeEnum 的值；只给组织时为空）。
 */
public class TemplateEntityDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private Long entityId;
    private Integer entityRange;

    public TemplateEntityDto(Long templateId, Long entityId) {
        // Delegates with a null range, which MemberHelper.getEntityMemberByView treats as the
        // entity member alone.
        this(templateId, entityId, null);
    }

    public TemplateEntityDto(Long templateId, Long entityId, Integer entityRange) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityRange = entityRange;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Integer getEntityRange() {
        return entityRange;
    }
}
