/*
 * A single named point on a chart series, holding its value and a type tag.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 图表系列上的一个取值点
 */
public class ChartAxisModel {

    private String name;
    /**
     * Object, so fetched results of any kind fit without conversion.
     */
    private Object value;
    private String dt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }
}
