/*
 * Evaluates a formula tree recursively. calculate folds each node's value into a DimGroupResult
 * accumulator using the node's operator, and a bracket node first totals its children in a fresh
 * accumulator. Values come from a map of group results by id, and missing or non-numeric values
 * count as 0.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;

/**
 * 维度组公式的语法树结点：叶子是一个维度组（按 id 取其结果）或一个常数；非叶子是括号内的一串子结点，
 * 每个子结点带着把它并入前面结果的运算符（第一个子结点为加）。
 */
public class FormulaNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimGroupId;
    private BigDecimal value;
    /**
     * Defaults to PLUS, which suits the first child of a bracket because that child is folded into
     * an empty accumulator.
     */
    private LogicOperationEnum operation = LogicOperationEnum.PLUS;
    private final List<FormulaNode> children = new ArrayList<>(4);

    public Long getDimGroupId() {
        return dimGroupId;
    }

    public void setDimGroupId(Long dimGroupId) {
        this.dimGroupId = dimGroupId;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public LogicOperationEnum getOperation() {
        return operation;
    }

    public void setOperation(LogicOperationEnum operation) {
        this.operation = operation;
    }

    public List<FormulaNode> getChildren() {
        return children;
    }

    /**
     * 计算本结点的值，并以 operation 并入 result（result 为空时按 0）。
     *
     * @param dimGroupValues 各维度组 id 的结果
     * @param result 累计结果，计算后写回
     * @param operation 把本结点并入 result 的运算符
     * @param digit 除法保留的小数位数
     */
    public void calculate(Map<Long, DimGroupResult> dimGroupValues, DimGroupResult result, LogicOperationEnum operation, int digit) {
        BigDecimal nodeValue;
        if (!children.isEmpty()) {
            // A fresh accumulator keeps the bracket's running total apart from the caller's, so
            // the tree for (2+3)*4 totals the bracket to 5 and then gives 5*4 = 20.
            DimGroupResult childResult = new DimGroupResult();
            for (FormulaNode child : children) {
                // Children fold strictly left to right with no operator precedence: flat children
                // 2, +3, *4 give (0+2+3)*4 = 20, not 14.
                child.calculate(dimGroupValues, childResult, child.getOperation(), digit);
            }
            nodeValue = childResult.getToCalculateResult();
        } else if (dimGroupId != null) {
            DimGroupResult groupResult = dimGroupValues.get(dimGroupId);
            nodeValue = groupResult == null ? null : groupResult.getToCalculateResult();
        } else {
            nodeValue = value;
        }
        if (nodeValue == null) {
            // A group id missing from the map, or a result that is not numeric, counts as 0, e.g.
            // #7*5 with no entry for 7 gives 0*5 = 0.
            nodeValue = BigDecimal.ZERO;
        }
        // An empty accumulator reads as 0, so the first child is added onto 0; a first child
        // marked MINUS would yield its own negative.
        BigDecimal left = result.getToCalculateResult();
        if (left == null) {
            left = BigDecimal.ZERO;
        }
        LogicOperationEnum op = operation == null ? LogicOperationEnum.PLUS : operation;
        // Always writes a BigDecimal, so later reads of the accumulator take the first branch of
        // getToCalculateResult.
        result.setResult(op.apply(left, nodeValue, digit));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!children.isEmpty()) {
            sb.append('(');
            for (int i = 0; i < children.size(); i++) {
                FormulaNode child = children.get(i);
                if (i > 0) {
                    // The first child's operator is not printed, so children #1 and -#2 print as
                    // (#1-#2) whatever the first child's operator is.
                    sb.append(child.getOperation().getSign());
                }
                sb.append(child);
            }
            sb.append(')');
        } else if (dimGroupId != null) {
            sb.append('#').append(dimGroupId);
        } else {
            sb.append(value);
        }
        return sb.toString();
    }
}
