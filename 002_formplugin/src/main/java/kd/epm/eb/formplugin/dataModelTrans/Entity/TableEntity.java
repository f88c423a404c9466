package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.List;
import java.util.Set;

import kd.bos.db.FieldInfo;

/**
 * One database table as the model transfer reads and writes it: its primary key columns, and the
 * columns (upper case) and typed fields that both the table and the transferred rows have.
 */
public class TableEntity {

    private String tableName;
    /**
     * Key column names, matched against FieldInfo names with exact case, so both must be spelled
     * the same way.
     */
    private List<String> pkids;
    private Set<String> columns;
    /**
     * Field order fixes the order of the values in each insert and update row.
     */
    private List<FieldInfo> fields;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getPkids() {
        return pkids;
    }

    public void setPkids(List<String> pkids) {
        this.pkids = pkids;
    }

    public Set<String> getColumns() {
        return columns;
    }

    public void setColumns(Set<String> columns) {
        this.columns = columns;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }
}
