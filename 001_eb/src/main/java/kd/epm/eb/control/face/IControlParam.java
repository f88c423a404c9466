/*
 * Extends the budget-line and amount views with what one control check needs: the amend amount,
 * property values, the applying field, the control type, and the over-budget, warning, free-type
 * and write-off flags. It also supplies the group keys used to merge lines. calc takes the merged
 * and group amend maps together with member lists keyed by dimension id.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.impl.model.BgControlSetting;

/** 
 * 预算参数
 *  
 */
public abstract interface IControlParam
  extends IBudgetBalance, IControlAmount
{
    public abstract void setAmend(BigDecimal amend);

    public abstract BigDecimal getAmend();

    public abstract void setPropValueMap(Map<String, Object> propValueMap);

    public abstract Map<String, Object> getPropValueMap();

    public abstract void setApplyField(String applyField);

    public abstract String getApplyField();

    public abstract void setControlType(ControlTypeEnum controlType);

    public abstract ControlTypeEnum getControlType();

    /**
     * The member lists use kd.epm.eb.common.cache.impl.Member, imported here as Member, unlike the
     * model Member used in the extended interfaces.
     */
    public abstract void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends, Map<Long, List<Member>> oboMemberMap, List<Long> oboDimIds);

    public abstract void calcHasPeriods();

    public abstract void setBeyondBudget(boolean isBeyondBudget);

    public abstract boolean isBeyondBudget();

    public abstract void setFreeType(boolean isFreeType);

    public abstract boolean isFreeType();

    public abstract void setBeyondWarning(boolean isBeyondWarning);

    public abstract boolean isBeyondWarning();

    public abstract void setWriteOffs(boolean isWriteOffs);

    public abstract boolean isWriteOffs();

    public abstract void setGroupKeyHasUserDimFlag(boolean groupKeyHasUserDimFlag);

    public abstract boolean getGroupKeyHasUserDimFlag();

    /**
     * The no-argument form sits beside one that can skip the change-type dimension.
     */
    public abstract String getMemberKeyByBudget(boolean ignChangeType);

    public abstract String getMemberKeyByBudget();

    /**
     * Redeclared from IControlAmount with the same signature.
     */
    @Override
    public abstract Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members);

    public abstract String getMemberKeyByActual();

    /**
     * The overload with a BgControlSetting builds the key for that setting; both overloads take
     * the obo member map and the dimension id list.
     */
    public abstract String getGroupKey(IControlParam controlParam, Map<Long, List<Member>> oboMemberMap, List<Long> oboDims);

    public abstract String getGroupKey(BgControlSetting setting, IControlParam controlParam, Map<Long, List<Member>> oboMemberMap, List<Long> oboDims);

    public abstract void setAdjustCheckAmend(BigDecimal adjustCheckAmend);

    public abstract BigDecimal getAdjustCheckAmend();

    public abstract void setBeyondBalanceValue(BigDecimal beyondBalanceValue);

    public abstract BigDecimal getBeyondBalanceValue();
}
