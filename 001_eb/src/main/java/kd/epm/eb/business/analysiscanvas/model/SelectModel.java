/*
 * Selector component settings on top of BaseModel: the dimension it filters, a name, the chosen
 * value and the dropdown options as name/number pairs.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 选择器模型
 */
public class SelectModel extends BaseModel {

    private DimensionModel dim;
    private String name;
    private String value;
    private List<SelectOption> members;

    public DimensionModel getDim() {
        return dim;
    }

    public void setDim(DimensionModel dim) {
        this.dim = dim;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<SelectOption> getMembers() {
        return members;
    }

    public void setMembers(List<SelectOption> members) {
        this.members = members;
    }
}
