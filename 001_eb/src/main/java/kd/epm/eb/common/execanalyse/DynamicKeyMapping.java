/*
 * Serializable carrier for an ordered list of column keys and two string-to-string key maps, one
 * for entry fields and one for panel fields. The setters keep the collections they are given
 * without copying them, so later changes the caller makes show through. Each field stays null
 * until it is set.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DynamicKeyMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> colKeyList;
    private Map<String, String> entryKeyMapping;
    private Map<String, String> panelKeyMapping;

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public Map<String, String> getEntryKeyMapping() {
        return entryKeyMapping;
    }

    public Map<String, String> getPanelKeyMapping() {
        return panelKeyMapping;
    }


    public void setEntryKeyMapping(Map<String, String> entryKeyMapping) {
        this.entryKeyMapping = entryKeyMapping;
    }

    public void setPanelKeyMapping(Map<String, String> panelKeyMapping) {
        this.panelKeyMapping = panelKeyMapping;
    }
}
