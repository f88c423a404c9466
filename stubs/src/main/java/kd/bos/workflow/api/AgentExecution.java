// Stand-in for the host platform: a running workflow, as a workflow plugin sees it.
package kd.bos.workflow.api;

public interface AgentExecution {
    String getBusinessKey();

    Long getProcessInstanceId();

    WorkflowElement<?> getCurrentFlowElement();

    Object getVariable(String name);
}
