package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class CalculateColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object dataMapDimensions; // TYPE? UNKNOWN
    private String formula;

    public Object getDataMapDimensions() {
        return dataMapDimensions;
    }

    public String getFormula() {
        return formula;
    }
}
