// Stand-in for the host platform: where a bill's workflow stands: its current node and who must act ("1": running).
package kd.bos.workflow.api;

import java.io.Serializable;

public class BizProcessStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    private String processStatus;
    private String currentNodeName;
    private String participantName;

    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }
}
