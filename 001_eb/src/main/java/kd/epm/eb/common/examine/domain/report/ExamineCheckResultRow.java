/*
 * One row of an examine check result: a name, left and right values with their difference (all as
 * strings), a row-level result, a member key and the members in which this row differs. Child rows
 * of the same type can be nested, so rows form a tree of any depth. All members are plain
 * accessors with no validation.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;

public class ExamineCheckResultRow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The row result's index rises as the result gets worse: Pass 0, Annotation 1, NoPass 2.
     */
    private ExamineRowCheckResultEnum checkResult;
    private String name;
    private String leftValue;
    /**
     * Rows of this same type, so nesting has no fixed depth; the field is null until setChildRows
     * is called.
     */
    private List<ExamineCheckResultRow> childRows;
    private String rightValue;
    private String difference;
    private String memberKey;
    /**
     * Maps dimension number to this row's own member. When passed to
     * ExamineReportUtils.checkRelate as diffMembers, these entries are checked before the shared
     * members.
     */
    private Map<String, String> diffMembers;
    /**
     * Defaults to false until setIntersection is called.
     */
    private boolean intersection;

    public ExamineRowCheckResultEnum getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(ExamineRowCheckResultEnum checkResult) {
        this.checkResult = checkResult;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    public List<ExamineCheckResultRow> getChildRows() {
        return childRows;
    }

    public void setChildRows(List<ExamineCheckResultRow> childRows) {
        this.childRows = childRows;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getDifference() {
        return difference;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Map<String, String> getDiffMembers() {
        return diffMembers;
    }


    public boolean isIntersection() {
        return intersection;
    }

    public void setIntersection(boolean intersection) {
        this.intersection = intersection;
    }

    public void setDiffMembers(Map<String, String> diffMembers) {
        this.diffMembers = diffMembers;
    }
}
