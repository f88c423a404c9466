package kd.epm.eb.common.formula;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * VBud(Model.x, Cube.y, Dim.member, ...): a budget value read from a cube, with a member per
 * dimension (keyed by dimension number).
 */
public class BudFormulaConfig extends AcctFormulaConfig {

    private static final long serialVersionUID = 1L;

    /**
     * Final and created empty. There is one pojo per dimension number, so repeating a dimension
     * overwrites the earlier member.
     */
    private final Map<String, BasedataPojo> dimMembers = new HashMap<>(16);

    public Map<String, BasedataPojo> getDimMembers() {
        return dimMembers;
    }
}
