/*
 * One cause within a control result: the control line it refers to, its ControlCauseEnum reason,
 * and a warning text form.
 */
package kd.epm.eb.control.face;

import kd.epm.eb.control.eums.ControlCauseEnum;

/** 
 * 控制结果原因
 *  
 */
public abstract interface IResultCause
{
    public abstract void setControlParam(IControlParam controlParam);

    public abstract IControlParam getControlParam();

    public abstract void setCause(ControlCauseEnum cause);

    public abstract ControlCauseEnum getCause();

    public abstract String toWarnString();
}
