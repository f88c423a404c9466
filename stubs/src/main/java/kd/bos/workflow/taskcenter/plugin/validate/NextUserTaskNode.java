// Stand-in for the host platform: the next approval node of a submit, and the person(s) it goes to.
package kd.bos.workflow.taskcenter.plugin.validate;

public class NextUserTaskNode {
    private String personName;
    private String personValue;

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonValue() {
        return personValue;
    }

    public void setPersonValue(String personValue) {
        this.personValue = personValue;
    }
}
