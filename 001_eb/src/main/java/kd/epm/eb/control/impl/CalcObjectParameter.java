package kd.epm.eb.control.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * Calc parameter over the bill itself: either its data entity, or (non-standard callers) a list of
 * maps, one per bill line, each carrying "id", "bostype" and "number" or "billno".
 */
public class CalcObjectParameter implements ICalcParameter {

	private DynamicObject bizObj = null;

	private List<Map<String, Object>> bizObjMaps = null;

	private String operation = null;

	/**
	 * Each constructor fills only one source: this one leaves the maps null, the other leaves
	 * bizObj and operation null until setOperation is called.
	 */
	public CalcObjectParameter(DynamicObject bizObj, String operation) {
		this.bizObj = bizObj;
		this.operation = operation;
	}

	public CalcObjectParameter(List<Map<String, Object>> bizObjMaps) {
		this.bizObjMaps = bizObjMaps;
	}

	public DynamicObject getBizObj() {
		return bizObj;
	}

	public List<Map<String, Object>> getBizObjMaps() {
		return bizObjMaps;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * The entity name of the data entity, or the "bostype" of the first map.
	 */
	public String getEntityNumber() {
		// When bizObj is set, the maps are never consulted.
		if (bizObj != null) {
			return bizObj.getDataEntityType() == null ? null : bizObj.getDataEntityType().getName();
		}
		Map<String, Object> first = getFirstMap();
		// Only the first map is read, and a missing "bostype" gives null rather than the string
		// "null".
		return first == null || first.get("bostype") == null ? null : String.valueOf(first.get("bostype"));
	}

	/**
	 * The primary key of the data entity, or the "id" of the first map.
	 */
	public String getBizId() {
		if (bizObj != null) {
			return bizObj.getPkValue() == null ? null : String.valueOf(bizObj.getPkValue());
		}
		Map<String, Object> first = getFirstMap();
		return first == null || first.get("id") == null ? null : String.valueOf(first.get("id"));
	}

	private Map<String, Object> getFirstMap() {
		return bizObjMaps == null || bizObjMaps.isEmpty() ? null : bizObjMaps.get(0);
	}

	@Override
	public boolean check() {
		// False comes back only when neither source is present. Missing entity numbers or ids are
		// reported, and after that the method still returns true unless the report throws.
		if (bizObj == null && (bizObjMaps == null || bizObjMaps.isEmpty())) {
			ControlException.errorDynamicObject();
			return false;
		}
		if (StringUtils.isEmpty(getEntityNumber()))
			ControlException.errorBizEntityNumber();
		if (StringUtils.isEmpty(getBizId()))
			ControlException.errorBizId();
		return true;
	}
}
