package kd.epm.eb.common.execanalyse;

import java.io.Serializable;

public class SchemeOrderDimension implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: CTOR found:    SchemeDimension
}
