/*
 * Gathers what is shown for one central approval bill: its entities, templates and accounts, the
 * report bills under it, its own and central bill numbers, current plans and schemes, and a
 * display status. The two mutex sets have getters only, so callers add to them in place.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class CentralAppShowInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> entitySet;
    private Set<Long> templates;
    private Set<Long> accountSet;
    private Set<String> reportBillNos;
    /**
     * centralBillNo and billNo are stored separately, and nothing here checks how they relate.
     */
    private String centralBillNo;
    private String billNo;
    private Set<String> curPlans;
    private Set<Long> curCentralScheme;
    private String billShowStatus;
    /**
     * Unlike the other sets, these two start non-null, so they can be added to directly. A
     * capacity of 16 is HashSet's default.
     */
    private Set<Long> mutexAccount = new HashSet<>(16);
    private Set<Long> mutexEntity = new HashSet<>(16);

    public Set<Long> getEntitySet() {
        return entitySet;
    }

    public void setEntitySet(Set<Long> entitySet) {
        this.entitySet = entitySet;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public void setAccountSet(Set<Long> accountSet) {
        this.accountSet = accountSet;
    }

    public void setReportBillNos(Set<String> reportBillNos) {
        this.reportBillNos = reportBillNos;
    }

    public String getCentralBillNo() {
        return centralBillNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public Set<String> getCurPlans() {
        return curPlans;
    }

    public Set<Long> getCurCentralScheme() {
        return curCentralScheme;
    }

    public String getBillShowStatus() {
        return billShowStatus;
    }

    public void setBillShowStatus(String billShowStatus) {
        this.billShowStatus = billShowStatus;
    }

    public Set<Long> getMutexAccount() {
        return mutexAccount;
    }

    public Set<Long> getMutexEntity() {
        return mutexEntity;
    }

    public void setCurPlans(Set<String> curPlans) {
        this.curPlans = curPlans;
    }

    public void setCurCentralScheme(Set<Long> curCentralScheme) {
        this.curCentralScheme = curCentralScheme;
    }

    public void setCentralBillNo(String centralBillNo) {
        this.centralBillNo = centralBillNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Set<Long> getAccountSet() {
        return accountSet;
    }

    public Set<String> getReportBillNos() {
        return reportBillNos;
    }
}
