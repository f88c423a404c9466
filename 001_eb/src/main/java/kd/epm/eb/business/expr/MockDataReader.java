/*
 * Reader that answers every lookup with null, whatever the evaluator holds.
 */
package kd.epm.eb.business.expr;

public class MockDataReader implements IDataReader {


    @Override
    public Object getByEvaluator(Evaluator evaluator) {
        return null;
    }
}
