// Stand-in for the host platform: a workflow process: its variables and lines.
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class Process {
    private String id;
    private final List<Variable> variables = new ArrayList<>();
    private final List<SequenceFlow> sequenceFlows = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public List<SequenceFlow> getSequenceFlows() {
        return sequenceFlows;
    }
}
