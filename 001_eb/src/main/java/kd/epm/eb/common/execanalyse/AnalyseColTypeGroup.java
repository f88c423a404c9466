package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AnalyseColTypeGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> colMemberMap;
    private List<String> balanceCols;
    private List<String> preFormulaCols;

    public Map<String, String> getColMemberMap() {
        return colMemberMap;
    }

    public List<String> getBalanceCols() {
        return balanceCols;
    }

    public List<String> getPreFormulaCols() {
        return preFormulaCols;
    }

    // TODO-MEMBERS: method addFormulaCol(String) | method addFormulaInfo(String,long) | method addOtherCol(String) | method addPreFormulaCol(String) | method addBalanceCol(String) | method addDataCol(String) | method addColMember(String,String)
}
