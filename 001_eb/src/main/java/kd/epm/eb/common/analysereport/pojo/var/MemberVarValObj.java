/*
 * Pairs a variable id with the id of a chosen value for that variable; both are nullable Longs.
 */
package kd.epm.eb.common.analysereport.pojo.var;

import java.io.Serializable;

public class MemberVarValObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long varValId;
    private Long varId;

    public MemberVarValObj() {
    }

    /**
     * The variable id comes first and the value id second, the reverse of the order the fields are
     * declared in.
     */
    public MemberVarValObj(Long varId, Long varValId) {
        this.varId = varId;
        this.varValId = varValId;
    }

    public void setVarValId(Long varValId) {
        this.varValId = varValId;
    }

    public void setVarId(Long varId) {
        this.varId = varId;
    }

    public Long getVarValId() {
        return varValId;
    }

    public Long getVarId() {
        return varId;
    }
}
