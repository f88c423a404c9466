/*
 * One link of a relation graph, stored as a from string and a to string. The field named toString
 * is only a field read through getToString, and Object.toString is not overridden.
 */
package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;

public class RelationGraphLinkPojo implements Serializable {
    private String fromString;
    private String toString;

    private static final long serialVersionUID = 1L;

    public void setFromString(String fromString) {
        this.fromString = fromString;
    }

    public void setToString(String toString) {
        this.toString = toString;
    }

    public String getFromString() {
        return fromString;
    }

    public String getToString() {
        return toString;
    }
}
