// Stand-in for the host platform: a line of a workflow model, from one node to another.
package kd.bos.workflow.bpmn.model;

public class SequenceFlow {
    private String id;
    private String sourceRef;
    private String targetRef;

    public SequenceFlow(String id, String sourceRef, String targetRef) {
        this.id = id;
        this.sourceRef = sourceRef;
        this.targetRef = targetRef;
    }

    public String getId() {
        return id;
    }

    public String getSourceRef() {
        return sourceRef;
    }

    public String getTargetRef() {
        return targetRef;
    }
}
