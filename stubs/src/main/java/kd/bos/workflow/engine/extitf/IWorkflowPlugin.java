// Stand-in for the host platform: a plugin that a workflow node calls, e.g. to decide a condition.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    default boolean hasTrueCondition(AgentExecution execution) {
        return false;
    }
}
