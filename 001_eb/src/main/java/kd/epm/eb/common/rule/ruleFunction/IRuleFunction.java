package kd.epm.eb.common.rule.ruleFunction;

public interface IRuleFunction {
}
