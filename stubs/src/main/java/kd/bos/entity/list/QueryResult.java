// Stand-in for the host platform: the result of a list's query: how many rows and bills it has.
package kd.bos.entity.list;

import java.io.Serializable;

public class QueryResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private int dataCount;
    private int billDataCount;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    /** How many bills the rows are (rows of one bill's entries count once). */
    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }
}
