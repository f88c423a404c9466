package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;

public class RelationGraphActionPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean idString;
    private String cellIdString;

    public boolean getIdString() {
        return idString;
    }

    public String getCellIdString() {
        return cellIdString;
    }
}
