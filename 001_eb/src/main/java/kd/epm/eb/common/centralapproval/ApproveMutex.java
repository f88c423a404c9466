/*
 * Describes a mutual-exclusion entry for an approval bill at one node. It records which central
 * schemes the entry covers, for which model, by which approver, when, from which address and under
 * which unique key.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

public class ApproveMutex implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billNo;
    private String nodeNumber;
    /**
     * Scheme ids are held in a set, so each scheme is listed once. The set is null until set.
     */
    private Set<Long> centralSchemes;
    private Long modelId;
    private Long approverId;
    /**
     * createDate is stored by reference, so mutating the passed Date later changes this entry.
     */
    private Date createDate;
    private String uniqueKey;
    /**
     * ipAddress is a plain string, and nothing here checks its format.
     */
    private String ipAddress;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public Set<Long> getCentralSchemes() {
        return centralSchemes;
    }

    public void setCentralSchemes(Set<Long> centralSchemes) {
        this.centralSchemes = centralSchemes;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getApproverId() {
        return approverId;
    }

    public void setApproverId(Long approverId) {
        this.approverId = approverId;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Long getModelId() {
        return modelId;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
