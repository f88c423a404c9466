// Stand-in for the host platform: a column of a list as its rows are packed: its key (the field it shows).
package kd.bos.entity.list.column;

import java.io.Serializable;

public class ColumnDesc implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
