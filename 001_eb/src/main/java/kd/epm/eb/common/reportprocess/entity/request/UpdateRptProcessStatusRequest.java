package kd.epm.eb.common.reportprocess.entity.request;

import java.io.Serializable;

public class UpdateRptProcessStatusRequest implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: CTOR found:    Long,Long,Set<Long>,Long,Long,Long,Long,long,BgTaskStateEnum
}
