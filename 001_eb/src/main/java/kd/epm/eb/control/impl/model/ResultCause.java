/*
 * Holds the outcome of one budget check: the control parameter that was checked and a
 * ControlCauseEnum cause. createFromControlParam builds the object from a parameter and a flag.
 * toString and toWarnString turn the parameter's organization, period and account members into a
 * blocking message or a continue-or-stop warning. Both text methods read from the stored
 * parameter, so it must be set before either is called.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;

/**
 * description: 校核结果类
 */
public class ResultCause implements IResultCause, Serializable {


    private static final long serialVersionUID = 5701221156800222773L;

    //校核对应参数
    private IControlParam controlParam = null;

    @Override
    public void setControlParam(IControlParam controlParam) {
        this.controlParam = controlParam;
    }

    @Override
    public IControlParam getControlParam() {
        return this.controlParam;
    }

    //阻塞原因，枚举值
    private ControlCauseEnum cause = null;

    @Override
    public void setCause(ControlCauseEnum cause) {
        this.cause = cause;
    }

    @Override
    public ControlCauseEnum getCause() {
        return this.cause;
    }


    /**
     * A null parameter is reported through ControlException. The flag picks the cause: true stores
     * PERMIT and false stores BYOND. A null Boolean fails when it is unboxed in the if.
     */
    public static IResultCause createFromControlParam(IControlParam controlParam, Boolean isBeyond) {
        if (controlParam == null) {
            ControlException.erorrOther("create result cause error! controlParam is null.");
        }
        IResultCause cause = new ResultCause();
        cause.setControlParam(controlParam);

        if (isBeyond) {
            cause.setCause(ControlCauseEnum.PERMIT);
        } else {
            cause.setCause(ControlCauseEnum.BYOND);
        }

        return cause;
    }

    @Override
    public String toString() {
        StringBuilder cause = new StringBuilder();
        // 1XXX 公司预算余额不足。   2020 10月份预算余额不足  202010 管理费用 预算余额不足
        cause.append("" + getControlParam().getOrgUnit(true).getName() + "，");
        // When isEBByModel is true, both the year and period names are written, as in 2020 10月.
        // Otherwise only the period name is written.
        if (getControlParam().getBizModel().isEBByModel()) {
            cause.append("" + getControlParam().getYear(true).getName() + " " + getControlParam().getPeriod(true).getName() + "，");
        } else {
            cause.append("" + getControlParam().getPeriod(true).getName() + "，");
        }
        cause.append(ResManager.loadResFormat("%1预算余额不足。","ResultCause_0","epm-eb-business",getControlParam().getAccount(true).getName()));
        return cause.toString();
    }


    @Override
    public String toWarnString(){
        // Joins, with no separators, the organization name and number, the Entity dimension label,
        // the account name and number, the Account dimension label and the localized over-budget
        // question.
        String casuse = getControlParam().getOrgUnit(true).getName() + getControlParam().getOrgUnit(true).getNumber()
                + SysDimensionEnum.Entity.getChineseName() + getControlParam().getAccount(true).getName()
                + getControlParam().getAccount(true).getNumber() + SysDimensionEnum.Account.getChineseName()+
                ResManager.loadKDString("已经超预算，是否继续","ResultCause_1","epm-eb-business");
        return casuse;
    }
}
