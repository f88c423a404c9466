/*
 * Bundles fuzzy-matching state: whether it is shown, a StylePojo, the candidate
 * FuzzyMatchingMemberPojo entries and a uuid string. ModelPojo holds one, and every value arrives
 * through its setter by reference.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class FuzzyMatchingPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean showBoolean;
    private StylePojo stylePojo;
    private List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList;
    private String uuidString;

    public void setShowBoolean(boolean showBoolean) {
        this.showBoolean = showBoolean;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public void setFuzzyMatchingMemberPojoList(List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList) {
        this.fuzzyMatchingMemberPojoList = fuzzyMatchingMemberPojoList;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }
}
