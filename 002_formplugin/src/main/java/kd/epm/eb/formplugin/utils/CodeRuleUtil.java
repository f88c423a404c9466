/*
 * Produces a number from the code rule service for an entity. It builds a fresh, unsaved object of
 * that entity, optionally stamps the current system time into one property, and passes the object
 * to getNumber with a null third argument.
 */
package kd.epm.eb.formplugin.utils;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class CodeRuleUtil {

	/**
	 * 生成编码
	 * 
	 * @param entityNumber 对象表单标识
	 * @param property     对象属性标识，非空时赋值为当前系统时间
	 * @return 编码
	 */
	public static String getCodeRuleNumber(String entityNumber, String property) {

		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");

		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);

		if (property != null) {
			dy.set(property, TimeServiceHelper.getCurrentSystemTime());
		}
		return service.getNumber(entityNumber, dy, null);

	}
}
