/*
 * A plain serializable holder of strings and one int, with a getter and setter per field. Setters
 * store values as given, with no parsing or checks, so every id is kept as text.
 */
package kd.epm.eb.common.utils.ApproveBill;

import java.io.Serializable;

/**
 * One member range picked for an approve bill: the dimension (id, number, name), the member (id,
 * number, name, parent id) and the range (a RangeEnum index). Kept serialized in the page cache.
 */
public class ApproveTempPojo implements Serializable {

    /**
     * Instances are kept serialized in the page cache; changing this value would stop instances
     * already cached from deserializing.
     */
    private static final long serialVersionUID = 1L;

    private String dimensionId;
    private String dimension;
    private String dimensionName;
    private String dimid;
    private String dimNumber;
    private String dimName;
    private String pid;
    /**
     * The range index; it stays 0 when setScope is never called, and nothing here checks that it
     * is a valid RangeEnum index.
     */
    private int scope;

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDimid() {
        return dimid;
    }

    public void setDimid(String dimid) {
        this.dimid = dimid;
    }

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

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
