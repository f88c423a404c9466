/*
 * Collects entity and template ids for a report preparation list. Each set is created lazily, so
 * callers can add to it without a null check.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ReportPreparationListLocal implements Serializable {

    private Set<Long> entityIdSet; //组织id
    private Set<Long> templateIdSet;//报表模板Id

    /**
     * Returns a new instance on every call, not a shared one.
     */
    public static ReportPreparationListLocal getInstance(){
        return new ReportPreparationListLocal();
    }
    public Set<Long> getEntityIdSet() {
        // Setting a set to null resets it: the next getter call builds a fresh, empty HashSet.
        if(entityIdSet == null)
            entityIdSet = new HashSet<>(16);
        return entityIdSet;
    }

    public void setEntityIdSet(Set<Long> entityIdSet) {
        this.entityIdSet = entityIdSet;
    }

    public Set<Long> getTemplateIdSet() {
        if(templateIdSet == null)
            templateIdSet = new HashSet<>(16);
        return templateIdSet;
    }

    public void setTemplateIdSet(Set<Long> templateIdSet) {
        this.templateIdSet = templateIdSet;
    }
}
