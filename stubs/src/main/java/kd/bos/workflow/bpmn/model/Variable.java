// Stand-in for the host platform: a variable of a workflow process and its default value.
package kd.bos.workflow.bpmn.model;

public class Variable {
    private String name;
    private Object defaultValue;

    public Variable(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
