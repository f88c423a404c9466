/*
 * A wrapper that gives a graph node its data: a single area of rows and cells. It adds no logic.
 * The area is null until set and is returned as stored.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import java.io.Serializable;

public class RelationGraphNodeDataPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo;

    public RelationGraphNodeDataAreaPojo getRelationGraphNodeDataAreaPojo() {
        return relationGraphNodeDataAreaPojo;
    }

    public void setRelationGraphNodeDataAreaPojo(RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo) {
        this.relationGraphNodeDataAreaPojo = relationGraphNodeDataAreaPojo;
    }
}
