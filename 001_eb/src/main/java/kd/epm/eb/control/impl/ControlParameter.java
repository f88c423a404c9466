/*
 * Holds the state for one budget control run: a global id, the calculation parameter supplied by
 * the caller, and flags and value maps that callers set. Entity number, business id, entry id,
 * business object and operation are not stored here. They are read from the calculation parameter
 * by checking which of three concrete kinds it is, so setCalcParameter must be called before those
 * getters, or they return null. The control manager, data manager and result object are created
 * with each instance and handed out by their getters, so all callers of one parameter share them.
 * The business-unit helper is created on first use and bound to this object.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.ICalcParameter;
import kd.epm.eb.control.face.IControlManager;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IDataManager;
import kd.epm.eb.control.impl.model.ControlResult;
import kd.epm.eb.control.utils.BizUnitUtils;

/**
 * 总参数
 */
public class ControlParameter implements IControlParameter, Serializable{

	private static final long serialVersionUID = -4874224819715764388L;

	public ControlParameter() {
	}
	
	/**
	 * Java runs field initializers, including the default of 0 for globalId, before the
	 * constructor body, so the value passed here is the one kept.
	 */
	public ControlParameter(long globalId) {
		this.globalId = globalId;
	}
	
	private long globalId = 0L;
	
	@Override
	public void setGlobalId(long globalId) {
		this.globalId = globalId;
	}
	
	@Override
	public long getGlobalId() {
		return globalId;
	}
	
	private ICalcParameter calcParameter = null;
	
	@Override
	public void setCalcParameter(ICalcParameter calcParameter) {
		this.calcParameter = calcParameter;
		
	}

	@Override
	public ICalcParameter getCalcParameter() {
		return calcParameter;
	}

	/**
	 * There is no setter, so callers always work on the one manager created here.
	 */
	private IControlManager controlManager = new ControlManagerImpl();
	@Override
	public IControlManager getControlManager() {
		return controlManager;
	}

	/**
	 * Created per instance and returned as-is, so anything a caller stores in it stays visible to
	 * later readers of this parameter.
	 */
	private IDataManager dataManager = new DataManagerImpl();
	@Override
	public IDataManager getDataManager() {
		return dataManager;
	}
	
	/**
	 * Callers record the outcome by calling setters on this shared object rather than replacing
	 * it.
	 */
	private IControlResult result = new ControlResult();
	@Override
	public IControlResult getResult() {
		return result;
	}
	
	
	private BizUnitUtils bizUnitUtils = null;
	@Override
	public BizUnitUtils getBizUtils() {
		// Created on the first call and reused afterwards; it receives this object so the helper
		// reads the same calculation parameter and data manager.
		if(bizUnitUtils == null) {
			bizUnitUtils = new BizUnitUtils(this);
		}
		return bizUnitUtils;
	}

	@Override
	public String getEntityNumber() {
		// If no calculation parameter is set, every instanceof test is false and the result is
		// null, as it is for any other parameter kind.
		if(getCalcParameter() instanceof CalcBizIdParameter) {
			return ((CalcBizIdParameter) getCalcParameter()).getEntityNumber();
		} else if(getCalcParameter() instanceof CalcObjectParameter) {
			return ((CalcObjectParameter) getCalcParameter()).getEntityNumber();
		} else if(getCalcParameter() instanceof CalcEntryIdParameter){
			return ((CalcEntryIdParameter) getCalcParameter()).getEntityNumber();
		}
		return null;
	}

	@Override
	public String getBizId() {
		if(getCalcParameter() instanceof CalcBizIdParameter) {
			return ((CalcBizIdParameter) getCalcParameter()).getBizId();
		} else if(getCalcParameter() instanceof CalcObjectParameter) {
			return ((CalcObjectParameter) getCalcParameter()).getBizId();
		} else if(getCalcParameter() instanceof CalcEntryIdParameter){
			return ((CalcEntryIdParameter) getCalcParameter()).getBizId();
		}
		return null;
	}
	@Override
	public String getEntryId() {
		// Only the entry-id kind carries an entry id; business-id and object parameters give null.
		if(getCalcParameter() instanceof CalcEntryIdParameter){
			return ((CalcEntryIdParameter) getCalcParameter()).getEntryId();
		}
		return null;
	}
	private String bizNo = null;
	@Override
	public void setBizNo(String bizNo) {
		this.bizNo = bizNo;
	}
	
	@Override
	public String getBizNo() {
		return bizNo;
	}
	
	@Override
	public DynamicObject getBizObj() {
		// Only the object kind carries a loaded business object and its map rows; the other kinds
		// yield null.
		if(getCalcParameter() instanceof CalcObjectParameter) {
			return ((CalcObjectParameter) getCalcParameter()).getBizObj();
		} 
		return null;
	}
	
	@Override
	public List<Map<String, Object>> getBizObjMaps() {
		if(getCalcParameter() instanceof CalcObjectParameter) {
			return ((CalcObjectParameter) getCalcParameter()).getBizObjMaps();
		} 
		return null;
	}
	
	
	
	@Override
	public String getOperation() {
		if(this.getCalcParameter() instanceof CalcBizIdParameter) {
			return ((CalcBizIdParameter)getCalcParameter()).getOperation();
		}
		else if(this.getCalcParameter() instanceof CalcObjectParameter) {
			return ((CalcObjectParameter)getCalcParameter()).getOperation();
		}
		else if(this.getCalcParameter() instanceof CalcEntryIdParameter) {
			// The entry-id kind has a fixed operation name, so any value given to setOperation is
			// not reflected here.
			return "releaseEntry";
		}
		return null;
	}
	
	@Override
	public void setOperation(String operation) {
		// For the entry-id kind, or when no calculation parameter is set, the call has no effect.
		if(this.getCalcParameter() instanceof CalcBizIdParameter) {
			((CalcBizIdParameter)getCalcParameter()).setOperation(operation);
		}
		else if(this.getCalcParameter() instanceof CalcObjectParameter) {
			((CalcObjectParameter)getCalcParameter()).setOperation(operation);
		}
		
	}
	
	private boolean hasShareQuery = false;
	
	@Override
	public boolean isHasShareQuery() {
		return hasShareQuery;
	}
	
	@Override
	public void setHasShareQuery(boolean hasShareQuery) {
		this.hasShareQuery = hasShareQuery;
	}
	private boolean hasAdjustCheck = false;
	/**
	 * Starts empty; the setter swaps in the caller's map itself, so later changes the caller makes
	 * to that map show here.
	 */
	private Map<String, BigDecimal> adjustValueMap = new HashMap<>(16);
	
	@Override
	public boolean isHasAdjustCheck() {
		return hasAdjustCheck;
	}
	
	@Override
	public void setHasAdjustCheck(boolean hasAdjustCheck) {
		this.hasAdjustCheck = hasAdjustCheck;
	}
	
	@Override
	public Map<String, BigDecimal> getAdjustValueMap() {
		return adjustValueMap;
	}
	
	@Override
	public void setAdjustValueMap(Map<String, BigDecimal> adjustValueMap) {
		this.adjustValueMap = adjustValueMap;
	}
	
	/**
	 * Like the adjust map, it starts empty and the setter shares the caller's map instead of
	 * copying it.
	 */
	private Map<String, BigDecimal> submitValueMap = new HashMap<>(16);
	
	@Override
	public Map<String, BigDecimal> getSubmitValueMap() {
		return submitValueMap;
	}
	
	@Override
	public void setSubmitValueMap(Map<String, BigDecimal> submitValueMap) {
		this.submitValueMap = submitValueMap;
	}
	
	private boolean hasQueryActControlRule = false;
	
	@Override
	public boolean isHasQueryActControlRule() {
		return hasQueryActControlRule;
	}
	
	@Override
	public void setHasQueryActControlRule(boolean hasQueryActControlRule) {
		this.hasQueryActControlRule = hasQueryActControlRule;
	}
	
	boolean isCheckIdempotent = false;
	
	@Override
	public boolean isCheckIdempotent() {
		return isCheckIdempotent;
	}
	
	@Override
	public void setCheckIdempotent(boolean isCheckIdempotent) {
		this.isCheckIdempotent = isCheckIdempotent;
	}
	private boolean hasQueryActControlRuleByBudOcc = false;
	
	@Override
	public boolean isHasQueryActControlRuleByBudOcc() {
		return hasQueryActControlRuleByBudOcc;
	}
	
	@Override
	public void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc) {
		this.hasQueryActControlRuleByBudOcc = hasQueryActControlRuleByBudOcc;
	}
	private boolean isNeedMappingData = false;
	@Override
	public void setNeedMappingData(boolean isNeedMappingData) {
		this.isNeedMappingData = isNeedMappingData; 
	}
	
	@Override
	public boolean isNeedMappingData() {
		return isNeedMappingData;
	}

}
