/*
 * The top level of a node's table-like data: an ordered list of rows plus a style object. Each row
 * holds cells, so the nesting runs area, rows, cells, and each level has its own style. The row
 * list is stored by reference and is null until set.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;

public class RelationGraphNodeDataAreaPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList;
    private StylePojo stylePojo;

    public List<RelationGraphNodeDataRowPojo> getRelationGraphNodeDataRowPojoList() {
        return relationGraphNodeDataRowPojoList;
    }

    public void setRelationGraphNodeDataRowPojoList(List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList) {
        this.relationGraphNodeDataRowPojoList = relationGraphNodeDataRowPojoList;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }
}
