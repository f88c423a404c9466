/*
 * Holds a central approval bill in memory: its number, id, model, year, version, data type and
 * creator, the node it is at, the plans waiting and in process, and one ApproveBillEntry per
 * report bill it covers. Every field starts null and has a plain getter and setter.
 */
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class ApproveBill implements Serializable {

    private static final long serialVersionUID = 1L;

    private String curNode;
    /**
     * Plan keys still waiting, kept as strings. Because this is a Set, each key is counted once.
     */
    private Set<String> centralWaitPlan;
    private Long year;
    private Long model;
    private Long id;
    private Long version;
    private Long datatype;
    private Long creator;
    /**
     * Maps a Long id to a set of plan strings. The map and its sets are shared by reference with
     * whoever set them.
     */
    private Map<Long, Set<String>> centralProcessPlan;
    private String billNo;
    /**
     * Entries keep list order and stay null until setApproveBillEntries is called.
     */
    private List<ApproveBillEntry> approveBillEntries;

    public void setCurNode(String curNode) {
        this.curNode = curNode;
    }

    public void setCentralWaitPlan(Set<String> centralWaitPlan) {
        this.centralWaitPlan = centralWaitPlan;
    }

    public Long getYear() {
        return year;
    }

    public Long getModel() {
        return model;
    }

    public Long getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public Long getDatatype() {
        return datatype;
    }

    public Long getCreator() {
        return creator;
    }

    public Map<Long, Set<String>> getCentralProcessPlan() {
        return centralProcessPlan;
    }

    public String getBillNo() {
        return billNo;
    }

    public List<ApproveBillEntry> getApproveBillEntries() {
        return approveBillEntries;
    }

    public void setCentralProcessPlan(Map<Long, Set<String>> centralProcessPlan) {
        this.centralProcessPlan = centralProcessPlan;
    }

    public Set<String> getCentralWaitPlan() {
        return centralWaitPlan;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setDatatype(Long datatype) {
        this.datatype = datatype;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setApproveBillEntries(List<ApproveBillEntry> approveBillEntries) {
        this.approveBillEntries = approveBillEntries;
    }

    public String getCurNode() {
        return curNode;
    }
}
