/*
 * Base lock handler for budget control: it keeps the control parameter set through a chainable
 * setter and reports the lock type "budget/control".
 */
package kd.epm.eb.control.impl.calc;

import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.control.face.IControlParameter;

/**
 *  加锁处理器
 */
public abstract class ControlLock extends LockHandler {

    private IControlParameter parameter = null;

    public ControlLock setParameter(IControlParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public IControlParameter getParameter() {
        return this.parameter;
    }

    public String getLockType() {
        return "budget/control";
    }
}
