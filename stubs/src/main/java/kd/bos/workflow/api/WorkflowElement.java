// Stand-in for the host platform: an element (node or flow) of a workflow model.
package kd.bos.workflow.api;

public interface WorkflowElement<T> {
    String getId();

    String getNumber();

    String getName();

    /** A property of the element by name, e.g. "outgoingFlows" of a node. */
    Object getPropertyValue(String name);
}
