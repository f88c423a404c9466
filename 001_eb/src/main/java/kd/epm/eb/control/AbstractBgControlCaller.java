/*
 * Base for budget control callers: it implements IBgControlCaller without defining any of its
 * operations, and gives subclasses shared input checks and a control log writer. The checkBizParam
 * overloads cover each input form the interface accepts: entity number with bill id, one or many
 * DynamicObject values, an operation name, and lists of bill maps. Each overload reports a problem
 * through a ControlException helper. writeControlLog reads the same map keys that the list check
 * requires, so running that check first gives the log insert the values it needs.
 */
package kd.epm.eb.control;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;

/** 
 * 调用者抽象类
 *  
 */
public abstract class AbstractBgControlCaller
  implements IBgControlCaller
{
    protected void checkBizParam(String entityNumber, String bizId) {//入参校验
        //如果单据模型标识为空抛出以下异常
        if (StringUtils.isEmpty(entityNumber)) {
            ControlException.errorBizEntityNumber();
        }
        //如果单据ID为空抛出以下异常
        if (StringUtils.isEmpty(bizId)) {
            ControlException.errorBizId();
        }
    }

    protected void checkBizParam(DynamicObject bizObj) {//入参校验
        //如果前端传入的单据信息及实体类型为空抛出以下异常信息
        if ((bizObj == null) || (bizObj.getDataEntityType() == null))
            ControlException.errorDynamicObject();
    }

    /**
     * The array must be non-empty, and then every element goes through the single-object check, so
     * one null element or one element without a data entity type is reported.
     */
    protected void checkBizParam(DynamicObject[] bizObjs) {
        if ((bizObjs == null) || (bizObjs.length == 0)) {
            ControlException.errorDynamicObject();
        }
        for (DynamicObject bizObj : bizObjs)
            checkBizParam(bizObj);
    }

    protected void checkBizParam(String operation) {
        if (StringUtils.isEmpty(operation))
            ControlException.errorOperation();
    }

    /**
     * Only the presence of keys is checked, not their values, so a map with id mapped to null
     * passes. Either number or billno is enough, which matches the fallback in writeControlLog.
     */
    protected void checkBizParam(List<Map<String, Object>> bizObjMaps) {
        if ((bizObjMaps == null) || (bizObjMaps.isEmpty())) {
            ControlException.errorDynamicObject();
        }
        for (Map<String, Object> bizObjMap : bizObjMaps) {
            if (!bizObjMap.containsKey("id")) {
                ControlException.errorBizId();
            }
            if ((!bizObjMap.containsKey("number")) && (!bizObjMap.containsKey("billno"))) {
                ControlException.errorBizNumber();
            }
            if (!bizObjMap.containsKey("bostype"))
                ControlException.errorBizEntityNumber();
        }
    }

    /*
    * 单据id
    * 单据模型
    * 创建日期
    * 操作(占用/执行)
    * */
    protected long writeControlLog(List<Map<String, Object>> bizObjMaps, String operation)
    {
        if ((bizObjMaps == null) || (bizObjMaps.isEmpty())) {
            ControlException.errorDynamicObject();
            return 0L;
        }
        long globalId = 0L;
        // When the t_eb_bgcontroloperlog table is absent on the epm route, nothing is written and
        // the method returns 0, the same value the empty-list branch returns.
        boolean hasControlLog = DB.exitsTable(BgBaseConstant.epm, "t_eb_bgcontroloperlog");
        if (hasControlLog) {
            // Only the first map is logged, and its values are cast to String, so a Long id or
            // number in the map fails with ClassCastException.
            Map<String, Object> bizObjMap = bizObjMaps.get(0);
            globalId = DBServiceHelper.genGlobalLongId();
            String entityNumber = (String)bizObjMap.get("bostype");
            String bizId = (String)bizObjMap.get("id");
            String billNumber = (String)bizObjMap.get("number");
            if (StringUtils.isEmpty(billNumber)) {
                billNumber = (String)bizObjMap.get("billno");
            }
            // The insert runs inside the handle from TX.requiresNew. An exception marks the handle
            // for rollback and is rethrown, and try-with-resources closes the handle on both
            // paths.
            try (TXHandle tx = TX.requiresNew("eb/AbstractBgControlCaller/writeControlLog")) {
                try {
                    DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontroloperlog (fid, fentitynumber, fbillid, fbillnumber, fcreatedate, foperation, fparams) values (?,?,?,?,?,?,?)", 
                            new Object[] { Long.valueOf(globalId), entityNumber, bizId, 
                            billNumber, new Date(System.currentTimeMillis()),
                            operation, Character.valueOf('0') });
                }
                catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
        return globalId;
    }
}
