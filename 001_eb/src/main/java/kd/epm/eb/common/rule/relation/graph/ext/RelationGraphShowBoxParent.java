/*
 * Groups the show boxes of a relation graph with a flag named enableMourceBoxBoolean. The box list
 * can be read back, but the flag has only a setter, and as a primitive it is false until set.
 */
package kd.epm.eb.common.rule.relation.graph.ext;

import java.io.Serializable;
import java.util.List;

public class RelationGraphShowBoxParent implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList;
    private boolean enableMourceBoxBoolean;

    public void setRelationGraphShowBoxPojoList(List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList) {
        this.relationGraphShowBoxPojoList = relationGraphShowBoxPojoList;
    }

    public void setEnableMourceBoxBoolean(boolean enableMourceBoxBoolean) {
        this.enableMourceBoxBoolean = enableMourceBoxBoolean;
    }

    public List<RelationGraphShowBoxPojo> getRelationGraphShowBoxPojoList() {
        return relationGraphShowBoxPojoList;
    }
}
