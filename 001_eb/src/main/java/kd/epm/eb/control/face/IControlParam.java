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
    /**
     * Amend holds a correction amount alongside the amount itself.
     */
    public abstract void setAmend(BigDecimal paramBigDecimal);

    public abstract BigDecimal getAmend();

    public abstract void setPropValueMap(Map<String, Object> paramMap);

    public abstract Map<String, Object> getPropValueMap();

    public abstract void setApplyField(String paramString);

    public abstract String getApplyField();

    /**
     * Control type decides whether this line executes, occupies or is not controlled.
     */
    public abstract void setControlType(ControlTypeEnum paramControlTypeEnum);

    public abstract ControlTypeEnum getControlType();

    /**
     * Fills budget figures from the two value maps, using the member lists by id and the id list.
     */
    public abstract void calc(Map<String, BigDecimal> paramMap1, Map<String, BigDecimal> paramMap2, Map<Long, List<Member>> paramMap, List<Long> paramList);

    public abstract void calcHasPeriods();

    public abstract void setBeyondBudget(boolean paramBoolean);

    public abstract boolean isBeyondBudget();

    public abstract void setFreeType(boolean paramBoolean);

    public abstract boolean isFreeType();

    public abstract void setBeyondWarning(boolean paramBoolean);

    public abstract boolean isBeyondWarning();

    public abstract void setWriteOffs(boolean paramBoolean);

    public abstract boolean isWriteOffs();

    public abstract void setGroupKeyHasUserDimFlag(boolean paramBoolean);

    public abstract boolean getGroupKeyHasUserDimFlag();

    /**
     * Budget member keys, with and without a side flag; actual uses its own key.
     */
    public abstract String getMemberKeyByBudget(boolean paramBoolean);

    public abstract String getMemberKeyByBudget();

    @Override
    public abstract Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> paramMap);

    public abstract String getMemberKeyByActual();

    /**
     * The group key comes from another parameter or from a specific setting.
     */
    public abstract String getGroupKey(IControlParam paramIControlParam, Map<Long, List<Member>> paramMap, List<Long> paramList);

    public abstract String getGroupKey(BgControlSetting paramBgControlSetting, IControlParam paramIControlParam, Map<Long, List<Member>> paramMap, List<Long> paramList);

    public abstract void setAdjustCheckAmend(BigDecimal paramBigDecimal);

    public abstract BigDecimal getAdjustCheckAmend();

    /**
     * Holds the value by which the balance is exceeded.
     */
    public abstract void setBeyondBalanceValue(BigDecimal paramBigDecimal);

    public abstract BigDecimal getBeyondBalanceValue();
}
