package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class SimpleDynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: method getValue(String)
}
