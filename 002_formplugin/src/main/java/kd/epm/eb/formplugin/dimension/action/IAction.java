/*
 * Contract for dimension-manager actions: an action key and a permission key, and a staged run of
 * beforeAction, checked through isBeforeAction, then doAction and afterAction. It also covers
 * model-cache access, verification, a callback flag, parameters, result text and log stats.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;

public interface IAction {

    void setActionKey(String actionKey);

    String getActionKey();

    String getPermKey();

    void setPermKey(String permKey);

    void beforeAction();

    boolean isBeforeAction();

    void doAction();

    void afterAction();

    IModelCacheHelper getModelCache(Long modelId);

    IVerification getVerification();

    boolean isCallBack();

    void setCallBack(boolean callBack);

    Object[] getActionParams();

    void setActionParams(Object... actionParams);

    String getResult();

    void setStats(LogStats stats);

}
