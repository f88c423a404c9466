/*
 * Contract for budget control entry points on business bills: requesting, occupying, executing,
 * returning, closing and reopening budget, querying balances, checking whether a bill goes beyond
 * budget, and releasing one entry's budget. Most actions come in parallel overloads that take an
 * entity number with a bill id, DynamicObject values, or lists of bill maps. Results come back as
 * IControlResult or as IBudgetBalance collections. AbstractBgControlCaller implements this
 * interface and validates those input forms.
 */
package kd.epm.eb.control;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlResult;

/** 
 * 预算管控相关接口
 *  
 */
public abstract interface IBgControlCaller
{
    public abstract IControlResult requestBudget(String entityNumber, String bizId, String operation);

    public abstract IControlResult requestBudget(DynamicObject bizObj, String operation);

    public abstract IControlResult requestBudget(DynamicObject[] bizObjects, String operation);

    public abstract IControlResult requestBudget(DynamicObject bizObj, String operation, String batchCtrlGuid);

    /**
     * Each map should carry id, number or billno, and bostype, the keys that the abstract caller's
     * list check requires.
     */
    public abstract IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps);

    public abstract IControlResult executeBudget(List<Map<String, Object>> bizObjMaps);

    /**
     * The extra string argument carries the batch control guid in these overloads; the operation is the method's own.
     */
    public abstract IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String batchCtrlGuid);

    public abstract IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String batchCtrlGuid);

    public abstract IControlResult specialBudget(DynamicObject bizObj, String operation);

    public abstract void returnBudget(String entityNumber, String bizId, String operation);

    public abstract void returnBudget(List<Map<String, Object>> bizObjMaps);

    public abstract void closeBudget(String entityNumber, String bizId, String operation);

    public abstract void closeBudget(List<Map<String, Object>> bizObjMaps);

    public abstract void reopenBudget(String entityNumber, String bizId, String operation);

    public abstract void reopenBudget(List<Map<String, Object>> bizObjMaps);

    public abstract Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId);

    public abstract Collection<IBudgetBalance> queryBalance(DynamicObject bizObj);

    public abstract Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps);

    /**
     * Queries balances from a model id and member maps rather than from a bill; types is a
     * collection of strings.
     */
    public abstract Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types);

    public abstract IControlResult isBeyond(DynamicObject bizObj, String operation);

    /**
     * Works on a single entry of a bill, identified by entryId together with the entity number and
     * bill id.
     */
    public abstract void releaseEntryBudget(String entityNumber, String bizId, String entryId);
}
