package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;

public class RuleFunctionFactory implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: S method fromJsonString(String) | S method getFunction(String,String,String) | S method getFunction(String,<null>,String)
}
