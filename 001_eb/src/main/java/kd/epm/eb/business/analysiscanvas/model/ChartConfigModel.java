/*
 * One series configuration of a chart: a type, the series dimension with its chosen members, extra
 * dimensions, and dimension views of its own.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * 图表的一组系列配置
 */
public class ChartConfigModel {

    private String type;
    /**
     * serDim names the series dimension; serMems lists the members drawn as series along it.
     */
    private String serDim;
    private List<MemberModel> serMems;
    private List<DimensionModel> dims;
    /**
     * Dimension views per series configuration, separate from those held on BaseModel.
     */
    private JSONObject dimensionViews;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerDim() {
        return serDim;
    }

    public void setSerDim(String serDim) {
        this.serDim = serDim;
    }

    public List<MemberModel> getSerMems() {
        return serMems;
    }

    public void setSerMems(List<MemberModel> serMems) {
        this.serMems = serMems;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}
