/*
 * Adds display output to the inherited condition list; as a JudgeCondition it also counts as
 * IConditionData.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

/**
 * 带输出的判断条件：条件成立时显示的图形、文字，以及是否显示数值。
 */
public class ResultJdCondition extends JudgeCondition {

    private static final long serialVersionUID = 1L;

    /**
     * Graph and word stay null until they are set.
     */
    private String graph;
    private String word;
    private boolean numberDisplay;

    public String getGraph() {
        return graph;
    }

    public void setGraph(String graph) {
        this.graph = graph;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    /**
     * Primitive, so it is false until it is set.
     */
    public boolean getNumberDisplay() {
        return numberDisplay;
    }

    public void setNumberDisplay(boolean numberDisplay) {
        this.numberDisplay = numberDisplay;
    }
}
