/*
 * Holds the three strings that pick out one bill entry, each replaceable through its setter after
 * construction, and validates them in check before a release uses them.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;

import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * Calc parameter for releasing the budget of one bill entry: entity number, business ID and entry ID.
 */
public class CalcEntryIdParameter implements ICalcParameter, Serializable {

	private static final long serialVersionUID = -2315437716498372590L;

	private String entityNumber = null;

	private String bizId = null;

	private String entryId = null;

	public CalcEntryIdParameter(String entityNumber, String bizId, String entryId) {
		this.entityNumber = entityNumber;
		this.bizId = bizId;
		this.entryId = entryId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBizId() {
		return bizId;
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	@Override
	public boolean check() {
		if (StringUtils.isEmpty(getEntityNumber()))
			ControlException.errorBizEntityNumber();

		if (StringUtils.isEmpty(getBizId()))
			ControlException.errorBizId();

		// An empty entity number or business id is reported through ControlException first. The
		// boolean itself only says whether an entry id is present, so a null or empty entry id
		// yields false.
		return StringUtils.isNotEmpty(getEntryId());
	}

}
