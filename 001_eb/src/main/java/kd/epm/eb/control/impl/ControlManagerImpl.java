package kd.epm.eb.control.impl;

import java.io.Serializable;

import kd.epm.eb.control.face.IControlManager;

/**
 * 管控管理类: the flags that tell the control run which action it performs.
 * A run is standard (bill based) and calculates the balance unless the caller switches it off.
 */
public class ControlManagerImpl implements IControlManager, Serializable {

    private static final long serialVersionUID = 3125481960743152816L;

    /**
     * A fresh manager runs a standard, bill-based control that calculates the balance. Query,
     * occupation, execution, return and balance validation stay off until set.
     */
    private boolean standard = true;
    private boolean returnBudget = false;
    private boolean queryBalance = false;
    private boolean calcBalance = true;
    private boolean occupation = false;
    private boolean execute = false;
    /**
     * Starts at FALSE so the never-null rule holds before any setter call.
     */
    private Boolean validBalance = Boolean.FALSE;

    @Override
    public boolean isStandard() {
        return standard;
    }

    @Override
    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    @Override
    public boolean isReturnBudget() {
        return returnBudget;
    }

    @Override
    public void setReturnBudget(boolean returnBudget) {
        this.returnBudget = returnBudget;
    }

    @Override
    public boolean isQueryBalance() {
        return queryBalance;
    }

    @Override
    public void setQueryBalance(boolean queryBalance) {
        this.queryBalance = queryBalance;
    }

    @Override
    public boolean isCalcBalance() {
        return calcBalance;
    }

    @Override
    public void setCalcBalance(boolean calcBalance) {
        this.calcBalance = calcBalance;
    }

    @Override
    public boolean isOccupation() {
        return occupation;
    }

    @Override
    public void setOccupation(boolean occupation) {
        this.occupation = occupation;
    }

    @Override
    public boolean isExecute() {
        return execute;
    }

    @Override
    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    /**
     * Never null: callers test it as a plain boolean; a null set falls back to false.
     */
    @Override
    public Boolean isValidBalance() {
        return validBalance;
    }

    @Override
    public void setValidBalance(Boolean validBalance) {
        // A null argument is stored as FALSE, never as null.
        this.validBalance = validBalance == null ? Boolean.FALSE : validBalance;
    }
}
