/*
 * Holds one budget control line: the bill it comes from, its organization, account and dimension
 * members, the amounts it asks for, and the budget, occupation, execution and balance figures read
 * back. Many accessors take an isBudget flag, so the object keeps a budget-side value and a second
 * value for the same organization, account, member or fixed dimension. Key builders combine the
 * members of the given dimensions into strings that match budget data, actual data and control
 * settings. A group of adjust-check members carries a parallel set of figures for adjustment
 * checks.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;

/** 
 * 预算余额数据
 *  
 */
public abstract interface IBudgetBalance
{
    public abstract void setQueryBudget(boolean isQueryBudget);

    public abstract boolean isQueryBudget();

    /**
     * 单据id
     * @param bizId
     */
    public abstract void setBizId(String bizId);

    public abstract String getBizId();

    public abstract void setRefBizId(String refBizId);

    public abstract String getRefBizId();

    /**
     * 单据编号
     * @param bizNumber
     */
    public abstract void setBizNumber(String bizNumber);

    public abstract String getBizNumber();

    public abstract void setBizModel(BizModel bizModel);

    public abstract BizModel getBizModel();

    public abstract void setBizTime(Date bizTime);

    public abstract Date getBizTime();

    /**
     * Organization unit as a BizOrgUnit object per side; setOrgUnit below holds a dimension Member
     * per side instead and is set separately from this object.
     */
    public abstract void setOrgUnitObj(boolean isBudget, BizOrgUnit orgUnitObj);

    public abstract BizOrgUnit getOrgUnitObj(boolean isBudget);

    public abstract void setReqOrgUnitObj(BizOrgUnit reqOrgUnitObj);

    public abstract BizOrgUnit getReqOrgUnitObj();

    /**
     * Account as a DynamicObject per side, separate from the Member form set by setAccount.
     */
    public abstract void setAccountObj(boolean isBudget, DynamicObject accountObj);

    public abstract DynamicObject getAccountObj(boolean isBudget);

    public abstract void setReqAccountObj(DynamicObject reqAccountObj);

    public abstract DynamicObject getReqAccountObj();

    public abstract void setOrgUnit(boolean isBudget, Member orgUnit);

    public abstract Member getOrgUnit(boolean isBudget);

    public abstract void setAccount(boolean isBudget, Member account);

    public abstract Member getAccount(boolean isBudget);

    /**
     * Takes only the member while getReqMember looks up by dimension number, so the key has to
     * come from the member itself.
     */
    public abstract void setReqMember(Member member);

    public abstract Member getReqMember(String dimensionNumber);

    /**
     * 放入一些map
     * @param dimensionNumber
     * @param mapping
     */
    public abstract void setMappingData(String dimensionNumber, Map<String, String> mapping);

    /**
     * Mapping tables are stored per dimension number as string-to-string maps, and hasMappingData
     * answers for the object as a whole rather than per dimension.
     */
    public abstract Map<String, String> getMappingData(String dimensionNumber);

    public abstract boolean hasMappingData();

    /**
     * Stores a member for one side; like setReqMember it has no dimension argument, while
     * getMember needs both the side and the dimension number.
     */
    public abstract void setMember(boolean isBudget, Member member);

    public abstract Member getMember(boolean isBudget, String dimensionNumber);

    public abstract void setProp(String dimensionNumber, String prop);

    public abstract String getProp(String dimensionNumber);

    /**
     * Marks a dimension number without any value, and hasNoneMember reads the mark back per
     * dimension.
     */
    public abstract void setHasNoneMember(String dimensionNumber);

    public abstract boolean hasNoneMember(String dimensionNumber);

    /**
     * 获取预算的期间范围
     * */
    public abstract List<List<String>> getBgPeriod();

    /**
     * 获取实际发生的期间范围
     * */
    public abstract List<List<String>> getAcPeriod();

    /**
     * The getters for the fixed dimensions each take the side flag, and this interface has no
     * matching setters for them.
     */
    public abstract Member getYear(boolean isBudget);

    public abstract Member getPeriod(boolean isBudget);

    public abstract Member getCurrency(boolean isBudget);

    public abstract Member getChangeType(boolean isBudget);

    public abstract Member getScenario(boolean isBudget);

    public abstract Member getVersion(boolean isBudget);

    public abstract Member getAuditTrail(boolean isBudget);

    public abstract Member getMetric(boolean isBudget);

    /**
     * Budget, real budget, actual, occupation, execute and actual changes are read-only here,
     * unlike the amount, occupied, executed and balance values below, which have setters.
     */
    public abstract BigDecimal getBudget();

    public abstract BigDecimal getRealBudget();

    public abstract BigDecimal getActual();

    public abstract BigDecimal getOccupation();

    public abstract BigDecimal getExecute();

    public abstract BigDecimal getActualChanges();

    public abstract void setAmount(BigDecimal amount);

    public abstract BigDecimal getAmount();

    public abstract void setOccAmount(BigDecimal occAmount);

    public abstract BigDecimal getOccAmount();

    public abstract void setExeAmount(BigDecimal exeAmount);

    public abstract BigDecimal getExeAmount();

    public abstract void setBalance(BigDecimal balance);

    public abstract BigDecimal getBalance();

    public abstract void setAdjustCheckBeyond(boolean adjustCheckBeyond);

    public abstract boolean getAdjustCheckBeyond();

    /**
     * Budget figures are keyed by string; actual figures add a second string level, with one inner
     * map per outer key.
     */
    public abstract Map<String, BigDecimal> getBudgetValues();

    public abstract Map<String, Map<String, BigDecimal>> getActualValues();

    public abstract void setSetting(BgControlSetting setting);

    public abstract BgControlSetting getSetting();

    public abstract List<BgControlSetting> getActParentGroupSetting();

    public abstract String getMemberKey(boolean hasBudget, Collection<Dimension> dimensions);

    /**
     * Extends the form above with the ignPeriod flag.
     */
    public abstract String getMemberKey(boolean hasBudget, boolean ignPeriod, Collection<Dimension> dimensions);

    public abstract String getBgDataKey(Collection<Dimension> dimensions, IControlParam controlParam);

    /**
     * The member map in this overload uses kd.epm.eb.common.cache.impl.Member, a different type
     * from the model Member imported by this file.
     */
    public abstract String getBgDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam controlParam, Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap, List<Long> oboDims);

    public abstract String getAcDataKey(Collection<Dimension> dimensions, IControlParam controlParam);

    public abstract String getAcDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam controlParam, Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap, List<Long> oboDims);

    public abstract String getCtrlKey();

    public abstract String getCtrlKeyByOcc();

    public abstract Map<String, Object> toMap();

    /**
     * Settings grouped under Integer keys, each key holding a list of BgControlSetting.
     */
    public abstract Map<Integer, List<BgControlSetting>> getGroupRuleMap();

    public abstract void setGroupRuleMap(Map<Integer, List<BgControlSetting>> groupRuleMap);

    /**
     * Three separate maps from string key to BgData, each with a getter only.
     */
    public abstract Map<String, BgData> getExtBgData();

    public abstract Map<String, BgData> getExtBgOcData();

    public abstract Map<String, BgData> getExtAcData();

    public abstract BgControlScheme getControlScheme();

    public abstract void setControlScheme(BgControlScheme controlScheme);

    public abstract BigDecimal getBudgetOccupation();

    public abstract Map<String, BigDecimal> getBudgetOccupationValues();

    /**
     * The entry id is a boxed Long and the entry sequence a boxed Integer, so either can hold
     * null.
     */
    public abstract Long getEntryId();

    public abstract void setEntryId(Long entryId);

    public abstract Integer getEntrySeq();

    public abstract void setEntrySeq(Integer entrySeq);

    /**
     * The adjust-check members mirror the main figures for an adjustment check: flag, balance,
     * budget, amount, occupation and their maps; the occupation values have getters only.
     */
    public abstract void setAdjustCheckFlag(boolean adjustCheckFlag);

    public abstract boolean getAdjustCheckFlag();

    public abstract void setAdjustCheckBalance(BigDecimal adjustCheckBalance);

    public abstract BigDecimal getAdjustCheckBalance();

    public abstract void setAdjustCheckBudget(BigDecimal adjustCheckBudget);

    public abstract BigDecimal getAdjustCheckBudget();

    public abstract BigDecimal getAdjustCheckOccupation();

    public abstract BigDecimal getAdjustCheckBudgetOccupation();

    public abstract Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues();

    public abstract Map<String, BgData> getExtAdjustCheckBgOcData();

    /**
     * The added balance can be set, while isAddup and isMonthAddUp below are read-only flags.
     */
    public abstract void setAddBalance(BigDecimal addBalance);

    public abstract BigDecimal getAddBalance();

    public abstract boolean isAddup();

    public abstract Set<String> getHasActualPeriods();

    public abstract void setEbByModel(boolean ebByModel);

    public abstract boolean isEbByModel();

    public abstract void setAdjustCheckAmount(BigDecimal adjustCheckAmount);

    public abstract BigDecimal getAdjustCheckAmount();

    public abstract void setAdjustCheckNoDefaultSetting(boolean noDefaultSetting);

    public abstract boolean getAdjustCheckNoDefaultSetting();

    public abstract boolean isMonthAddUp();

    public abstract boolean isCheckPermission();

    public abstract void setCheckPermission(boolean checkPermission);

    public abstract void setQueryBalanceAndBudOccFlag(boolean flag);

    public abstract boolean getQueryBalanceAndBudOccFlag();

    /**
     * Separate match flags for the occupation side and the execution side.
     */
    public abstract boolean isOccMatch();

    public abstract void setOccMatch(boolean occMatch);

    public abstract boolean isExeMatch();

    public abstract void setExeMatch(boolean exeMatch);

    public abstract void setAdjustCheckTotalFlag(boolean adjustCheckTotalFlag);

    public abstract boolean getAdjustCheckTotalFlag();

    public abstract void setNeedLog(boolean needLog);

    public abstract boolean isNeedLog();
}
