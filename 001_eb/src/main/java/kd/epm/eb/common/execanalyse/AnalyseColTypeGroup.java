/*
 * Sorts execution-analysis columns by kind. Each add method appends a column key to its category
 * list, while addFormulaInfo and addColMember record formula ids and column members in maps. Every
 * collection is final and created empty, and the getters return the live objects, so callers can
 * also change them directly.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 执行分析的列按类型分组：取数列、公式列（及其公式 id）、预置公式列、余额列、其他列，以及列到列维成员的对应。
 */
public class AnalyseColTypeGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Column key to member key; adding the same column key again overwrites the earlier member.
     */
    private final Map<String, String> colMemberMap = new HashMap<>(16);
    /**
     * The lists keep insertion order and accept duplicates, and nothing stops one column key from
     * being added to several categories.
     */
    private final List<String> dataCols = new ArrayList<>(16);
    private final List<String> formulaCols = new ArrayList<>(16);
    private final Map<String, Long> formulaMap = new HashMap<>(16);
    private final List<String> preFormulaCols = new ArrayList<>(16);
    private final List<String> balanceCols = new ArrayList<>(16);
    private final List<String> otherCols = new ArrayList<>(16);

    public Map<String, String> getColMemberMap() {
        return colMemberMap;
    }

    public List<String> getDataCols() {
        return dataCols;
    }

    public List<String> getFormulaCols() {
        return formulaCols;
    }

    public Map<String, Long> getFormulaMap() {
        return formulaMap;
    }

    public List<String> getPreFormulaCols() {
        return preFormulaCols;
    }

    public List<String> getBalanceCols() {
        return balanceCols;
    }

    public List<String> getOtherCols() {
        return otherCols;
    }

    public void addDataCol(String colKey) {
        dataCols.add(colKey);
    }

    public void addFormulaCol(String colKey) {
        formulaCols.add(colKey);
    }

    /**
     * 公式列对应的方案公式 id。
     */
    public void addFormulaInfo(String colKey, long formulaId) {
        // Boxes the id into a Long; a second call for the same column replaces the first id.
        formulaMap.put(colKey, formulaId);
    }

    public void addPreFormulaCol(String colKey) {
        preFormulaCols.add(colKey);
    }

    public void addBalanceCol(String colKey) {
        balanceCols.add(colKey);
    }

    public void addOtherCol(String colKey) {
        otherCols.add(colKey);
    }

    public void addColMember(String colKey, String memberKey) {
        colMemberMap.put(colKey, memberKey);
    }
}
