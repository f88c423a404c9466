/*
 * Plain serializable holder for a reject bill's header: its id, bill number, model id, and the id
 * of the last modifier with the time of that change.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 驳回单（eb_bgrejectbill）的头信息
 */
public class RejectBill implements Serializable {

    /**
     * Kept fixed at 1 so that serialized copies stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String billNumber;
    private Long modelId;
    /**
     * A user id, not a name, kept next to modifyDate so that the two describe the same change.
     */
    private Long modifier;
    private Date modifyDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
