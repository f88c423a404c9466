/*
 * The three-argument path builds on the one-argument one: it creates the function by name, sets
 * the key, then fills the parameter map from the stored JSON. fromJsonString instead deserializes
 * the whole object and only patches a missing parameter map.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 建规则函数对象：按函数名新建、由存储的行（函数键、参数 JSON、函数名）还原，或由整个函数的 JSON 还原。
 */
public class RuleFunctionFactory {

    private RuleFunctionFactory() {
    }

    public static RuleFunction getFunction(String functionName) {
        RuleFunction function = new RuleFunction();
        function.setFunctionName(functionName);
        return function;
    }

    @SuppressWarnings("unchecked")
    public static RuleFunction getFunction(String functionKey, String functionInfoStr, String functionName) {
        RuleFunction function = getFunction(functionName);
        function.setFunctionKey(functionKey);
        // LinkedHashMap keeps the insertion order of putAll, which follows the parsed map's
        // iteration order.
        Map<String, Object> allValues = new LinkedHashMap<>(8);
        // A null, empty or blank info string leaves the parameter map empty rather than failing.
        // For example, "  " gives {}. A parse that yields null is also treated as no parameters.
        if (functionInfoStr != null && !functionInfoStr.trim().isEmpty()) {
            Map<String, Object> stored = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
            if (stored != null) {
                allValues.putAll(stored);
            }
        }
        function.setAllVals(allValues);
        return function;
    }

    public static RuleFunction fromJsonString(String jsonString) {
        RuleFunction function = SerializationUtils.fromJsonString(jsonString, RuleFunction.class);
        // A function whose JSON had no parameter map still gets an empty one, so callers can add
        // values without a null check. A null deserialization result is returned as is.
        if (function != null && function.getAllValues() == null) {
            function.setAllVals(new LinkedHashMap<>(8));
        }
        return function;
    }
}
