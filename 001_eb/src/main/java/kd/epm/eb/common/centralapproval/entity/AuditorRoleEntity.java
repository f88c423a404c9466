/*
 * A row of role-type approver settings: the bill org key, the role id and name, and the row
 * number, with setters only.
 */
package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;

public class AuditorRoleEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billorgkey;
    /**
     * roleId is a primitive long, so an unset value reads 0, while row may be null.
     */
    private long roleId;
    private String roleName;
    private Integer row;

    public void setBillorgkey(String billorgkey) {
        this.billorgkey = billorgkey;
    }

    public void setRoleId(long roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRow(Integer row) {
        this.row = row;
    }
}
