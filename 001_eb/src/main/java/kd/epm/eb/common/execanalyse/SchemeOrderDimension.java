/*
 * Subclass that adds no state of its own. Its copy constructor builds a layout from an existing
 * one.
 */
package kd.epm.eb.common.execanalyse;

/**
 * 带列维度顺序的方案维度布局；可由旧的布局复制而来。
 */
public class SchemeOrderDimension extends SchemeDimension {

    private static final long serialVersionUID = 1L;

    public SchemeOrderDimension() {
    }

    /**
     * Copies the three dimension lists into this object's own lists. The dimColOrder list,
     * however, is shared with the source, so later edits to it show in both objects.
     */
    public SchemeOrderDimension(SchemeDimension source) {
        getPageDimensions().addAll(source.getPageDimensions());
        getRowDimensions().addAll(source.getRowDimensions());
        getColDimensions().addAll(source.getColDimensions());
        setDimColOrder(source.getDimColOrder());
    }
}
