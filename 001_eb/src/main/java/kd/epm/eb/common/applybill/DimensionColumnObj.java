/*
 * A mutable bean of three strings and a lock flag, each with a getter and setter. The strings
 * start null and lock starts false.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 预拆分设置页的一个维度列：维度编码、维度名、列标题和是否锁定（以 JSON 传入页面）。
 */
public class DimensionColumnObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String dimName;
    private String colName;
    /**
     * The boolean is read through isLock, so bean-style tools see a property named lock.
     */
    private boolean lock;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
