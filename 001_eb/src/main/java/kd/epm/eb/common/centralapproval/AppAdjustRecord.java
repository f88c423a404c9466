package kd.epm.eb.common.centralapproval;

import java.util.Date;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AppAdjustRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<AdjustRecordColInfo> colDataInfos;
    private Map<String, Long> dimMemberMap;
    private Long model;
    private String approveBill;
    private String rejectBillNo;
    private String curPlans;
    private String curCentralScheme;
    private Long approver;
    private Long org;
    private Date approveTime;
    private String adjustType;
    private Long template;

    public List<AdjustRecordColInfo> getColDataInfos() {
        return colDataInfos;
    }

    public Map<String, Long> getDimMemberMap() {
        return dimMemberMap;
    }

    public Long getModel() {
        return model;
    }

    public String getApproveBill() {
        return approveBill;
    }

    public String getRejectBillNo() {
        return rejectBillNo;
    }

    public String getCurPlans() {
        return curPlans;
    }

    public String getCurCentralScheme() {
        return curCentralScheme;
    }

    public Long getApprover() {
        return approver;
    }

    public Long getOrg() {
        return org;
    }

    public Date getApproveTime() {
        return approveTime;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public Long getTemplate() {
        return template;
    }
}
