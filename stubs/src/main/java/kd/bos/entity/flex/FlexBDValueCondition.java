// Stand-in for the host platform: a saved condition of a filter grid: the condition and its text.
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterCondition filterCondition;
    private LocaleString description;

    public FlexBDValueCondition() {
    }

    public FlexBDValueCondition(FilterCondition filterCondition, LocaleString description) {
        this.filterCondition = filterCondition;
        this.description = description;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** The condition as text, e.g. "status = A". */
    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
