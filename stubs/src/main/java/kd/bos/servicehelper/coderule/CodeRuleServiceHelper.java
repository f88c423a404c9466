// Stand-in for the host platform: numbers new bills by the code rule service.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.CodeRules;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return CodeRules.get().getNumber(entityNumber, dataEntity, orgId);
    }
}
