package kd.epm.eb.olap.impl.execute;

public class RuleEnlargeEvaluator {
}
