// Stand-in for the host platform: a formula of a computing command: the cell to set (expressLeft) and the
// expression that gives its value.
package kd.bos.olap.dataSources;

import java.io.Serializable;

public abstract class AbstractLambdaExpressionItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String expression;
    private String expressLeft;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }
}
