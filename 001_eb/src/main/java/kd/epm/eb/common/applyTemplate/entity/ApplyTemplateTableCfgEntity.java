/*
 * Serializable description of a generated storage table for an apply template: its id, table name,
 * owning template, and the column list both as objects and as text.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;

public class ApplyTemplateTableCfgEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each column's key becomes a column name and its type the SQL type when
     * TableHelper.createTable builds a table from such a list.
     */
    private List<TableColumn> columnList;
    /**
     * Set separately from columnList; neither setter updates the other, so the caller keeps the
     * two in step.
     */
    private String columnjson;
    /**
     * TableHelper.dropTable does nothing for an empty name.
     */
    private String tablename;
    private Long id;
    private Long applytemplateid;
    private String applytemplatenumber;

    public List<TableColumn> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<TableColumn> columnList) {
        this.columnList = columnList;
    }

    public void setColumnjson(String columnjson) {
        this.columnjson = columnjson;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setApplytemplateid(Long applytemplateid) {
        this.applytemplateid = applytemplateid;
    }

    public void setApplytemplatenumber(String applytemplatenumber) {
        this.applytemplatenumber = applytemplatenumber;
    }
}
