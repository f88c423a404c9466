/*
 * Gets the next code-rule number for an entity from the platform code rule service, passing no
 * preallocated numbers.
 */
package kd.epm.eb.business.utils;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class CodeRuleUtil {

    public static String getCodeRuleNumber(String entityNumber, String property) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        // A non-null property name is set to the current system time on the fresh object, so a
        // rule based on that field can read it.
        if (property != null) {
            dy.set(property, TimeServiceHelper.getCurrentSystemTime());
        }
        return service.getNumber(entityNumber, dy, null);
    }

    public static String getCodeRuleNumber(String entity, DynamicObject dy) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        //numbers是获取已赋预占码 可以为null
        return service.getNumber(entity, dy, null);
    }
}
