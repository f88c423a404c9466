/*
 * Holds one row definition of an analysis grid: its index, its row type and an optional expression
 * text. AnalyseExprParse reads that expression to build a calculated column, and a null or blank
 * one gives an EmptyExpr. Every field starts null until its setter is called.
 */
package kd.epm.eb.olap.impl.metadata;

import java.io.Serializable;

import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;

public class DataRow implements IDataRow, Serializable {

    private static final long serialVersionUID = 1L;

    private String index;
    private DataRowEnum dataRowType;
    private String expression;

    @Override
    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    @Override
    public DataRowEnum getDataRowType() {
        return dataRowType;
    }

    public void setDataRowType(DataRowEnum dataRowType) {
        this.dataRowType = dataRowType;
    }

    @Override
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
