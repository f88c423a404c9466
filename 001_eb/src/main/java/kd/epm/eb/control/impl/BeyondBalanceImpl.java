/*
 * Checks whether a bill would exceed its budget, without recording usage. isBeyond validates the
 * calculation parameter and reads the registered organisation and business date from the bill. It
 * then selects one budget model, loads the control schemes, and returns "don't control" when no
 * scheme applies or control is off. Otherwise it hands the models to CalcControl. Every outcome is
 * written into the shared result object on the parameter, which is what the method returns.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

public class BeyondBalanceImpl extends AbstractControlImpl {

	public BeyondBalanceImpl(IControlParameter parameter) {
		super(parameter);
	}

	/**
	 * 查询是否超预算?
	 */
	public IControlResult isBeyond() {
		
		getStats().addInfo("begin queryOrgNumber");
		IControlParameter parameter = getParameter();
		if (parameter == null) {
			ControlException.errorControlParameter();
			return getParameter().getResult();
		}
		
		// Calculation parameters must exist and pass their own check before any lookup runs.
		if (parameter.getCalcParameter() == null || !parameter.getCalcParameter().check()) {
			ControlException.errorControlParameter();
			return getParameter().getResult();
		}

		String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
		// Position 0 holds the business organisation and position 1 the business date, as read
		// below.
		Object[] objProps = BgRegisterUtils.getBizUnit(getParameter(), props);
		BgRegisterUtils.checkDefaultProps(objProps);

		BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
		Date bizTime = (Date) objProps[1];

		BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, getStats());
		
		//查询模型
		Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, false);
		// Filtering against the control data narrows the models in force at the business date to
		// those relevant to this organisation.
		models = getParameter().getBizUtils().filterModel(models, controlData);
		//判断是否多模型
		if (models != null && !models.isEmpty()) {
			// More than one remaining model is reported as an error; with none, the control data
			// keeps no model.
			if (models.size() > 1)
				ControlException.existMoreModel(models);
			else
				controlData.setBizModel(models.iterator().next());
		}
		
		// The manager flags are read here and again below, so the two checks may each query them.
		if (isShowBeyondMessage(getManagerParam(bizOrgUnit))) {
			getParameter().getResult().setShowBeyondMessage(true);
		}
		//查询预算方案
		BgControlProcessUtils.queryProcessSet(getParameter(), controlData, getParentOrgIds(controlData), getStats());
		
		//判断是否有预算方案
		if (getParameter().getDataManager().getApplyFields().isEmpty()) {
			
			getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
			getParameter().getResult().setCode("dont-control-process-scheme");
			return getParameter().getResult();
		}
		
		//判断管控是否启用?
		if (!isControl(getManagerParam(bizOrgUnit))) {
			
			// Same result code as the no-scheme case, so callers cannot tell the two apart by
			// code.
			getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
			getParameter().getResult().setCode("dont-control-process-scheme");
			return getParameter().getResult();
		}

		//获取所有的上游单据
		if (getParameter().getDataManager().getSourceBizUnit() == null) {
			Map<String, HashSet<Long>> sourceBills = null;
			if (sourceBills != null && !sourceBills.isEmpty())
				getParameter().getDataManager().setSourceBizUnit(sourceBills);
			else {
				getStats().addInfo("not find source bizId.");
			}
		}
		
		// The calculator picks its implementation from the control data and writes its outcome
		// into the parameter's result.
		CalcControl calc = CalcControl.getInterface(controlData);
		calc.setParameter(getParameter());
		calc.setModels(models);
		calc.handler();

		return getParameter().getResult();
	}

}
