/*
 * Common configuration shared by component models. Model and dataset ids are kept as strings and
 * converted with IDUtils.toLong by the item services, and ItemHelper.checkItem rejects a model
 * where either is null.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * 组件模型的公共部分：模型、数据集、维度视图、关联的组件，以及配置页的新增/编辑标记
 */
public class BaseModel {

    private String model;
    private String dataset;
    /**
     * Raw JSON of dimension views; the services turn it into a view map through
     * ModelHelper.getViewMap.
     */
    private JSONObject dimensionViews;
    private List<String> relationId;
    /**
     * Primitive flags, both false until set.
     */
    private boolean add;
    private boolean edit;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }

    public List<String> getRelationId() {
        return relationId;
    }

    public void setRelationId(List<String> relationId) {
        this.relationId = relationId;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
