/*
 * Holds the slider component's settings, stored under the item's "varModel" key.
 * ModelHelper.getModel also falls back to that key for any class it does not list.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;

/**
 * 滑块模型
 */
public class VarModel extends BaseModel{
    private String varDim;

    private List<VarRange> vars;

    private List<DimensionModel> dims;

    /**
     * Updated by refreshChangeMembers, which adds "_v" to matching entries.
     */
    private List<Map<String, Object>> changeMembers;

    public String getVarDim() {
        return varDim;
    }

    public void setVarDim(String varDim) {
        this.varDim = varDim;
    }

    public List<VarRange> getVars() {
        return vars;
    }

    public void setVars(List<VarRange> vars) {
        this.vars = vars;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }

}
