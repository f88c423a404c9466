package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.Date;

public class ApplyBillModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long applyOrgId;
    private Long yearId;
    private String billNumber;
    private Date applyDate;
    private Long applyerId;
    private Long createrId;
    private Date createDate;
    private Long modifierId;
    private Date modifyDate;
    private Long auditorId;

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public Long getYearId() {
        return yearId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public Long getApplyerId() {
        return applyerId;
    }

    public Long getCreaterId() {
        return createrId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public Long getAuditorId() {
        return auditorId;
    }
}
