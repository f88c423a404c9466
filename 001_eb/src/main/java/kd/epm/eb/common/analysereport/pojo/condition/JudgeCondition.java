/*
 * The list starts empty and addCondition appends to it, so rows keep their insertion order; the
 * setter replaces the whole list with the caller's list.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 判断条件：按顺序排列的条件行（带括号与连接符）。
 */
public class JudgeCondition implements IConditionData, Serializable {

    private static final long serialVersionUID = 1L;

    private List<Condition> conditionList = new ArrayList<>(16);

    public List<Condition> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<Condition> conditionList) {
        this.conditionList = conditionList;
    }

    /**
     * Appends to whichever list is current, including one handed in through setConditionList.
     */
    public void addCondition(Condition condition) {
        conditionList.add(condition);
    }
}
