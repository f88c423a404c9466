/*
 * Holds a column list and a String-keyed info map. columns has a getter and setter, while
 * entityinfomap has only a getter here and starts null.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;
import java.io.Serializable;
import java.util.List;

public class ColumnList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BaseColumn> columns;
    private Map<String, Object> entityinfomap;

    public List<BaseColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<BaseColumn> columns) {
        this.columns = columns;
    }

    public Map<String, Object> getEntityinfomap() {
        return entityinfomap;
    }
}
