/*
 * Keeps a template's row and column dimension lists and the metric placement as settable fields.
 * Both lists start empty, while metricInRow starts null, so callers must tell unset apart from
 * false.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;

public class DefaultAreaRangeEntry implements IAreaRangeEntry, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Getters return these lists themselves, so changes made through them stay in the entry; the
     * setters may store null.
     */
    private List<IDimension> rowdimensions = new ArrayList<>(16);
    private List<IDimension> coldimensions = new ArrayList<>(16);
    private Boolean metricInRow;

    @Override
    public List<IDimension> getRowdimensions() {
        return rowdimensions;
    }

    @Override
    public void setRowdimensions(List<IDimension> rowdimensions) {
        this.rowdimensions = rowdimensions;
    }

    @Override
    public List<IDimension> getColdimensions() {
        return coldimensions;
    }

    @Override
    public void setColdimensions(List<IDimension> coldimensions) {
        this.coldimensions = coldimensions;
    }

    @Override
    public Boolean isMetricInRow() {
        return metricInRow;
    }

    @Override
    public void setMetricInRow(Boolean metricInRow) {
        this.metricInRow = metricInRow;
    }
}
