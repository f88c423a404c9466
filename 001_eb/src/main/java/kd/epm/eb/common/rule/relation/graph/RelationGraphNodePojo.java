/*
 * One node of a relation graph: an id string, display text, a colour string and an optional nested
 * data object. The data object wraps an area of rows and cells. All four values are stored as
 * given with no checks, and nothing here makes ids unique within a graph's node list.
 */
package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;

public class RelationGraphNodePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String textString;
    /**
     * Null unless set. When present, it holds one area, which holds rows, which hold cells.
     */
    private RelationGraphNodeDataPojo relationGraphNodeDataPojo;
    private String idString;
    private String colorString;

    public void setTextString(String textString) {
        this.textString = textString;
    }

    public RelationGraphNodeDataPojo getRelationGraphNodeDataPojo() {
        return relationGraphNodeDataPojo;
    }

    public void setRelationGraphNodeDataPojo(RelationGraphNodeDataPojo relationGraphNodeDataPojo) {
        this.relationGraphNodeDataPojo = relationGraphNodeDataPojo;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
    }

    public String getTextString() {
        return textString;
    }

    public String getColorString() {
        return colorString;
    }
}
