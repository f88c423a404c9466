/*
 * Evaluates a list of condition executors in order and returns the first one that succeeds,
 * decorated with display text from the matching row of a MultiResultCondition. The executor list
 * and condition.getConditions() are paired by index, so both must keep the same order. Selection
 * forwards to every child executor.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.util.List;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;
import kd.epm.eb.common.analysereport.pojo.condition.MultiResultCondition;
import kd.epm.eb.common.analysereport.pojo.condition.ResultJdCondition;
import kd.epm.eb.common.utils.StringUtils;

public class MultiResConditionExecutor implements IConditionExecutor{

    private List<IConditionExecutor> executorList;

    @Override
    public void select(DatasetSelContext selContext) {
        executorList.forEach(iConditionExecutor->iConditionExecutor.select(selContext));
    }

    public List<IConditionExecutor> getExecutorList() {
        return executorList;
    }

    public void setExecutorList(List<IConditionExecutor> executorList) {
        this.executorList = executorList;
    }

    public MultiResultCondition getCondition() {
        return condition;
    }

    public void setCondition(MultiResultCondition condition) {
        this.condition = condition;
    }

    private MultiResultCondition condition;

    @Override
    public ConditionResult getResult(ConditionContext context) {
        for (int index = 0; index < executorList.size(); index++) {
            IConditionExecutor executor = executorList.get(index);
            ConditionResult result = executor.getResult(context);
            // The text is the word, then the raw result if numberDisplay is set, then the graph
            // symbol. For example, word "Up", result 5 and graph "1" give "Up5↑". The text
            // replaces the payload on the child's own result object.
            if(result.isSucceed()){
                ResultJdCondition rowCondition = condition.getConditions().get(index);
                StringBuilder sb = new StringBuilder();
                String word = rowCondition.getWord();
                if(StringUtils.isNotEmpty(word)){
                    sb.append(word);
                }
                if(rowCondition.getNumberDisplay()){
                    sb.append(result.getResult());
                }
                String graph = rowCondition.getGraph();
                if(StringUtils.isNotEmpty(graph)){
                    sb.append(getGraph(graph));
                }
                result.setResult(sb.toString());
                return result;
            }
        }
        // When no executor succeeds, the result is a failed result with a null payload.
        return getFalseResult();
    }

    private String getGraph(String graph) {
        String res;
        // Codes "1" to "5" map to fixed symbols, and any other string is appended as is.
        switch (graph){
            case "1":res="↑";break;
            case "2":res="↓";break;
            case "3":res="□";break;
            case "4":res="○";break;
            case "5":res="△";break;
            default:res=graph;
        }
        return res;
    }

}
