/*
 * Collects inputs for auditing rules: the model state, the rule functions in use, and a map from a
 * long key to lists of formula conditions.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

public class RuleAuditPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelPojo modelPojo;
    private List<IRuleFunction> functionList;
    /**
     * The map is created eagerly with initial capacity 16 and returned by reference. Callers fill
     * it by putting entries into the map the getter returns.
     */
    private Map<Long, List<FormulaCondition>> allFormulaConditionMap = new HashMap<>(16);

    public ModelPojo getModelPojo() {
        return modelPojo;
    }

    public void setModelPojo(ModelPojo modelPojo) {
        this.modelPojo = modelPojo;
    }

    public List<IRuleFunction> getFunctionList() {
        return functionList;
    }

    public void setFunctionList(List<IRuleFunction> functionList) {
        this.functionList = functionList;
    }

    public Map<Long, List<FormulaCondition>> getAllFormulaConditionMap() {
        return allFormulaConditionMap;
    }
}
