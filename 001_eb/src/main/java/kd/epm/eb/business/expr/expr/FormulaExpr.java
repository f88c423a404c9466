/*
 * Expression node with no members of its own; every behaviour comes from AbstractExpr.
 */
package kd.epm.eb.business.expr.expr;

public class FormulaExpr extends AbstractExpr {
}
