/*
 * Serializable bean that carries one mutex lock record between callers, as plain fields read and
 * written through getters and setters with no checks or defaults.
 */
package kd.epm.eb.common;

import java.io.Serializable;
import java.util.Date;

/**
 * A mutex lock record (eb_mutexrecord): which bill is locked for which operation, by whom, when and
 * from where.
 */
public class MutexRecordObj implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes earlier serialized records
     * unreadable by this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null until it is set.
     */
    private Long pkId;
    private String billtype;
    private String billnumber;
    private String optype;
    /**
     * Id of the creating user, held beside creatorName; this class does not keep the two in step.
     */
    private Long creator;
    private String creatorName;
    /**
     * The setter stores the caller's Date and the getter returns that same object, so a caller
     * that changes it changes the record.
     */
    private Date createdate;
    private String ipAddress;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public String getBillnumber() {
        return billnumber;
    }

    public void setBillnumber(String billnumber) {
        this.billnumber = billnumber;
    }

    public String getOptype() {
        return optype;
    }

    public void setOptype(String optype) {
        this.optype = optype;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
