/*
 * Narrow read view on a control line: its business model, a member per side and dimension, and
 * parent member keys; IControlParam extends it alongside IBudgetBalance.
 */
package kd.epm.eb.control.face;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;

/** 
 * 预算相关数据
 *  
 */
public abstract interface IControlAmount
{
    public abstract BizModel getBizModel();

    public abstract Member getMember(boolean isBudget, String dimensionNumber);

    public abstract Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members);
}
