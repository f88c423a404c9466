/*
 * Supplies the cell value for an evaluator's current member combination.
 */
package kd.epm.eb.business.expr;

public interface IDataReader {

    Object getByEvaluator(Evaluator evaluator);

}
