package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

public class TemplateEntityDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long entityId;
    private Object entityRange; // TYPE? UNKNOWN

    public Long getEntityId() {
        return entityId;
    }

    public Object getEntityRange() {
        return entityRange;
    }

    // TODO-MEMBERS: CTOR found:    long,long,int | CTOR found:    Long,Long,Integer | CTOR found:    Long,Long
}
