/*
 * Identifies a mutex by bill number, current node, user id and unique key. Unlike ApproveMutex, it
 * carries no schemes, model, date or address.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

public class MutexLockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billNo;
    private String curNode;
    private Long userId;
    /**
     * uniqueKey is an unchecked string and is null until set.
     */
    private String uniqueKey;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getCurNode() {
        return curNode;
    }

    public void setCurNode(String curNode) {
        this.curNode = curNode;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }
}
