/*
 * Groups one result item, which is the iterated member list plus a main row and its child rows,
 * each stored exactly as its setter receives it.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.List;

public class ExamineCheckResultItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When passed to ExamineReportUtils.checkRelate as itrMemberList, a dimension's member is read
     * at the index that diffDimNumMap gives for it.
     */
    private List<String> itrMemberList;
    private ExamineCheckResultRow mainRow;
    private List<ExamineCheckResultRow> childRows;

    public List<String> getItrMemberList() {
        return itrMemberList;
    }

    public void setItrMemberList(List<String> itrMemberList) {
        this.itrMemberList = itrMemberList;
    }

    public ExamineCheckResultRow getMainRow() {
        return mainRow;
    }

    public void setMainRow(ExamineCheckResultRow mainRow) {
        this.mainRow = mainRow;
    }

    /**
     * The name is singular, but the list goes into childRows, which getChildRows returns.
     */
    public void setChildRow(List<ExamineCheckResultRow> childRow) {
        this.childRows = childRow;
    }

    public List<ExamineCheckResultRow> getChildRows() {
        return childRows;
    }
}
