/*
 * One box shown over a relation graph: a type string, a box style type string, an id, a style, a
 * message and a list of context menu items. Only the message can be read back here, and the other
 * five fields have setters alone. The item list is stored as given, so any later change the caller
 * makes to it shows up in the box.
 */
package kd.epm.eb.common.rule.relation.graph.ext;

import kd.epm.eb.common.pojo.StylePojo;
import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.rule.relation.graph.component.ContextmenuItemComponent;

public class RelationGraphShowBoxPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String typeString;
    private List<ContextmenuItemComponent> contextmenuItemComponentList;
    private String boxStyleTypeString;
    private String idString;
    private StylePojo stylePojo;
    private String messageString;

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public void setContextmenuItemComponentList(List<ContextmenuItemComponent> contextmenuItemComponentList) {
        this.contextmenuItemComponentList = contextmenuItemComponentList;
    }

    public void setBoxStyleTypeString(String boxStyleTypeString) {
        this.boxStyleTypeString = boxStyleTypeString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }
}
