/*
 * A row of relation-type approver settings, written only through setters because this class has no
 * getters.
 */
package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;

public class AuditorRelationEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private int relationtype;
    private String referenceperson;
    private int relation;
    /**
     * row is an Integer and may be null, while relationtype and relation are ints that default to
     * 0.
     */
    private Integer row;

    public void setRelationtype(int relationtype) {
        this.relationtype = relationtype;
    }

    public void setReferenceperson(String referenceperson) {
        this.referenceperson = referenceperson;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public void setRow(Integer row) {
        this.row = row;
    }
}
