/*
 * Holds the report component's settings, read from and written to the item's "reportModel" key
 * through ModelHelper. Its changeMembers entries are maps keyed by dimension number.
 * ModelHelper.refreshChangeMembers matches each entry by its member key and stores the calculated
 * value in that entry under "_v". The remaining fields are carried as set.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;

/**
 * 报表模型
 */
public class ReportModel extends BaseModel{
    private String tempId;
    private List<DimensionModel> dims;
    private String data;
    private List<Map<String, Object>> commands;
    private List<Map<String, Object>> changeCells;
    /**
     * Each map pairs dimension numbers with member numbers and may gain a "_v" value;
     * refreshChangeMembers edits these maps in place.
     */
    private List<Map<String, Object>> changeMembers;

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<Map<String, Object>> getCommands() {
        return commands;
    }

    public void setCommands(List<Map<String, Object>> commands) {
        this.commands = commands;
    }

    public List<Map<String, Object>> getChangeCells() {
        return changeCells;
    }

    public void setChangeCells(List<Map<String, Object>> changeCells) {
        this.changeCells = changeCells;
    }

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }
}
