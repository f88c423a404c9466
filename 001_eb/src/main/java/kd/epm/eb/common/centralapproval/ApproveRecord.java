/*
 * Wraps the list of approval record entries so they travel as one serializable object. The list is
 * null until set.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.List;

public class ApproveRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ApproveRecordEntry> approveRecordEntries;

    public List<ApproveRecordEntry> getApproveRecordEntries() {
        return approveRecordEntries;
    }

    public void setApproveRecordEntries(List<ApproveRecordEntry> approveRecordEntries) {
        this.approveRecordEntries = approveRecordEntries;
    }
}
