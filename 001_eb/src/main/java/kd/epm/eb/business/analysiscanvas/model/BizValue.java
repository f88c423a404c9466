/*
 * One metric entry. It carries dimension and member codes, a display name, the fetched value and
 * its type tag, and optional per-entry dimensions and dimension views.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * 指标卡/杜邦节点的一个指标：维度成员、显示名称、取数结果及其数据类型
 */
public class BizValue {

    private String dim;
    private String num;
    private String name;
    /**
     * Typed as Object so a fetched result of any kind can be held without conversion.
     */
    private Object value;
    private String dt;
    private List<DimensionModel> dims;
    private JSONObject dimensionViews;
    /**
     * A Boolean wrapper, so it can be null as well as true or false; callers must check for null
     * before unboxing.
     */
    private Boolean c;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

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

    public Boolean getC() {
        return c;
    }

    public void setC(Boolean c) {
        this.c = c;
    }
}
