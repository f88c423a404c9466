/*
 * A tree of central approval bills. Each node holds a bill number and a list of child nodes of the
 * same type, and the list is null until set.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.List;

public class CentralAppChain implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CentralAppChain> children;

    private String billNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<CentralAppChain> getChildren() {
        return children;
    }

    public void setChildren(List<CentralAppChain> children) {
        this.children = children;
    }
}
