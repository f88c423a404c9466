/*
 * Pairs a total row count with a set of entity ids, both read and written only through plain
 * accessors.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.io.Serializable;
import java.util.Set;

public class ReportPreparationListLocalSmall implements Serializable {
    private int totalRowCount = 0;// 总行数
    /**
     * Unlike the count, which starts at 0, this set stays null until a setter supplies one.
     */
    private Set<Long> currentLeftEntityIds;

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public Set<Long> getCurrentLeftEntityIds() {
        return currentLeftEntityIds;
    }

    public void setCurrentLeftEntityIds(Set<Long> currentLeftEntityIds) {
        this.currentLeftEntityIds = currentLeftEntityIds;
    }
}
