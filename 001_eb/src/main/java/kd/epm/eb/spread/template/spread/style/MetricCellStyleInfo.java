package kd.epm.eb.spread.template.spread.style;

import java.io.Serializable;

/**
 * The display style a template sets for a metric: its data type and the number format of its cells.
 */
public class MetricCellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String metricNumber;
    private int datatype;
    private String fm;

    /**
     * Leaves the metric number and format null and datatype 0; the other constructor takes all
     * three as given.
     */
    public MetricCellStyleInfo() {
    }

    public MetricCellStyleInfo(String metricNumber, int datatype, String fm) {
        this.metricNumber = metricNumber;
        this.datatype = datatype;
        this.fm = fm;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public int getDatatype() {
        return datatype;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }
}
