package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class Count implements Serializable {

    private static final long serialVersionUID = 1L;

    private int count;

    public int getCount() {
        return count;
    }

    // TODO-MEMBERS: CTOR found:    int | method addOne()
}
