/*
 * One item of a show box's context menu, with a type string, a value string and a selected flag.
 * There are only setters, and selectedBoolean is false until set.
 */
package kd.epm.eb.common.rule.relation.graph.component;

import java.io.Serializable;

public class ContextmenuItemComponent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String typeString;
    private String valueString;
    private boolean selectedBoolean;

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public void setSelectedBoolean(boolean selectedBoolean) {
        this.selectedBoolean = selectedBoolean;
    }
}
