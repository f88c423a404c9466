package kd.epm.eb.common.reportprocess.entity.request;

import java.io.Serializable;

public class BaseRptProcessRequest implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: CTOR found:    Long,Long,Long,Long,Long,List<TemplateEntityDto> | CTOR found:    Long,long,Long,Long,Long,List<TemplateEntityDto>
}
