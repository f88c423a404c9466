/*
 * One row of a node's data area: an ordered list of cells and a style for the row. It sits between
 * the area, which holds the rows, and the cells, each of which has its own style. Both values are
 * stored by reference with no checks.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;

public class RelationGraphNodeDataRowPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList;
    private StylePojo stylePojo;

    public List<RelationGraphNodeDataCellPojo> getRelationGraphNodeDataCellPojoList() {
        return relationGraphNodeDataCellPojoList;
    }

    public void setRelationGraphNodeDataCellPojoList(List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList) {
        this.relationGraphNodeDataCellPojoList = relationGraphNodeDataCellPojoList;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }
}
