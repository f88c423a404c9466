/*
 * One output series of a chart, built by ChartDataService.processQueryResult with its display
 * type, its name and one axis value per horizontal-axis member.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 图表的一个系列及其取值
 */
public class ChartSerialModel {

    private String type;
    /**
     * The member name, or the member number when the cache lacks it, or the item name when there
     * is no series dimension.
     */
    private String serial;
    private List<ChartAxisModel> axisList;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public List<ChartAxisModel> getAxisList() {
        return axisList;
    }

    public void setAxisList(List<ChartAxisModel> axisList) {
        this.axisList = axisList;
    }
}
