/*
 * Pairs two constants with the lowercase keys budgetperiod and changetype, which getVal returns.
 */
package kd.epm.eb.business.ebupgrades.constants;

public enum DelRefKeyEnum {
    BUDGET_PERIOD("budgetperiod"),
    CHANGE_TYPE("changetype");

    private String val;

    DelRefKeyEnum(String val){
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
