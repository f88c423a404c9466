package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class DimMemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String longNumber;
    private boolean leaf;

    public String getLongNumber() {
        return longNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    // TODO-MEMBERS: CTOR found:    boolean,String
}
