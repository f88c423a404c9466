/*
 * Plain data holder for one row that pairs a summary organization and an organization with an
 * approval bill's id, number and status, plus row and parent ids. It has only getters and setters.
 * Every field is a boxed type, so any value never set reads back as null.
 */
package kd.epm.eb.formplugin.centralapproval;

public class ApproveSelAppBillEntity {
    /**
     * The sumOrg fields describe the summary organization, and its long number is kept alongside
     * its plain number.
     */
    private Long sumOrgId;
    private String sumOrgNumber;
    private String sumOrgLongNumber;
    private String sumOrgName;
    /**
     * The org fields describe a second organization, held separately from the summary organization
     * above.
     */
    private Long orgId;
    private String orgNumber;
    private String orgName;
    /**
     * Held as an Integer rather than a boolean, and the shown code neither sets a range on it nor
     * converts it.
     */
    private Integer isLeaf;
    private Long appBillId;
    private String appBillNo;
    private String appBillStatus;
    /**
     * pkID and parentId are independent ids, and nothing here checks that parentId refers to
     * another row's pkID.
     */
    private Long pkID;
    private Long parentId;

    public Long getSumOrgId() {
        return sumOrgId;
    }

    public void setSumOrgId(Long sumOrgId) {
        this.sumOrgId = sumOrgId;
    }

    public String getSumOrgNumber() {
        return sumOrgNumber;
    }

    public void setSumOrgNumber(String sumOrgNumber) {
        this.sumOrgNumber = sumOrgNumber;
    }

    public String getSumOrgLongNumber() {
        return sumOrgLongNumber;
    }

    public void setSumOrgLongNumber(String sumOrgLongNumber) {
        this.sumOrgLongNumber = sumOrgLongNumber;
    }

    public String getSumOrgName() {
        return sumOrgName;
    }

    public void setSumOrgName(String sumOrgName) {
        this.sumOrgName = sumOrgName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Integer getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Integer isLeaf) {
        this.isLeaf = isLeaf;
    }

    public Long getAppBillId() {
        return appBillId;
    }

    public void setAppBillId(Long appBillId) {
        this.appBillId = appBillId;
    }

    public String getAppBillNo() {
        return appBillNo;
    }

    public void setAppBillNo(String appBillNo) {
        this.appBillNo = appBillNo;
    }

    public String getAppBillStatus() {
        return appBillStatus;
    }

    public void setAppBillStatus(String appBillStatus) {
        this.appBillStatus = appBillStatus;
    }

    public Long getPkID() {
        return pkID;
    }

    public void setPkID(Long pkID) {
        this.pkID = pkID;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
