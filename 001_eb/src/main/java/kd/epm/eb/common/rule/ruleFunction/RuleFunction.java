package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.Map;

public class RuleFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bizRuleId;
    private String functionShowStr;
    private Map<String, Object> allValues;
    private Object functionKey; // TYPE? UNKNOWN

    public void setBizRuleId(Long bizRuleId) {
        this.bizRuleId = bizRuleId;
    }

    public String getFunctionShowStr() {
        return functionShowStr;
    }

    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    public Map<String, Object> getAllValues() {
        return allValues;
    }

    public Object getFunctionKey() {
        return functionKey;
    }

    // TODO-MEMBERS: method analyzeRealMember(IModelCacheHelper,Map<String,Long>,String,Set<String>) | method setAllVals(Map<String,Object>)
}
