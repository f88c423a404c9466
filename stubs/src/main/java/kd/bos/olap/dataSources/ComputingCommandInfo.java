// Stand-in for the host platform: a computing command: its formulas run over every cell of the filters' region.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {
    private static final long serialVersionUID = 1L;
    private final List<AbstractLambdaExpressionItem> expressions = new ArrayList<>();
    private String mainMeaName;

    public void addExpression(AbstractLambdaExpressionItem item) {
        expressions.add(item);
    }

    public List<AbstractLambdaExpressionItem> getExpressions() {
        return expressions;
    }

    /** The measure the formulas read and write. */
    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("compute");
        for (AbstractLambdaExpressionItem e : expressions) {
            sb.append(' ').append(e.getExpressLeft()).append(" = ").append(e.getExpression());
        }
        return sb.append(" where ").append(getFilter()).toString();
    }
}
