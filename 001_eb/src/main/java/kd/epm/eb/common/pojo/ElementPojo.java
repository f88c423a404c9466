/*
 * Models one node of an HTML tree built on the server. Each element links only upward to its
 * parent; there is no child list, so walking down from a root needs the caller's own collection of
 * elements. Tag, text, classes, style and attributes are held as given and not checked here.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * An HTML element built on the server: its tag, classes, style, attributes and text; children point at their parent (see ElementUtils.getString).
 */
public class ElementPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tagNameString;
    private String uniqueKeyString;
    private String valueString;
    private List<String> classStringList;
    private StylePojo stylePojo;
    /**
     * Attribute name to value; a map keeps one value per name, so putting a name twice keeps the
     * last value.
     */
    private Map<String, String> attributeMap;
    /**
     * A reference to another element, so a chain of parents forms the tree; serializing an element
     * also serializes its whole parent chain, since Java serialization follows every reachable
     * reference.
     */
    private ElementPojo parentElementPojo;

    public String getTagNameString() {
        return tagNameString;
    }

    public void setTagNameString(String tagNameString) {
        this.tagNameString = tagNameString;
    }

    public String getUniqueKeyString() {
        return uniqueKeyString;
    }

    public void setUniqueKeyString(String uniqueKeyString) {
        this.uniqueKeyString = uniqueKeyString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public List<String> getClassStringList() {
        return classStringList;
    }

    public void setClassStringList(List<String> classStringList) {
        this.classStringList = classStringList;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public Map<String, String> getAttributeMap() {
        return attributeMap;
    }

    public void setAttributeMap(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
    }

    public ElementPojo getParentElementPojo() {
        return parentElementPojo;
    }

    public void setParentElementPojo(ElementPojo parentElementPojo) {
        this.parentElementPojo = parentElementPojo;
    }
}
