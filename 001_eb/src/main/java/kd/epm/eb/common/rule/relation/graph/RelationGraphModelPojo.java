/*
 * Carries what is needed to show one relation graph: the graph data to display, a separate full
 * graph data object, the show boxes laid over the graph, two titles, an HTML info string, the
 * focused node id, an action, custom string parameters, and flags for the context menu and
 * click-to-expand. The object only stores these values. It makes no checks and no copies, so lists
 * and maps are shared with callers. Several fields have only a setter here, and
 * relationGraphActionPojo has only a getter, so it stays null unless something outside this class
 * fills it.
 */
package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;
import java.util.Map;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxParent;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;

public class RelationGraphModelPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both boolean fields are primitives, so they are false until set, and neither has a getter in
     * this class.
     */
    private boolean disableContextmenuBoolean;
    private RelationGraphDataPojo relationGraphDataPojo;
    private RelationGraphShowBoxParent relationGraphShowBoxParent;
    private String titleString;
    private String infoHtmlString;
    private boolean clickToExpandBoolean;
    private RelationGraphActionPojo relationGraphActionPojo;
    /**
     * This object is kept apart from relationGraphDataPojo, so a model can carry two different
     * graph data objects, and nothing here keeps them in step.
     */
    private RelationGraphDataPojo fullRelationGraphDataPojo;
    /**
     * This is a free string. Nothing checks that it matches the idString of any node in either
     * graph data object.
     */
    private String focusNodeIdString;
    /**
     * Free-form string pairs. The map is null until set and is stored by reference.
     */
    private Map<String, String> customParamMap;
    /**
     * This field is separate from titleString, and only this one can be read back here.
     */
    private String graphTitleString;

    public void setDisableContextmenuBoolean(boolean disableContextmenuBoolean) {
        this.disableContextmenuBoolean = disableContextmenuBoolean;
    }

    public RelationGraphDataPojo getRelationGraphDataPojo() {
        return relationGraphDataPojo;
    }

    public void setRelationGraphDataPojo(RelationGraphDataPojo relationGraphDataPojo) {
        this.relationGraphDataPojo = relationGraphDataPojo;
    }

    public RelationGraphShowBoxParent getRelationGraphShowBoxParent() {
        return relationGraphShowBoxParent;
    }

    public void setRelationGraphShowBoxParent(RelationGraphShowBoxParent relationGraphShowBoxParent) {
        this.relationGraphShowBoxParent = relationGraphShowBoxParent;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public void setInfoHtmlString(String infoHtmlString) {
        this.infoHtmlString = infoHtmlString;
    }

    public void setClickToExpandBoolean(boolean clickToExpandBoolean) {
        this.clickToExpandBoolean = clickToExpandBoolean;
    }

    public RelationGraphActionPojo getRelationGraphActionPojo() {
        return relationGraphActionPojo;
    }

    public RelationGraphDataPojo getFullRelationGraphDataPojo() {
        return fullRelationGraphDataPojo;
    }

    public String getFocusNodeIdString() {
        return focusNodeIdString;
    }

    public Map<String, String> getCustomParamMap() {
        return customParamMap;
    }


    public void setFocusNodeIdString(String focusNodeIdString) {
        this.focusNodeIdString = focusNodeIdString;
    }

    public void setFullRelationGraphDataPojo(RelationGraphDataPojo fullRelationGraphDataPojo) {
        this.fullRelationGraphDataPojo = fullRelationGraphDataPojo;
    }

    public void setCustomParamMap(Map<String, String> customParamMap) {
        this.customParamMap = customParamMap;
    }

    public String getGraphTitleString() {
        return graphTitleString;
    }

    public void setGraphTitleString(String graphTitleString) {
        this.graphTitleString = graphTitleString;
    }
}
