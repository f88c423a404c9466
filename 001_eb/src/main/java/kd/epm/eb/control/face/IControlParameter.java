/*
 * Context for one control call: the bill it concerns, the operation, a global id, the calc
 * parameter, and handles to the control manager, data manager, result and business unit utilities.
 * The bill appears either as a DynamicObject or as a list of maps, matching the two input styles
 * of IBgControlCaller. A set of flags and value maps steers share queries, adjustment checks, rule
 * queries, idempotence checks and mapping data.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.utils.BizUnitUtils;

/** 
 * 管控核心参数类
 *  
 */
public abstract interface IControlParameter
{
    public abstract void setGlobalId(long globalId);

    public abstract long getGlobalId();

    public abstract void setCalcParameter(ICalcParameter calcParameter);

    public abstract ICalcParameter getCalcParameter();

    /**
     * The control manager, data manager, result and utilities have getters only, so an
     * implementation has to provide them.
     */
    public abstract IControlManager getControlManager();

    public abstract IDataManager getDataManager();

    public abstract IControlResult getResult();

    public abstract BizUnitUtils getBizUtils();

    public abstract String getEntityNumber();

    public abstract String getBizId();

    /**
     * The entry id is a String here, while IBudgetBalance keeps it as a Long.
     */
    public abstract String getEntryId();

    public abstract String getBizNo();

    public abstract void setBizNo(String bizNo);

    public abstract DynamicObject getBizObj();

    public abstract List<Map<String, Object>> getBizObjMaps();

    public abstract String getOperation();

    public abstract void setOperation(String operation);

    public abstract boolean isHasShareQuery();

    public abstract void setHasShareQuery(boolean hasShareQuery);

    public abstract boolean isHasAdjustCheck();

    public abstract void setHasAdjustCheck(boolean hasAdjustCheck);

    /**
     * The adjust and submit amounts are maps keyed by string, each set as a whole map.
     */
    public abstract Map<String, BigDecimal> getAdjustValueMap();

    public abstract void setAdjustValueMap(Map<String, BigDecimal> adjustValueMap);

    public abstract Map<String, BigDecimal> getSubmitValueMap();

    public abstract void setSubmitValueMap(Map<String, BigDecimal> submitValueMap);

    public abstract boolean isHasQueryActControlRule();

    public abstract void setHasQueryActControlRule(boolean hasQueryActControlRule);

    public abstract boolean isCheckIdempotent();

    public abstract void setCheckIdempotent(boolean isCheckIdempotent);

    public abstract boolean isHasQueryActControlRuleByBudOcc();

    public abstract void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc);

    public abstract void setNeedMappingData(boolean isNeedMappingData);

    public abstract boolean isNeedMappingData();
}
