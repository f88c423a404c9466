package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.List;

public class ColumnList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BaseColumn> columns;
    private Object entityinfomap; // TYPE? UNKNOWN

    public List<BaseColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<BaseColumn> columns) {
        this.columns = columns;
    }

    public Object getEntityinfomap() {
        return entityinfomap;
    }
}
