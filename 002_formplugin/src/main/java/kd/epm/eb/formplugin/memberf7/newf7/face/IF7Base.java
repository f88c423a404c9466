/*
 * Provides a default check for whether a selected node is a variable node: one of three fixed
 * variable IDs, or an id found in eb_periodvariable through the cache. A null id gives false.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.member.f7.F7Constant;

public interface IF7Base {

    default boolean hasVarType(Long selectNodeId){
        if(selectNodeId == null){
            return false;
        }
        return F7Constant.MULTI_VAR_ID.equals(selectNodeId) || F7Constant.SINGLE_VAR_ID.equals(selectNodeId) ||
                F7Constant.VAR_TYPE_ID.equals(selectNodeId) || (BusinessDataServiceHelper.loadSingleFromCache(selectNodeId,"eb_periodvariable","id") != null);
    }
}
