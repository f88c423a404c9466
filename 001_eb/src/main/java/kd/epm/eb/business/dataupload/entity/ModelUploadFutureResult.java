/*
 * Pair of counters, items queried and items that succeeded, both plain ints that start at zero
 * with the no-argument constructor.
 */
package kd.epm.eb.business.dataupload.entity;

public class ModelUploadFutureResult {

    private int queryCount;

    private int sucssessCount;

    public ModelUploadFutureResult() {
    }

    /**
     * Nothing ties the two counts together, so a success count above the query count is accepted.
     */
    public ModelUploadFutureResult(int queryCount, int sucssessCount) {
        this.queryCount = queryCount;
        this.sucssessCount = sucssessCount;
    }

    public int getQueryCount() {
        return queryCount;
    }

    public void setQueryCount(int queryCount) {
        this.queryCount = queryCount;
    }

    public int getSucssessCount() {
        return sucssessCount;
    }

    public void setSucssessCount(int sucssessCount) {
        this.sucssessCount = sucssessCount;
    }
}
