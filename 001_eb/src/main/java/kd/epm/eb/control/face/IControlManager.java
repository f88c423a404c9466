/*
 * Switches for one control run: standard mode, returning budget, querying and calculating balance,
 * occupation and execution, each as a getter and setter pair.
 */
package kd.epm.eb.control.face;

/** 
 * 管控管理类
 *  
 */
public abstract interface IControlManager
{
    public abstract boolean isStandard();

    public abstract void setStandard(boolean standard);

    public abstract boolean isReturnBudget();

    public abstract void setReturnBudget(boolean returnBudget);

    public abstract boolean isQueryBalance();

    public abstract void setQueryBalance(boolean queryBalance);

    public abstract boolean isCalcBalance();

    public abstract void setCalcBalance(boolean calcBalance);

    public abstract boolean isOccupation();

    public abstract void setOccupation(boolean occupation);

    public abstract boolean isExecute();

    public abstract void setExecute(boolean execute);

    /**
     * A boxed Boolean unlike the other switches, so it can hold null, and unboxing it directly
     * would throw.
     */
    public abstract Boolean isValidBalance();

    public abstract void setValidBalance(Boolean validBalance);
}
