package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.enums.DataRowEnum;

/**
 * A grid row or column that expressions refer to by its index.
 */
public interface IDataRow {

    String getIndex();

    /**
     * DATA rows are read from the cube; CUSTOM rows are calculated from getExpression.
     */
    DataRowEnum getDataRowType();

    String getExpression();
}
