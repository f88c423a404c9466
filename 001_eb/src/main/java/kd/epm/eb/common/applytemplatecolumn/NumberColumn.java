package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class NumberColumn implements Serializable {

    private static final long serialVersionUID = 1L;

}
