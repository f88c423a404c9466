package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class DimensionMemberRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private Object scope; // TYPE? UNKNOWN

    public String getNumber() {
        return number;
    }

    public Object getScope() {
        return scope;
    }
}
