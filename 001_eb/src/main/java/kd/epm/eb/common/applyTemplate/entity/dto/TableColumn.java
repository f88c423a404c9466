/*
 * Describes one column of a dynamically created table; TableHelper.createTable uses key as the
 * column name and type as its SQL type.
 */
package kd.epm.eb.common.applyTemplate.entity.dto;

import java.io.Serializable;

public class TableColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String colKey;
    private String name;
    private String key;
    /**
     * Inserted verbatim after the key in the create-table statement; when empty, the column
     * becomes nvarchar(100) with a blank default.
     */
    private String type;

    public String getColKey() {
        return colKey;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
