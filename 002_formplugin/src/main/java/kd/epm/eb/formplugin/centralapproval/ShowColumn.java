/*
 * Holds one template id and six lists of BaseColumn grouped by role. Every list starts empty, so
 * callers can add to them without null checks. Setters replace a list reference outright, and
 * getters return the live list, so changes through either are visible to every holder.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

/**
 * 调整记录列表中一个分录要显示的列：模板的维度列、指标列、其他列，以及调整前数据列、审批计划固定列和调整固定列。
 * 它按分录标识序列化后存在表单的自定义参数里（showColumnMap）。
 */
public class ShowColumn implements Serializable {

    /**
     * An explicit serialVersionUID stops Java serialization from deriving one from the class
     * shape, so stored forms stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so it stays null until a template is assigned.
     */
    private Long templateId;
    private List<BaseColumn> rowDims = new ArrayList<>(16);
    private List<BaseColumn> measureCols = new ArrayList<>(16);
    private List<BaseColumn> otherCols = new ArrayList<>(16);
    private List<BaseColumn> fixCols = new ArrayList<>(16);
    private List<BaseColumn> preCols = new ArrayList<>(16);
    private List<BaseColumn> planFixCols = new ArrayList<>(16);

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public List<BaseColumn> getRowDims() {
        return rowDims;
    }

    public void setRowDims(List<BaseColumn> rowDims) {
        this.rowDims = rowDims;
    }

    public List<BaseColumn> getMeasureCols() {
        return measureCols;
    }

    public void setMeasureCols(List<BaseColumn> measureCols) {
        this.measureCols = measureCols;
    }

    public List<BaseColumn> getOtherCols() {
        return otherCols;
    }

    public void setOtherCols(List<BaseColumn> otherCols) {
        this.otherCols = otherCols;
    }

    public List<BaseColumn> getFixCols() {
        return fixCols;
    }

    public void setFixCols(List<BaseColumn> fixCols) {
        this.fixCols = fixCols;
    }

    public List<BaseColumn> getPreCols() {
        return preCols;
    }

    public void setPreCols(List<BaseColumn> preCols) {
        this.preCols = preCols;
    }

    public List<BaseColumn> getPlanFixCols() {
        return planFixCols;
    }

    public void setPlanFixCols(List<BaseColumn> planFixCols) {
        this.planFixCols = planFixCols;
    }
}
