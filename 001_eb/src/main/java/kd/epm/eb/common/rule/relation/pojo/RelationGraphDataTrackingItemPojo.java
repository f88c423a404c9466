/*
 * One step of data tracking in a relation graph. It names the current node and cell, the later
 * node and that node's left cell ids. It carries the members involved as a
 * dimension-to-member-number map, as a dimension-to-member-number-set map, and as member and cell
 * objects. It can also hold graph models keyed by string, an HTML info string, a name, a type
 * string and two flags. The class only stores values: collections are kept by reference, and only
 * the two booleans have a default, false.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;

public class RelationGraphDataTrackingItemPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String infoHtmlString;
    /**
     * A plain string. Nothing here ties it to the CELL and NODE constants of
     * RelationGraphDataTrackingTypeEnum.
     */
    private String typeString;
    private boolean leftBoolean;
    /**
     * False until set.
     */
    private boolean withoutNextNodeBoolean;
    /**
     * Being a set, it keeps each left cell id of the later node once, so duplicate ids collapse to
     * one.
     */
    private Set<String> laterNodeLeftCellIdStringSet;
    /**
     * This map holds one member number per dimension, while dimensionAndMemberNumberSetMap allows
     * several, for example {"Entity":"E1"} here against {"Entity":["E1","E2"]} there. The two maps
     * are set separately and are not kept in step.
     */
    private Map<String, String> dimensionAndMemberNumberMap;
    private String currentCellIdString;
    private List<MemberPojo> memberPojoList;
    /**
     * currentNodeIdString and laterNodeIdString are free strings. Nothing checks that they differ
     * or that they name existing nodes.
     */
    private String currentNodeIdString;
    private String laterNodeIdString;
    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;
    private String nameString;
    private List<CellPojo> cellPojoList;
    /**
     * One graph model per key. Putting a second model under the same key replaces the first, as
     * the Map contract requires.
     */
    private Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap;

    public String getInfoHtmlString() {
        return infoHtmlString;
    }

    public void setInfoHtmlString(String infoHtmlString) {
        this.infoHtmlString = infoHtmlString;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public boolean getLeftBoolean() {
        return leftBoolean;
    }

    public void setLeftBoolean(boolean leftBoolean) {
        this.leftBoolean = leftBoolean;
    }

    public boolean getWithoutNextNodeBoolean() {
        return withoutNextNodeBoolean;
    }

    public void setWithoutNextNodeBoolean(boolean withoutNextNodeBoolean) {
        this.withoutNextNodeBoolean = withoutNextNodeBoolean;
    }

    public Set<String> getLaterNodeLeftCellIdStringSet() {
        return laterNodeLeftCellIdStringSet;
    }

    public void setLaterNodeLeftCellIdStringSet(Set<String> laterNodeLeftCellIdStringSet) {
        this.laterNodeLeftCellIdStringSet = laterNodeLeftCellIdStringSet;
    }

    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public String getCurrentCellIdString() {
        return currentCellIdString;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public String getCurrentNodeIdString() {
        return currentNodeIdString;
    }

    public String getLaterNodeIdString() {
        return laterNodeIdString;
    }

    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
        return dimensionAndMemberNumberSetMap;
    }

    public String getNameString() {
        return nameString;
    }

    public List<CellPojo> getCellPojoList() {
        return cellPojoList;
    }

    public Map<String, RelationGraphModelPojo> getItemRelationGraphModelPojoMap() {
        return itemRelationGraphModelPojoMap;
    }


    public void setCurrentNodeIdString(String currentNodeIdString) {
        this.currentNodeIdString = currentNodeIdString;
    }

    public void setCurrentCellIdString(String currentCellIdString) {
        this.currentCellIdString = currentCellIdString;
    }

    public void setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public void setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
        this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
    }

    public void setLaterNodeIdString(String laterNodeIdString) {
        this.laterNodeIdString = laterNodeIdString;
    }

    public void setItemRelationGraphModelPojoMap(Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap) {
        this.itemRelationGraphModelPojoMap = itemRelationGraphModelPojoMap;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }

    public void setCellPojoList(List<CellPojo> cellPojoList) {
        this.cellPojoList = cellPojoList;
    }
}
