/*
 * Names an action target by an id string and a cell id string. There are no setters, so both stay
 * null unless filled outside this class.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;

public class RelationGraphActionPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idString;
    private String cellIdString;

    public String getIdString() {
        return idString;
    }

    public String getCellIdString() {
        return cellIdString;
    }
}
