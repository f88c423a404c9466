/*
 * Outcome of a control call: a result enum, a code, the list of causes, a warning map and a
 * display flag for the beyond message.
 */
package kd.epm.eb.control.face;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;

/** 
 * 控制结果
 *  
 */
public abstract interface IControlResult
{
    public abstract ControlResultEnum getResult();

    public abstract void setResult(ControlResultEnum result);

    public abstract String getCode();

    public abstract void setCode(String code);

    public abstract List<IResultCause> getCause();

    /**
     * Causes can be added one at a time or as a collection, and getCause returns them as a list.
     */
    public abstract void addCause(IResultCause cause);

    public abstract void addCauses(Collection<IResultCause> causes);

    public abstract Map<String, Object> getWarningResult();

    public abstract void setWarningResult(Map<String, Object> warningResult);

    public abstract Boolean getShowBeyondMessage();

    public abstract void setShowBeyondMessage(Boolean showBeyondMessage);
}
