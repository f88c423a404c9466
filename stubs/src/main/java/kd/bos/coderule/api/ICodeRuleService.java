// Stand-in for the host platform: the code rule service, which numbers new bills.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /** The next number for a new object of the entity; orgId may be null. */
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
