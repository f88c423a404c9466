package kd.epm.eb.common.formula;

import java.io.Serializable;

/**
 * What a batch of formulas is run with: the formula type (e.g. VBud) and the org and period that
 * stand in for formulas that name no Entity or BudgetPeriod member.
 */
public class FormulaParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    /**
     * Org and period are numbers, not ids. Nothing here checks or fills them, so unset ones stay
     * null.
     */
    private String orgNum;
    private String periodNum;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }
}
