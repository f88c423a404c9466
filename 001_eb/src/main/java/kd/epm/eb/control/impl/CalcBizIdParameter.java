/*
 * Calculation parameter naming one bill by entity number and ID, plus an operation. check reports
 * an empty entity number or ID through ControlException, and its only return value is true. The
 * operation is not validated.
 */
package kd.epm.eb.control.impl;

import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

public class CalcBizIdParameter implements ICalcParameter {

	private String entityNumber = null;

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	private String bizId = null;

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public String getBizId() {
		return bizId;
	}

	private String operation = null;

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}

	public CalcBizIdParameter(String entityNumber, String bizId, String operation) {
		this.entityNumber = entityNumber;
		this.bizId = bizId;
		this.operation = operation;
	}
	
	@Override
	public boolean check() {

		if (StringUtils.isEmpty(getEntityNumber()))
			ControlException.errorBizEntityNumber();
	
		if (StringUtils.isEmpty(getBizId()))
			ControlException.errorBizId();

		return true;
	}

}
