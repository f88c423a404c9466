/*
 * Holds an analysis scheme's dimension layout in serializable form. The page, column and row lists
 * are created empty and have no setters, so callers fill them through the lists the getters
 * return. The column-order list starts null and can only be replaced as a whole through its
 * setter.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.model.Dimension;

/**
 * 执行分析方案的维度布局：页面维、行维、列维，以及列的维度顺序。
 */
public class SchemeDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> dimColOrder;
    /**
     * The capacity of 8 only sizes the backing array; the list grows past it as needed.
     */
    private List<Dimension> pageDimensions = new ArrayList<>(8);
    private List<Dimension> colDimensions = new ArrayList<>(8);
    private List<Dimension> rowDimensions = new ArrayList<>(8);

    public List<String> getDimColOrder() {
        return dimColOrder;
    }

    public void setDimColOrder(List<String> dimColOrder) {
        this.dimColOrder = dimColOrder;
    }

    public List<Dimension> getPageDimensions() {
        return pageDimensions;
    }

    public List<Dimension> getColDimensions() {
        return colDimensions;
    }

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }
}
