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
    /**
     * Flags whether this balance record is used for a budget query.
     */
    public abstract void setQueryBudget(boolean paramBoolean);

    public abstract boolean isQueryBudget();

    /**
     * 单据id
     * @param paramString
     */
    public abstract void setBizId(String paramString);

    public abstract String getBizId();

    public abstract void setRefBizId(String paramString);

    public abstract String getRefBizId();

    /**
     * 单据编号
     * @param paramString
     */
    public abstract void setBizNumber(String paramString);

    public abstract String getBizNumber();

    public abstract void setBizModel(BizModel paramBizModel);

    public abstract BizModel getBizModel();

    public abstract void setBizTime(Date paramDate);

    public abstract Date getBizTime();

    /**
     * The boolean argument picks between two views of the same dimension; the matching getter must
     * use the same flag.
     */
    public abstract void setOrgUnitObj(boolean paramBoolean, BizOrgUnit paramBizOrgUnit);

    public abstract BizOrgUnit getOrgUnitObj(boolean paramBoolean);

    public abstract void setReqOrgUnitObj(BizOrgUnit paramBizOrgUnit);

    public abstract BizOrgUnit getReqOrgUnitObj();

    public abstract void setAccountObj(boolean paramBoolean, DynamicObject paramDynamicObject);

    public abstract DynamicObject getAccountObj(boolean paramBoolean);

    public abstract void setReqAccountObj(DynamicObject paramDynamicObject);

    public abstract DynamicObject getReqAccountObj();

    /**
     * Organization and account members are stored per flag, like the objects above.
     */
    public abstract void setOrgUnit(boolean paramBoolean, Member paramMember);

    public abstract Member getOrgUnit(boolean paramBoolean);

    public abstract void setAccount(boolean paramBoolean, Member paramMember);

    public abstract Member getAccount(boolean paramBoolean);

    public abstract void setReqMember(Member paramMember);

    /**
     * Looks a request member up by a string key.
     */
    public abstract Member getReqMember(String paramString);

    /**
     * 放入一些map
     * @param paramString
     * @param paramMap
     */
    public abstract void setMappingData(String paramString, Map<String, String> paramMap);

    public abstract Map<String, String> getMappingData(String paramString);

    public abstract boolean hasMappingData();

    public abstract void setMember(boolean paramBoolean, Member paramMember);

    public abstract Member getMember(boolean paramBoolean, String paramString);

    public abstract void setProp(String paramString1, String paramString2);

    public abstract String getProp(String paramString);

    /**
     * Marks a dimension key as having no member, queried through hasNoneMember.
     */
    public abstract void setHasNoneMember(String paramString);

    public abstract boolean hasNoneMember(String paramString);

    /**
     * 获取预算的期间范围
     * */
    public abstract List<List<String>> getBgPeriod();

    /**
     * 获取实际发生的期间范围
     * */
    public abstract List<List<String>> getAcPeriod();

    public abstract Member getYear(boolean paramBoolean);

    public abstract Member getPeriod(boolean paramBoolean);

    public abstract Member getCurrency(boolean paramBoolean);

    public abstract Member getChangeType(boolean paramBoolean);

    public abstract Member getScenario(boolean paramBoolean);

    public abstract Member getVersion(boolean paramBoolean);

    public abstract Member getAuditTrail(boolean paramBoolean);

    public abstract Member getMetric(boolean paramBoolean);

    /**
     * Budget figures are BigDecimal to keep exact monetary precision.
     */
    public abstract BigDecimal getBudget();

    public abstract BigDecimal getRealBudget();

    public abstract BigDecimal getActual();

    public abstract BigDecimal getOccupation();

    public abstract BigDecimal getExecute();

    public abstract BigDecimal getActualChanges();

    /**
     * Amount, occupied amount and executed amount are set separately, and the balance is stored on
     * its own.
     */
    public abstract void setAmount(BigDecimal paramBigDecimal);

    public abstract BigDecimal getAmount();

    public abstract void setOccAmount(BigDecimal paramBigDecimal);

    public abstract BigDecimal getOccAmount();

    public abstract void setExeAmount(BigDecimal paramBigDecimal);

    public abstract BigDecimal getExeAmount();

    public abstract void setBalance(BigDecimal paramBigDecimal);

    public abstract BigDecimal getBalance();

    /**
     * The adjust-check fields form a separate set of values used when adjustments are checked.
     */
    public abstract void setAdjustCheckBeyond(boolean paramBoolean);

    public abstract boolean getAdjustCheckBeyond();

    public abstract Map<String, BigDecimal> getBudgetValues();

    public abstract Map<String, Map<String, BigDecimal>> getActualValues();

    public abstract void setSetting(BgControlSetting paramBgControlSetting);

    public abstract BgControlSetting getSetting();

    public abstract List<BgControlSetting> getActParentGroupSetting();

    /**
     * The member key is built from the given dimensions; the boolean picks the side, as in the
     * accessors above.
     */
    public abstract String getMemberKey(boolean paramBoolean, Collection<Dimension> paramCollection);

    public abstract String getMemberKey(boolean paramBoolean1, boolean paramBoolean2, Collection<Dimension> paramCollection);

    public abstract String getBgDataKey(Collection<Dimension> paramCollection, IControlParam paramIControlParam);

    /**
     * This overload also takes a setting, member lists by id and a list of ids to shape the key.
     */
    public abstract String getBgDataKey(Collection<Dimension> paramCollection, BgControlSetting paramBgControlSetting, IControlParam paramIControlParam, Map<Long, List<kd.epm.eb.common.cache.impl.Member>> paramMap, List<Long> paramList);

    public abstract String getAcDataKey(Collection<Dimension> paramCollection, IControlParam paramIControlParam);

    public abstract String getAcDataKey(Collection<Dimension> paramCollection, BgControlSetting paramBgControlSetting, IControlParam paramIControlParam, Map<Long, List<kd.epm.eb.common.cache.impl.Member>> paramMap, List<Long> paramList);

    /**
     * Control key, with a separate variant for occupation.
     */
    public abstract String getCtrlKey();

    public abstract String getCtrlKeyByOcc();

    public abstract Map<String, Object> toMap();

    /**
     * Group rules are keyed by an integer, each with a list of settings.
     */
    public abstract Map<Integer, List<BgControlSetting>> getGroupRuleMap();

    public abstract void setGroupRuleMap(Map<Integer, List<BgControlSetting>> paramMap);

    /**
     * Extra budget, budget-occupation and actual data are kept in maps keyed by string.
     */
    public abstract Map<String, BgData> getExtBgData();

    public abstract Map<String, BgData> getExtBgOcData();

    public abstract Map<String, BgData> getExtAcData();

    public abstract BgControlScheme getControlScheme();

    public abstract void setControlScheme(BgControlScheme paramBgControlScheme);

    public abstract BigDecimal getBudgetOccupation();

    public abstract Map<String, BigDecimal> getBudgetOccupationValues();

    /**
     * Entry id and sequence identify a bill line inside the bill.
     */
    public abstract Long getEntryId();

    public abstract void setEntryId(Long paramLong);

    public abstract Integer getEntrySeq();

    public abstract void setEntrySeq(Integer paramInteger);

    public abstract void setAdjustCheckFlag(boolean paramBoolean);

    public abstract boolean getAdjustCheckFlag();

    public abstract void setAdjustCheckBalance(BigDecimal paramBigDecimal);

    public abstract BigDecimal getAdjustCheckBalance();

    public abstract void setAdjustCheckBudget(BigDecimal paramBigDecimal);

    public abstract BigDecimal getAdjustCheckBudget();

    public abstract BigDecimal getAdjustCheckOccupation();

    public abstract BigDecimal getAdjustCheckBudgetOccupation();

    public abstract Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues();

    public abstract Map<String, BgData> getExtAdjustCheckBgOcData();

    /**
     * Added balance is held apart from the main balance.
     */
    public abstract void setAddBalance(BigDecimal paramBigDecimal);

    public abstract BigDecimal getAddBalance();

    public abstract boolean isAddup();

    public abstract Set<String> getHasActualPeriods();

    public abstract void setEbByModel(boolean paramBoolean);

    public abstract boolean isEbByModel();

    public abstract void setAdjustCheckAmount(BigDecimal paramBigDecimal);

    public abstract BigDecimal getAdjustCheckAmount();

    public abstract void setAdjustCheckNoDefaultSetting(boolean paramBoolean);

    public abstract boolean getAdjustCheckNoDefaultSetting();

    public abstract boolean isMonthAddUp();

    public abstract boolean isCheckPermission();

    public abstract void setCheckPermission(boolean paramBoolean);

    /**
     * Flag for querying the balance together with budget occupation.
     */
    public abstract void setQueryBalanceAndBudOccFlag(boolean paramBoolean);

    public abstract boolean getQueryBalanceAndBudOccFlag();

    /**
     * Occupation and execution match flags are set independently.
     */
    public abstract boolean isOccMatch();

    public abstract void setOccMatch(boolean paramBoolean);

    public abstract boolean isExeMatch();

    public abstract void setExeMatch(boolean paramBoolean);

    public abstract void setAdjustCheckTotalFlag(boolean paramBoolean);

    public abstract boolean getAdjustCheckTotalFlag();

    /**
     * Controls whether this record is logged.
     */
    public abstract void setNeedLog(boolean paramBoolean);

    public abstract boolean isNeedLog();
}
