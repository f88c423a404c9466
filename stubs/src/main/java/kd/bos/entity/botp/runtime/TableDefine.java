// Stand-in for the host platform: the link table of an entity (or entry) that bill conversion tracks rows of.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;

public class TableDefine implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long tableId;
    private String entityNumber;
    private String entityKey;
    private String tableName;

    public TableDefine() {
    }

    public TableDefine(Long tableId, String entityNumber, String entityKey, String tableName) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
        this.tableName = tableName;
    }

    public Long getTableId() {
        return tableId;
    }

    public void setTableId(Long tableId) {
        this.tableId = tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
