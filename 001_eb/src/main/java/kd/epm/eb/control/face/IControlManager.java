package kd.epm.eb.control.face;

/** 
 * 管控管理类
 *  
 */
public abstract interface IControlManager
{
    /**
     * Flags that select which control action a run performs.
     */
    public abstract boolean isStandard();

    public abstract void setStandard(boolean paramBoolean);

    public abstract boolean isReturnBudget();

    public abstract void setReturnBudget(boolean paramBoolean);

    public abstract boolean isQueryBalance();

    public abstract void setQueryBalance(boolean paramBoolean);

    public abstract boolean isCalcBalance();

    public abstract void setCalcBalance(boolean paramBoolean);

    public abstract boolean isOccupation();

    public abstract void setOccupation(boolean paramBoolean);

    public abstract boolean isExecute();

    public abstract void setExecute(boolean paramBoolean);

    /**
     * Boxed Boolean, so a third, null state is possible besides true and false.
     */
    public abstract Boolean isValidBalance();

    public abstract void setValidBalance(Boolean paramBoolean);
}
