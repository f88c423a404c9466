package kd.epm.eb.common.reportprocess.helper;

import java.io.Serializable;

public class MemberHelper implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: S method getEntityMemberByView(IModelCacheHelper,Long,Long,Object)
}
