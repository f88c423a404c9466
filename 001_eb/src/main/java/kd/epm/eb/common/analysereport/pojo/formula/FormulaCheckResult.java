/*
 * Output of formula checking: the parsed root node and the ids of the groups the formula refers
 * to, both replaceable through setters.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度组公式的解析结果：语法树和公式引用的维度组 id。
 */
public class FormulaCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private FormulaNode formulaNode;
    /**
     * A List rather than a Set, so an id that the formula uses twice can appear twice.
     */
    private List<Long> relateDimGroups = new ArrayList<>(16);

    public FormulaNode getFormulaNode() {
        return formulaNode;
    }

    public void setFormulaNode(FormulaNode formulaNode) {
        this.formulaNode = formulaNode;
    }

    public List<Long> getRelateDimGroups() {
        return relateDimGroups;
    }

    public void setRelateDimGroups(List<Long> relateDimGroups) {
        this.relateDimGroups = relateDimGroups;
    }
}
