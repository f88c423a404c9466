/*
 * Serializable holder that gathers everything an edit page needs into one object. Each field is
 * set and read independently through its own accessors, and no checks are applied.
 */
package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import kd.epm.eb.common.examine.domain.ExamineGroup;

/**
 * What the examine edit page shows: its groups, its check ranges by dimension, how they are shown and the remark colour.
 */
public class ExamineModelPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Set of ExamineGroup, so groups that are equal under ExamineGroup's equals and hashCode
     * collapse into one. Iteration order is whatever the caller's Set implementation gives.
     */
    private Set<ExamineGroup> examineGroupExamineRangePojoList;
    /**
     * A list, so it keeps the caller's order and any duplicates.
     */
    private List<ExamineRangePojo> examineDimensionExamineRangePojoList;
    /**
     * Free-form strings with no allowed values enforced here; both start as null.
     */
    private String showType;
    private String remarkColor;

    public Set<ExamineGroup> getExamineGroupExamineRangePojoList() {
        return examineGroupExamineRangePojoList;
    }

    public void setExamineGroupExamineRangePojoList(Set<ExamineGroup> examineGroupExamineRangePojoList) {
        this.examineGroupExamineRangePojoList = examineGroupExamineRangePojoList;
    }

    public List<ExamineRangePojo> getExamineDimensionExamineRangePojoList() {
        return examineDimensionExamineRangePojoList;
    }

    public void setExamineDimensionExamineRangePojoList(List<ExamineRangePojo> examineDimensionExamineRangePojoList) {
        this.examineDimensionExamineRangePojoList = examineDimensionExamineRangePojoList;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getRemarkColor() {
        return remarkColor;
    }

    public void setRemarkColor(String remarkColor) {
        this.remarkColor = remarkColor;
    }
}
