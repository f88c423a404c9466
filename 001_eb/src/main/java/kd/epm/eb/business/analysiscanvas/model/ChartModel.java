/*
 * Chart component settings and results: a default chart type, one horizontal-axis dimension with
 * its members, a list of series configurations and the computed series values. ChartDataService
 * reads the axis and the configs to build query cells. It later replaces serVals with one
 * ChartSerialModel per series member.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 图表模型
 */
public class ChartModel extends BaseModel {

    /**
     * Series type used when a series config leaves its own type blank.
     */
    private String type;
    /**
     * When this is blank, or horMems is null, each series gets a single value.
     */
    private String horDim;
    private List<MemberModel> horMems;
    private List<ChartConfigModel> chartConfig;
    /**
     * Replaced as a whole on each result pass, not merged.
     */
    private List<ChartSerialModel> serVals;
    private MemberModel drillMem;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHorDim() {
        return horDim;
    }

    public void setHorDim(String horDim) {
        this.horDim = horDim;
    }

    public List<MemberModel> getHorMems() {
        return horMems;
    }

    public void setHorMems(List<MemberModel> horMems) {
        this.horMems = horMems;
    }

    public List<ChartConfigModel> getChartConfig() {
        return chartConfig;
    }

    public void setChartConfig(List<ChartConfigModel> chartConfig) {
        this.chartConfig = chartConfig;
    }

    public List<ChartSerialModel> getSerVals() {
        return serVals;
    }

    public void setSerVals(List<ChartSerialModel> serVals) {
        this.serVals = serVals;
    }

    public MemberModel getDrillMem() {
        return drillMem;
    }

    public void setDrillMem(MemberModel drillMem) {
        this.drillMem = drillMem;
    }
}
