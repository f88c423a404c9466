// Stand-in for the host platform: told to plugins before a workflow submit: the next nodes, and whether to confirm.
package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.EventObject;
import java.util.List;

public class BeforeSubmitCustomEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<NextUserTaskNode> nextUserTaskNodes;
    private boolean showConfirmTips = true;

    public BeforeSubmitCustomEventArgs(Object source, List<NextUserTaskNode> nextUserTaskNodes) {
        super(source);
        this.nextUserTaskNodes = nextUserTaskNodes;
    }

    public List<NextUserTaskNode> getNextUserTaskNodes() {
        return nextUserTaskNodes;
    }

    public boolean isShowConfirmTips() {
        return showConfirmTips;
    }

    public void setShowConfirmTips(boolean showConfirmTips) {
        this.showConfirmTips = showConfirmTips;
    }
}
