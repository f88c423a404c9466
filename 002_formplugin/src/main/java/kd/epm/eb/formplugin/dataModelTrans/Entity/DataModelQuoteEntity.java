/*
 * Describes one quote of a dimension member inside a table, with a row id and an update flag. Its
 * two key methods join fields in a fixed order with StringUtils.join. This gives a coarse key per
 * table and quote number, and a fine key that also includes dimension and member.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import kd.bos.dataentity.utils.StringUtils;

public class DataModelQuoteEntity {

    private String dimensionNumber ;

    private String memberNumber ;

    private String quoteNumber ;

    private String tableName ;

    private boolean isUpdate ;

    private Long fid ;

    /**
     * Entries with the same table and quote number share this key whatever their dimension or
     * member.
     */
    public String getMapKey(){
        return StringUtils.join(new String[]{tableName , quoteNumber});
    }

    /**
     * Differs between entries of one map key only when their dimension or member number differs.
     */
    public String getLineKey(){
        return StringUtils.join(new String[]{tableName , quoteNumber, dimensionNumber , memberNumber});
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getQuoteNumber() {
        return quoteNumber;
    }

    public void setQuoteNumber(String quoteNumber) {
        this.quoteNumber = quoteNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
