/*
 * One cell of a node's data table: a value string, an id, a list of type strings, a style, a list
 * of method objects and a flag about not updating the background colour. The type list and the
 * background flag can only be set here. The value, id, style and method list can also be read
 * back. Every value is stored by reference with no checks.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import kd.epm.eb.common.pojo.MethodPojo;
import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;

public class RelationGraphNodeDataCellPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String valueString;
    /**
     * A cell may carry several type strings. The list is stored as given, and nothing here
     * restricts its values.
     */
    private List<String> typeStringList;
    /**
     * This flag is boxed, so unlike a primitive flag it stays null, not false, until it is set.
     */
    private Boolean notUpdateBackgroundColorBoolean;
    private String idString;
    private StylePojo stylePojo;
    /**
     * Null until set. The list is shared with the caller that set it.
     */
    private List<MethodPojo> methodPojoList;

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public void setTypeStringList(List<String> typeStringList) {
        this.typeStringList = typeStringList;
    }

    public void setNotUpdateBackgroundColorBoolean(Boolean notUpdateBackgroundColorBoolean) {
        this.notUpdateBackgroundColorBoolean = notUpdateBackgroundColorBoolean;
    }

    public String getIdString() {
        return idString;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getValueString() {
        return valueString;
    }

    public List<MethodPojo> getMethodPojoList() {
        return methodPojoList;
    }

    public void setMethodPojoList(List<MethodPojo> methodPojoList) {
        this.methodPojoList = methodPojoList;
    }
}
