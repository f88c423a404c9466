package kd.epm.eb.spread.template.arearangedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * The dimensions a template lays out on its rows and on its columns.
 */
public interface IAreaRangeEntry {

    List<IDimension> getRowdimensions();

    void setRowdimensions(List<IDimension> rowdimensions);

    List<IDimension> getColdimensions();

    void setColdimensions(List<IDimension> coldimensions);

    /**
     * Whether the metric is laid out on the rows (false: on the columns; null: not set).
     */
    Boolean isMetricInRow();

    /**
     * Null is allowed and means "not set", which isMetricInRow then returns as null rather than
     * false.
     */
    void setMetricInRow(Boolean metricInRow);
}
