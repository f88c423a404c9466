package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.List;

public class ColumnsContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> mainColumns; // TYPE? UNKNOWN
    private Object entitySeq; // TYPE? UNKNOWN

    public List<Object> getMainColumns() {
        return mainColumns;
    }

    public Object getEntitySeq() {
        return entitySeq;
    }
}
