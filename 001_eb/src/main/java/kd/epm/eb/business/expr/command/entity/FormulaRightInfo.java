/*
 * Groups the dimension and member pairs named by one v('...') reference in a formula;
 * ScriptAccParse builds one instance per reference and checks whether any of its members is
 * non-leaf.
 */
package kd.epm.eb.business.expr.command.entity;

import java.util.List;

/**
 * @Description 公式里面含有 V 的所有成员
 */
public class FormulaRightInfo {

    /**
     * 单个v所组成的成员
     */
    private List<FormulaMemberInfo> infos;

    public FormulaRightInfo() {
    }

    public FormulaRightInfo(List<FormulaMemberInfo> infos) {
        this.infos = infos;
    }

    public List<FormulaMemberInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<FormulaMemberInfo> infos) {
        this.infos = infos;
    }
}
