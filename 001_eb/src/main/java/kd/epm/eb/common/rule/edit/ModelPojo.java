/*
 * Holds the state of a rule-management model: its rule rows, the fuzzy-matching state, a version
 * and focus id, two node uuids and a selection. The rows are RuleManageRowPojo entries, and
 * RuleAuditPojo carries one ModelPojo.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class ModelPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The row list is stored and returned as the same reference. Adding or removing rows through
     * the getter changes this model directly.
     */
    private List<RuleManageRowPojo> ruleManageRowPojoList;
    private FuzzyMatchingPojo fuzzyMatchingPojo;
    private String versionString;
    private String focusIdString;
    private String lastComputeNodeUuidString;
    private String nextNodeUuidString;
    /**
     * The getter hands back the SelectionPojo itself rather than a copy, so changes made to it by
     * a caller show up in this model.
     */
    private SelectionPojo selectionPojo;

    public List<RuleManageRowPojo> getRuleManageRowPojoList() {
        return ruleManageRowPojoList;
    }

    public void setRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        this.ruleManageRowPojoList = ruleManageRowPojoList;
    }

    public void setFuzzyMatchingPojo(FuzzyMatchingPojo fuzzyMatchingPojo) {
        this.fuzzyMatchingPojo = fuzzyMatchingPojo;
    }

    public String getVersionString() {
        return versionString;
    }

    public String getFocusIdString() {
        return focusIdString;
    }

    public String getLastComputeNodeUuidString() {
        return lastComputeNodeUuidString;
    }

    public String getNextNodeUuidString() {
        return nextNodeUuidString;
    }

    public SelectionPojo getSelectionPojo() {
        return selectionPojo;
    }

    public void setVersionString(String versionString) {
        this.versionString = versionString;
    }

    public void setFocusIdString(String focusIdString) {
        this.focusIdString = focusIdString;
    }
}
