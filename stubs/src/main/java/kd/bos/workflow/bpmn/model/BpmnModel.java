// Stand-in for the host platform: a workflow model.
package kd.bos.workflow.bpmn.model;

public class BpmnModel {
    private final Process mainProcess;

    public BpmnModel(Process mainProcess) {
        this.mainProcess = mainProcess;
    }

    public Process getMainProcess() {
        return mainProcess;
    }
}
