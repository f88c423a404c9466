/*
 * Holds the data of one relation graph as two lists: the nodes, and the links, each link giving a
 * from string and a to string. Both lists are stored and returned as given, with no copy and no
 * null check, so callers share them.
 */
package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;
import java.util.List;

public class RelationGraphDataPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set. RelationGraphModelPojo keeps two objects of this type, one for the data
     * shown and one for the full data.
     */
    private List<RelationGraphNodePojo> relationGraphNodePojoList;
    private List<RelationGraphLinkPojo> relationGraphLinkPojoList;

    public List<RelationGraphNodePojo> getRelationGraphNodePojoList() {
        return relationGraphNodePojoList;
    }

    public void setRelationGraphNodePojoList(List<RelationGraphNodePojo> relationGraphNodePojoList) {
        this.relationGraphNodePojoList = relationGraphNodePojoList;
    }

    public void setRelationGraphLinkPojoList(List<RelationGraphLinkPojo> relationGraphLinkPojoList) {
        this.relationGraphLinkPojoList = relationGraphLinkPojoList;
    }

    public List<RelationGraphLinkPojo> getRelationGraphLinkPojoList() {
        return relationGraphLinkPojoList;
    }
}
