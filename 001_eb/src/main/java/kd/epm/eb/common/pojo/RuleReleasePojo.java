/*
 * Wraps one release request: the model and business model ids and the list of rows for the rules
 * to release.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * The rules to release, with their model and business model.
 */
public class RuleReleasePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private Long businessModelIdLong;
    /**
     * Stored by reference and not copied, so rows added to the returned list join the release; an
     * empty or null list is accepted here.
     */
    private List<RuleReleaseRowPojo> ruleReleaseRowPojoList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public List<RuleReleaseRowPojo> getRuleReleaseRowPojoList() {
        return ruleReleaseRowPojoList;
    }

    public void setRuleReleaseRowPojoList(List<RuleReleaseRowPojo> ruleReleaseRowPojoList) {
        this.ruleReleaseRowPojoList = ruleReleaseRowPojoList;
    }
}
