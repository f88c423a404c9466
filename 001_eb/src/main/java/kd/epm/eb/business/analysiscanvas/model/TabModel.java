/*
 * Holds the table component's settings, stored under the item's "tabModel" key.
 * ModelHelper.fillTableDatas reads tabs, rawDatas and the dimension views, then writes header and
 * datas back.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Table模型
 *
 */
public class TabModel extends BaseModel {

    private String tabDims;

    /**
     * The order of tabs sets the column positions in rawDatas. Each raw row holds one member
     * number per tab, in this order, followed by the value.
     */
    private List<DimensionModel> tabs;

    private List<DimensionModel> dims;

    // header 维度number -> name 的映射
    private JSONObject header;

    // 每一行数据
    private JSONArray rawDatas;

    // 转换后的每一行数据
    private JSONArray datas;
    // 是否显示
    private Boolean show;

    private String dt;

    public JSONArray getRawDatas() {
        return rawDatas;
    }

    public void setRawDatas(JSONArray rawDatas) {
        this.rawDatas = rawDatas;
    }

    public List<DimensionModel> getTabs() {
        return tabs;
    }

    public void setTabs(List<DimensionModel> tabs) {
        this.tabs = tabs;
    }

    public JSONObject getHeader() {
        return header;
    }

    public void setHeader(JSONObject header) {
        this.header = header;
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public String getTabDims() {
        return tabDims;
    }

    public void setTabDims(String tabDims) {
        this.tabDims = tabDims;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    /**
     * Filled by fillTableDatas with one object per raw row, keyed by dimension number plus
     * "value"; rows with an unknown member are left out.
     */
    public JSONArray getDatas() {
        return datas;
    }

    public void setDatas(JSONArray datas) {
        this.datas = datas;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

}
