/*
 * A serializable pair of a member number and a scope string, held in the member range lists of
 * DimensionColumn and RelationDimensionColumn.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class DimensionMemberRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String scope;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getScope() {
        return scope;
    }
}
