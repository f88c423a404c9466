// Stand-in for the host platform: a formula in the arithmetic expression language (+ - * / and v('Dim.Member,...')).
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem {
    private static final long serialVersionUID = 1L;
}
