/*
 * Requests budget for one business bill and returns the control result. The bill passes a series
 * of gates, and any of them can end the request with a do-not-control result: a per-entity check,
 * the control manager settings for its organization, a matching control process, an idempotency
 * check, and the execute or occupation flags. A bill that passes every gate gets its budget model
 * from the bill date and organization. Its source bills are resolved when no upstream id is set,
 * and a control calculation runs under lock. checkResult then raises an error when the result is
 * beyond budget.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.ControlMessageTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/** 
 * @Description 申请预算
 **/
public class RequestBudgetImpl extends AbstractControlImpl {
	
	private static final Log log = LogFactory.getLog(RequestBudgetImpl.class);
	
	public RequestBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}
	
	public IControlResult requestBudget(){
		getStats().addInfo("begin requestBudget.");
		try{
			IControlParameter parameter = getParameter();
			// A missing parameter, or a calc parameter that is absent or fails check(), is
			// reported through ControlException.errorControlParameter; null is returned only if
			// that call returns.
			if(parameter == null){
				ControlException.errorControlParameter();
				return null;
			}
			if(parameter.getCalcParameter() == null || !parameter.getCalcParameter().check()){
				ControlException.errorControlParameter();
				return null;
			}
			if(!specialCheck(parameter.getEntityNumber(),parameter.getBizObj())){
				parameter.getResult().setResult(ControlResultEnum.DONTCONTROL);
				getParameter().getResult().setCode("dont-control-fm");
				return getParameter().getResult();
			}
			
			String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
			//查询组织、日期
			Object[] objProps = BgRegisterUtils.getBizUnit(getParameter(),props);
			// Index 0 of the returned array is the organization and index 1 the business date;
			// checkDefaultProps is called on the array before those values are cast.
			BgRegisterUtils.checkDefaultProps(objProps);
			BizOrgUnit bizOrgUnit = (BizOrgUnit)objProps[0];
			Date bizTime = (Date)objProps[1];
			// 根据业务事务的组织/日期确定模型
			// 根据业务事务的组织及日期及字段配置确定控制方案。
			// 已获取到控制方案，校验控制方案“控制业务节点”是否需要控制
			BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, getStats());
			//非占用
			if(!isControl(getManagerParam(bizOrgUnit))) {
				getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				getParameter().getResult().setCode("dont-control-process-scheme");
				return getParameter().getResult();
			}
			//返回结果是否带超标提示
			if(isShowBeyondMessage(getManagerParam(bizOrgUnit))) {
				getParameter().getResult().setShowBeyondMessage(true);
			}
            //查询单据流程
			BgControlProcessUtils.queryProcessSet(getParameter(), controlData, getParentOrgIds(controlData), getStats());
			if(controlData.getProcess() == null || controlData.getProcess().isEmpty()) {
				getStats().addInfo("not suit control processes");
				getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				getParameter().getResult().setCode("dont-control-process-scheme");
				return getParameter().getResult();
			}
			//检查幂等性，如果已发生占用就直接返回
			parameter.setCheckIdempotent(true);
			// The idempotent flag is set on the parameter before the check runs; a true answer
			// returns the current result with only its code changed.
			if(BgControlRecordUtils.checkIdempotent(getParameter(), getStats())) {
				getParameter().getResult().setCode("success-check-idempotent");
				return getParameter().getResult();
			}
			// Control goes ahead when either execution or occupation is enabled on the control
			// manager; the request ends here only when both are off.
			if(!getParameter().getControlManager().isExecute() && !getParameter().getControlManager().isOccupation() ) {
				getStats().addInfo("not control value prop!"+ getParameter().getBizId());
				getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				getParameter().getResult().setCode("dont-control-process-scheme");
				return getParameter().getResult();
			}
			//获取符合模型，有效的，没有则不控制
			Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);
			//筛选有效申请，并确定预算
			models = getParameter().getBizUtils().filterModel(models, controlData);
			// Having no valid model is not an error: the result is set to PASS with code
			// success-no-model, and checkResult still runs.
			if(models == null || models.isEmpty()) {
				getStats().addInfo("not control model!"+ getParameter().getBizId());
				getParameter().getResult().setCode("success-no-model");
				getParameter().getResult().setResult(ControlResultEnum.PASS);
			}else {
				// More than one matching model is handed to ControlException.existMoreModel; only
				// with exactly one is the model set on controlData, which was built without a
				// model.
				if(models.size() > 1) {
					//存在多个预算，返回提示
					ControlException.existMoreModel(models);
				}else {
					//获取可控预算
					controlData.setBizModel(models.iterator().next());
				}
				//目标对象upstreamId为空，则需要获取单据业务主键
				if(StringUtils.isEmpty(getParameter().getDataManager().getUpstreamId())) {
					// Source bills are looked up only when no source map was supplied; checkSource
					// runs for every request without an upstream id, whether or not sources were
					// found.
					if(getParameter().getDataManager().getSourceBizUnit() == null) {
						//获取来源单据
						Map<String,HashSet<Long>> sourceBills = getSourceBillsV2(controlData, getParameter(), controlData.getStats());
						if(sourceBills == null || sourceBills.isEmpty()) {
							getStats().addInfo("not find source bizId.");
						}else {
							getParameter().getDataManager().setSourceBizUnit(sourceBills);
						}
					}
					checkSource();
				}else {
					getStats().addInfo("has upstreamId. upstreamId = " + getParameter().getDataManager().getUpstreamId());
				}
				//计算控制数据
				CalcControl calc = CalcControl.getInterface(controlData);
				// The calculation receives the parameter and the filtered models and runs through
				// lock.
				calc.setParameter(getParameter());
				calc.setModels(models);
				lock(calc);
			}
			// Reached both after the no-model PASS path and after the locked calculation, so every
			// request that passes the gates goes through checkResult.
			checkResult(getParameter());
		}finally {
			getStats().addInfo("end requestBudget.");
			log.info(getStats().toString());
		}
	    return getParameter().getResult();
	}

	/** 
	 * @Description 特殊检查
	 **/
	 protected boolean specialCheck(String entityNumber,DynamicObject bill){
		 // A missing entity number or bill means no special rule applies, so control continues.
		 if(StringUtils.isEmpty(entityNumber) || bill == null){
			 return true;
		 }
		 //如果项目立项单据的资金来源为空，则不控制
		 if("pmas_pro_approval".equals(entityNumber)){
			 // An empty fund source entry collection on a project approval stops control; a value
			 // that is not a DynamicObjectCollection leaves control on.
			 Object obj = bill.get("fundsourceentry");
			 if(obj instanceof  DynamicObjectCollection){
				DynamicObjectCollection entry = (DynamicObjectCollection)obj;
				if(entry.isEmpty()){
				    getStats().addInfo(entityNumber + " fundsourceentry is null. is not control.");
				 	return false;
				}
			 }
		 }else if("pmas_projfundsource".equals(entityNumber)){
			//项目单据的资金来源为空，则不控制
			 Object obj = bill.get("fundentry");
			 // The same rule applies to the project fund source entity, using its fundentry
			 // collection.
			 if(obj instanceof  DynamicObjectCollection){
				 DynamicObjectCollection entry = (DynamicObjectCollection)obj;
				 if(entry.isEmpty()){
					 getStats().addInfo(entityNumber + " fundentry is null. is not control.");
					 return false;
				 }
			 }
		   }
		 return true;
	 }
	

	/**
	 * @Description 返回业务事务判断结果，如果不通过则抛出回滚事务的业务异常
	 */
	protected void checkResult(IControlParameter parameter) {
		// A missing parameter or result throws NullPointerException instead of being treated as a
		// pass.
		if(parameter == null || parameter.getResult() == null) {
			throw new NullPointerException("not control result.");
		}
		// Only a BEYOND result raises an error: the message is built from the causes, entity
		// number, beyond-message flag and the budget-not-enough type, then logged to stats and
		// passed to errorOutOfBalance.
		if(parameter.getResult().getResult().getNumber().equals(ControlResultEnum.BEYOND.getNumber())) {
			List<IResultCause> causeList = parameter.getResult().getCause();
			String entityNumber = parameter.getEntityNumber();
			Boolean showBeyondMessage = parameter.getResult().getShowBeyondMessage();
			String typeNumber = ControlMessageTypeEnum.BUDGET_NOT_ENOUGH.getNumber();
			String controlMessage = BgControlUtils.getControlMessage(causeList, entityNumber, showBeyondMessage, typeNumber);
			getStats().addInfo(controlMessage);
			ControlException.errorOutOfBalance(controlMessage);
		}else {
			//仅返回成功
			getStats().addInfo(ControlException.requestBudget(getParameter().getBizNo()));
		}
	}

	
}
