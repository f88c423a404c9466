/*
 * Pairs a template column list with an entry sequence number. Neither field has a setter, so the
 * no-argument constructor leaves the list null and the sequence 0.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

public class ColumnsContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BaseColumn> mainColumns;
    private int entitySeq;

    public List<BaseColumn> getMainColumns() {
        return mainColumns;
    }

    public int getEntitySeq() {
        return entitySeq;
    }

    public ColumnsContext() {
    }

    public ColumnsContext(List<BaseColumn> mainColumns, int entitySeq) {
        this.mainColumns = mainColumns;
        this.entitySeq = entitySeq;
    }
}
