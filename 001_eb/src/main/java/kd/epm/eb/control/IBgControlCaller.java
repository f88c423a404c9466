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
    /**
     * Three-string overloads identify the bill by plain values rather than a loaded object.
     */
    public abstract IControlResult requestBudget(String paramString1, String paramString2, String paramString3);

    public abstract IControlResult requestBudget(DynamicObject paramDynamicObject, String paramString);

    public abstract IControlResult requestBudget(DynamicObject[] paramArrayOfDynamicObject, String paramString);

    public abstract IControlResult requestBudget(DynamicObject paramDynamicObject, String paramString1, String paramString2);

    /**
     * Map-list overloads expect "id", "bostype" and "number" or "billno" keys, as checked by the
     * base caller.
     */
    public abstract IControlResult occupationBudget(List<Map<String, Object>> paramList);

    public abstract IControlResult executeBudget(List<Map<String, Object>> paramList);

    /**
     * The extra string argument carries the operation name in these overloads.
     */
    public abstract IControlResult occupationBudget(List<Map<String, Object>> paramList, String paramString);

    public abstract IControlResult executeBudget(List<Map<String, Object>> paramList, String paramString);

    public abstract IControlResult specialBudget(DynamicObject paramDynamicObject, String paramString);

    /**
     * Return, close and reopen report no result, so failures can only surface as exceptions.
     */
    public abstract void returnBudget(String paramString1, String paramString2, String paramString3);

    public abstract void returnBudget(List<Map<String, Object>> paramList);

    public abstract void closeBudget(String paramString1, String paramString2, String paramString3);

    public abstract void closeBudget(List<Map<String, Object>> paramList);

    public abstract void reopenBudget(String paramString1, String paramString2, String paramString3);

    public abstract void reopenBudget(List<Map<String, Object>> paramList);

    public abstract Collection<IBudgetBalance> queryBalance(String paramString1, String paramString2);

    public abstract Collection<IBudgetBalance> queryBalance(DynamicObject paramDynamicObject);

    public abstract Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> paramList);

    /**
     * Balance query by model id with dimension maps and a field collection.
     */
    public abstract Collection<IBudgetBalance> queryBalance(Long paramLong, List<Map<String, String>> paramList, Collection<String> paramCollection);

    public abstract IControlResult isBeyond(DynamicObject paramDynamicObject, String paramString);

    /**
     * Releases budget held at entry level for the identified bill.
     */
    public abstract void releaseEntryBudget(String paramString1, String paramString2, String paramString3);
}
