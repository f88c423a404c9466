/*
 * Dimension setting of a component, read by BizDataService.putDimMembers and, as table dimensions,
 * by TableDataService.rows.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 组件的维度配置：s 为 true 时成员固定在 mems，否则取 relSelectId 指向的选择器的值
 */
public class DimensionModel {

    private String dim;
    /**
     * Read through Boolean.TRUE.equals, so null counts as false and the selector's member is
     * taken.
     */
    private Boolean s;
    /**
     * When s is true only the first entry is used, so the list must not be empty.
     */
    private List<MemberModel> mems;
    private String relSelectId;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<MemberModel> getMems() {
        return mems;
    }

    public void setMems(List<MemberModel> mems) {
        this.mems = mems;
    }

    public String getRelSelectId() {
        return relSelectId;
    }

    public void setRelSelectId(String relSelectId) {
        this.relSelectId = relSelectId;
    }
}
