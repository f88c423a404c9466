package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

public class RuleAuditPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelPojo modelPojo;
    private List<IRuleFunction> functionList;
    private Object allFormulaConditionMap; // TYPE? UNKNOWN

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

    public Object getAllFormulaConditionMap() {
        return allFormulaConditionMap;
    }
}
