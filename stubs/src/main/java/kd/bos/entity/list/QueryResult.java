// Stand-in for the host platform: the result of a list's query: how many rows it has.
package kd.bos.entity.list;

import java.io.Serializable;

public class QueryResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private int dataCount;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }
}
