package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.cache.impl.Dimension;

public class SchemeDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> dimColOrder;
    private List<Object> pageDimensions; // TYPE? UNKNOWN
    private List<Dimension> colDimensions;
    private List<Dimension> rowDimensions;

    public List<String> getDimColOrder() {
        return dimColOrder;
    }

    public void setDimColOrder(List<String> dimColOrder) {
        this.dimColOrder = dimColOrder;
    }

    public List<Object> getPageDimensions() {
        return pageDimensions;
    }

    public List<Dimension> getColDimensions() {
        return colDimensions;
    }

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }
}
