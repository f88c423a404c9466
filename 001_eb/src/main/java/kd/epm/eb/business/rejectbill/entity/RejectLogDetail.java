/*
 * Describes one entry row of a reject log as three JSON strings and an update flag.
 * RejectLog.convertToDynamicObj copies each of these four values into the entry column of the same
 * meaning.
 */
package kd.epm.eb.business.rejectbill.entity;

public class RejectLogDetail {

    private String fmodifyrowdatajson;
    private String fmodifyrowdatajsonnew;
    private String faftermodifyrowdatajson;
    /**
     * This is a string flag rather than a boolean, and it starts at "0". The setter accepts any
     * string, so only "1" and "0" keep the meaning stated here.
     */
    private String isUpdate = "0";   // 1:存在区间数据的值相等 0:不存在

    public String getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(String isUpdate) {
        this.isUpdate = isUpdate;
    }

    public String getFmodifyrowdatajson() {
        return fmodifyrowdatajson;
    }

    public void setFmodifyrowdatajson(String fmodifyrowdatajson) {
        this.fmodifyrowdatajson = fmodifyrowdatajson;
    }

    public String getFmodifyrowdatajsonnew() {
        return fmodifyrowdatajsonnew;
    }

    public void setFmodifyrowdatajsonnew(String fmodifyrowdatajsonnew) {
        this.fmodifyrowdatajsonnew = fmodifyrowdatajsonnew;
    }

    public String getFaftermodifyrowdatajson() {
        return faftermodifyrowdatajson;
    }

    public void setFaftermodifyrowdatajson(String faftermodifyrowdatajson) {
        this.faftermodifyrowdatajson = faftermodifyrowdatajson;
    }
}
