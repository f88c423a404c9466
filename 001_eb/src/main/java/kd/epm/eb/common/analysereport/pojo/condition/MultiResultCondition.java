/*
 * A numbered holder of ordered result conditions. The list is final and starts empty, so callers
 * add entries through getConditions instead of replacing the list.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 多结果条件：依次判断的多组条件，第一组成立的决定输出。
 */
public class MultiResultCondition implements IConditionData, Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private final List<ResultJdCondition> conditions = new ArrayList<>(16);

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<ResultJdCondition> getConditions() {
        return conditions;
    }
}
