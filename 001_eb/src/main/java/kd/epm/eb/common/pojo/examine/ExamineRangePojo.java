/*
 * Serializable holder with a getter and setter per field; values start as null and are stored as
 * given.
 */
package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * A check range of an examine (勾稽检查范围): a dimension and its member conditions.
 */
public class ExamineRangePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is held as a String, not a number, so comparisons of it are textual.
     */
    private String idString;
    private String numberString;
    private String nameString;
    /**
     * Stored by reference: later changes to the passed list show through this object, and the
     * getter hands back that same list.
     */
    private List<MemberCondition> examineRangeMemberConditionList;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public List<MemberCondition> getExamineRangeMemberConditionList() {
        return examineRangeMemberConditionList;
    }

    public void setExamineRangeMemberConditionList(List<MemberCondition> examineRangeMemberConditionList) {
        this.examineRangeMemberConditionList = examineRangeMemberConditionList;
    }
}
