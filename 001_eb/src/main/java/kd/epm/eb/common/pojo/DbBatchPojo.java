/*
 * Bundles what one batched SQL execution needs into a single serializable value: where to run,
 * what to run, and the parameters.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import kd.bos.db.DBRoute;

/**
 * One batch of raw SQL: the route, the statement, and one parameter array per row (see DbUtils.executeBatch).
 */
public class DbBatchPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DBRoute dbRoute;
    private String sqlString;
    /**
     * Each array supplies one row's parameters for sqlString; the list is kept by reference, so
     * later additions to it change the batch.
     */
    private List<Object[]> paramArrayList;

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getSqlString() {
        return sqlString;
    }

    public void setSqlString(String sqlString) {
        this.sqlString = sqlString;
    }

    public List<Object[]> getParamArrayList() {
        return paramArrayList;
    }

    public void setParamArrayList(List<Object[]> paramArrayList) {
        this.paramArrayList = paramArrayList;
    }
}
