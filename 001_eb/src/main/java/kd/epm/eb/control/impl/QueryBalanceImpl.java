/*
 * Answers budget queries using the parameter and stats held by AbstractControlImpl. The
 * org-member, dimension-member and balance queries follow one path: look up the biz-unit
 * properties registered for the entity, resolve the org unit and business date, build a
 * BgControlData, then find the models valid on that date and filter them to one before handing off
 * to CalcBalance or CalcControl. The balance query also finds control processes first and sets the
 * result on the parameter when none apply. The member-balance query starts from a model id in a
 * CalcMemberParameter and runs a balance check or adjustment instead.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.BalanceCheck;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * 提供接口查询预算余额
 */
public class QueryBalanceImpl extends AbstractControlImpl {

	private static final Log log = LogFactory.getLog(QueryBalanceImpl.class);
	
	public QueryBalanceImpl(IControlParameter parameter) {
		super(parameter);
	}

	/**
	 * 获取公共业务组织成员
	 */
	public Map<String, String> queryOrgNumber() {
		// A missing parameter returns null before anything is recorded in stats.
		if(getParameter() == null) {
			return null;
		}
		getStats().addInfo("begin queryOrgNumber");
		
		String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
		// With no registered properties the entity number goes to
		// ControlException.notDefaultBizProp.
		if(props == null) {
			ControlException.notDefaultBizProp(getParameter().getEntityNumber());
		}
		
		Object[] objProps = BgRegisterUtils.getBizUnit(getParameter(), props);
		
		BgRegisterUtils.checkDefaultProps(objProps);
		
		// checkDefaultProps runs first, so index 0 is read as the org unit and index 1 as the
		// business date.
		BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
		Date bizTime = (Date) objProps[1];
		
		// The model argument is null here; it is set only once filtering has left a candidate.
		BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, getStats());
		// Models valid on the business date are fetched and then narrowed against the org unit
		// held in controlData.
		Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);
		models = getParameter().getBizUtils().filterModel(models, controlData);
		
		// When no model matches, the caller gets null rather than an empty map.
		if(models == null || models.isEmpty()) {
			return null;
		}
		// Several remaining models go to ControlException.existMoreModel; otherwise the single
		// model is used.
		if(models.size() > 1) {
			ControlException.existMoreModel(models);
		}
		
		controlData.setBizModel(models.iterator().next());
		
		//查询余额
		CalcBalance calc = new CalcBalance(getParameter(), controlData, null);
		// The third argument is null in every call made from this class.
		return calc.queryOrgMember();
		
	}
	
	/**
	 * 提供接口查询预算构成(科目 业务滚动项)
	 */
	public Collection<IControlParam> queryDimenMember() {
		
		getStats().addInfo("begin queryBalance");
 
		if(getParameter() == null) {
			return null;
		}
		
		String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
		if(props == null) {
			ControlException.notDefaultBizProp(getParameter().getEntityNumber());
		}
		
		Object[] objProps = BgRegisterUtils.getBizUnit(getParameter(), props);
		
		BgRegisterUtils.checkDefaultProps(objProps);
		
		BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
		Date bizTime = (Date) objProps[1];
		
		BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, getStats());
		Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);
		models = getParameter().getBizUtils().filterModel(models, controlData);
		
		// As with the org query, no matching model gives null.
		if(models == null || models.isEmpty()) {
			return null;
		}
		if(models.size() > 1) {
			ControlException.existMoreModel(models);
		}
		
		controlData.setBizModel(models.iterator().next());
		
		//查询余额
		CalcBalance calc = new CalcBalance(getParameter(), controlData, null);
		return calc.queryDimensionMember();
		
	}
	
	/**
	 * 提供接口查询余额
	 */
	public Collection<IBudgetBalance> queryBalance() {
		
		getStats().addInfo("begin queryBalance");
 
		// Callers get an empty list, not null, when there is nothing to return.
		Collection<IBudgetBalance> balances = new ArrayList<>();
		
		// The finally block writes the end marker and the whole stats text to the log even when a
		// ControlException or the calculation throws.
		try {
			
			if(getParameter() == null) {
				return balances;
			}
			
			String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
			if(props == null) {
				ControlException.notDefaultBizProp(getParameter().getEntityNumber());
			}
			
			Object[] objProps = BgRegisterUtils.getBizUnit(getParameter(), props);
			// The entity number is recorded before the property check, so the log shows which
			// entity was being handled.
			getStats().add(getParameter().getEntityNumber());
			BgRegisterUtils.checkDefaultProps(objProps);
			
			BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
			Date bizTime = (Date) objProps[1];
			
			BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, getStats());
			
			getStats().add("bizOrgUnit(id = " + bizOrgUnit.getId() + "; number = " + bizOrgUnit.getNumber() + ")");
			getStats().add("bizTime = " + DateTimeUtils.format(DateTimeUtils.parse(bizTime)));
			
			// Process schemes are looked up for this org and its parent org ids before any model
			// is queried, since no process means nothing to control.
			BgControlProcessUtils.queryProcessSet(getParameter(), controlData, getParentOrgIds(controlData), getStats());
			
			if(controlData.getProcess() == null || controlData.getProcess().isEmpty()) {
				getStats().addInfo("not suit control processes");
				// The DONTCONTROL result and its code are stored on the shared result before
				// notControlProcess is called, so a caller can still read why control was skipped.
				getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				getParameter().getResult().setCode("dont-control-process-scheme");
				ControlException.notControlProcess();
			}
			
			
			Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);
			models = getParameter().getBizUtils().filterModel(models, controlData);
			
			if(models == null || models.isEmpty()) {
				ControlException.notModelOrVersion();
				// Reached only if notModelOrVersion returns normally, giving an empty list.
				return balances;
			}
			if(models.size() > 1) {
				ControlException.existMoreModel(models);
			}
			
			controlData.setBizModel(models.iterator().next());
			
			// The calculator chosen for controlData needs the parameter and the filtered models
			// set before handler runs; its control params are read only after it finishes.
			CalcControl calc = CalcControl.getInterface(controlData);
			calc.setParameter(getParameter());
			calc.setModels(models);
			calc.handler();
			
			balances.addAll(calc.getControlParams());
			
		} finally {
			
			getStats().addInfo("end queryBalance.");
			
			log.info(getStats().toString());
			
		}
		return balances;
		
	}
	
	/**
	 * 提供接口查询执行余额
	 */
	public Collection<IBudgetBalance> queryMemberBalance() {
		
		getStats().addInfo("begin queryMemberBalance");
 
		Collection<IBudgetBalance> balances = new ArrayList<>();
		
		// Requires a calculation parameter that passes its own check; otherwise an empty list is
		// returned with only the begin marker recorded.
		if(getParameter() == null || getParameter().getCalcParameter() == null || !getParameter().getCalcParameter().check()) {
			return balances;
		}
		
		// The calculation parameter is cast to CalcMemberParameter, so this method expects that
		// kind.
		BizModel bizModel = ModelUtils.getBizModel(((CalcMemberParameter) getParameter().getCalcParameter()).getModelId());
		Long businessModelId = ((CalcMemberParameter) getParameter().getCalcParameter()).getBussinessModelId();
		// A business model id replaces the model's control business model only when it is non-null
		// and non-zero.
		if(businessModelId != null && businessModelId != 0) {
			bizModel.setControlBusModelId(businessModelId);
		}
		
		// Fills the model's control dimensions, which getControlDims reads next.
		BgControlUtils.queryControlDimension(bizModel);
		
		Set<Long> controlDims = bizModel.getControlDims();
		// In adjust mode, a model that is not EB-by-model and has no control dimensions gives an
		// empty list.
		if(getParameter().isHasAdjustCheck() && !bizModel.isEBByModel() && controlDims == null) {
			return balances; // 没有控制信息，直接跳过，不占用
		}
		
		log.info("bizmodel", "modelid:" + bizModel.getId() + "busmodel:" + bizModel.getControlBusModelId());
		
		if(controlDims != null) {
			log.info("controlDimIds" + SerializationUtils.toJsonString(controlDims));
		}
		
		// This control data has a model but no org unit or business date, unlike the other
		// queries.
		CalcBalance calc = new CalcBalance(getParameter(), new BgControlData(bizModel, null, null, getStats()), null);
		Collection<IControlParam> controlParams = calc.queryMemberBudget();
		BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats()).setParameter(getParameter()).setControlParams(controlParams);
		// 预算检查
		if(getParameter().isHasAdjustCheck()) {
			balanceCheck.calc();
		}else {
			balanceCheck.check();
		}
		
		// Read after the balance check has run on the same control params.
		balances.addAll(calc.getControlParams());
			
		// There is no finally here, so the end marker and stats log are written only when the
		// method completes normally.
		getStats().addInfo("end queryMemberBalance.");
		
		log.info(getStats().toString());
		
	
		return balances;
	}
}
