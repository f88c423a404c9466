package kd.epm.eb.common.analysereport.pojo.var;

import java.io.Serializable;

public class MemberVarValObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long varValId;
    private Long varId;

    public Long getVarValId() {
        return varValId;
    }

    public Long getVarId() {
        return varId;
    }
}
