/*
 * Routes budget-control calls to operation classes. Each public entry point checks its input,
 * builds a new ControlParameter (a BatchControlParameter for mapping queries) and fills it with a
 * calc parameter picked by input shape: entity number plus bill id, a DynamicObject, a list of
 * field maps, a model's member list, or a single entry id. It sets flags on that parameter's
 * control or data manager, then hands it to the matching class: request, return, close, reopen,
 * balance or mapping query, or overrun check. Map-list calls first write a control log, pass its
 * id to the parameter and mark the run non-standard. Nothing is kept between calls except the
 * logger.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.BatchControlParameter;
import kd.epm.eb.control.impl.BeyondBalanceImpl;
import kd.epm.eb.control.impl.CalcBizIdParameter;
import kd.epm.eb.control.impl.CalcEntryIdParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.CalcObjectParameter;
import kd.epm.eb.control.impl.CloseBudgetImpl;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.impl.QueryMappingsImpl;
import kd.epm.eb.control.impl.ReopenBudgetImpl;
import kd.epm.eb.control.impl.RequestBudgetImpl;
import kd.epm.eb.control.impl.ReturnBudgetImpl;

/**
 * 预算控制实现类
 */
public class BgControlCallerImpl extends AbstractBgControlCaller {
    /**
     * Used only by the member-based balance queries, to log submitted or adjusted amounts and any
     * failures they catch.
     */
    private static final Log log = LogFactory.getLog(BgControlCallerImpl.class);

    /**
     * 按单据编号和单据id申请预算
     * 
     * @param entityNumber
     * @param bizId
     * @param operation
     * @return
     */
    @Override
    public IControlResult requestBudget(String entityNumber, String bizId, String operation) {
        // The bill is checked before its operation, so a bad entity number or id is reported
        // first. Only then is a parameter built that locates the bill by number and id.
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        return new RequestBudgetImpl(parameter).requestBudget();
    }

    /**
     * 按动态对象申请预算
     * 
     * @param bizObj
     * @param operation
     * @return
     */
    @Override
    public IControlResult requestBudget(DynamicObject bizObj, String operation) {
        // Unlike the bill-id overload, the calc parameter here wraps the loaded object itself, so
        // the data comes from the object passed in.
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        return new RequestBudgetImpl(parameter).requestBudget();
    }
    
    @Override
    public IControlResult requestBudget(DynamicObject[] bizObjects, String operation) {
    	        checkBizParam(bizObjects);
    	        checkBizParam(operation);
    		return null;
    }
    
    /**
     * Same as the two-argument object overload, except for the batch guid. It is stored as the
     * upstream id only when it is neither null nor empty, so a blank guid leaves the parameter
     * unchanged.
     */
    @Override
    public IControlResult requestBudget(DynamicObject bizObj, String operation,String batchCtrlGuid) {
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        if(StringUtils.isNotEmpty(batchCtrlGuid)) {
        	parameter.getDataManager().setUpstreamId(batchCtrlGuid);
        }
        return new RequestBudgetImpl(parameter).requestBudget();
    }

    @Override
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps) {
        // Passes a null guid, so the shared list method skips the upstream id. The operation
        // string decides that the occupation flag is set rather than the execute flag.
        return requestBudget(bizObjMaps, "occupationBudget", null);
    }

    @Override
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String batchCtrlGuid) {
        return requestBudget(bizObjMaps, "occupationBudget", batchCtrlGuid);
    }

    @Override
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps) {
        // Also shares the list method, with "executeBudget". Any name other than
        // "occupationBudget" leads that method to set the execute flag.
        return requestBudget(bizObjMaps, "executeBudget", null);
    }

    @Override
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String batchCtrlGuid) {
        return requestBudget(bizObjMaps, "executeBudget", batchCtrlGuid);
    }

    @Override
    public IControlResult specialBudget(DynamicObject bizObj, String operation) {
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        // This line is the only difference from the plain object request: calcBalance is switched
        // off on the control manager before RequestBudgetImpl runs.
        parameter.getControlManager().setCalcBalance(false);
        return new RequestBudgetImpl(parameter).requestBudget();
    }

    @Override
    public void returnBudget(String entityNumber, String bizId, String operation) {
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        new ReturnBudgetImpl(parameter).returnBudget();
    }

    @Override
    public void returnBudget(List<Map<String, Object>> bizObjMaps) {
        checkBizParam(bizObjMaps);
        // The control log is written before any parameter is built. Its returned id goes into the
        // ControlParameter constructor, and the log call has already run even if ReturnBudgetImpl
        // later throws.
        long globalId = writeControlLog(bizObjMaps, "returnBudget");
        IControlParameter parameter = new ControlParameter(globalId);
        // Every list-of-maps entry point marks the control manager non-standard. The bill-id and
        // object entry points leave the default.
        parameter.getControlManager().setStandard(false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
        // The list-based calc parameter takes no operation argument, so the operation name is set
        // on the parameter itself. Returns use "delete".
        parameter.setOperation("delete");
        new ReturnBudgetImpl(parameter).returnBudget();
    }

    @Override
    public void closeBudget(String entityNumber, String bizId, String operation) {
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        // Closing by bill goes through the same CloseBudgetImpl that releaseEntryBudget uses. Only
        // the calc parameter differs.
        new CloseBudgetImpl(parameter).closeBudget();

    }

    @Override
    public void closeBudget(List<Map<String, Object>> bizObjMaps) {
        checkBizParam(bizObjMaps);
        // Same order as the list-based return: check, write the log with "closeBudget", then build
        // the parameter from the log id.
        long globalId = writeControlLog(bizObjMaps, "closeBudget");
        IControlParameter parameter = new ControlParameter(globalId);
        parameter.getControlManager().setStandard(false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
        // The log records "closeBudget", but the parameter carries the operation "close".
        parameter.setOperation("close");
        new CloseBudgetImpl(parameter).closeBudget();
    }

    @Override
    public void reopenBudget(String entityNumber, String bizId, String operation) {
        // Only entity number and bill id are checked here. The operation goes into
        // CalcBizIdParameter as given and may be null.
        checkBizParam(entityNumber, bizId);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        new ReopenBudgetImpl(parameter).reopenBudget();
    }

    @Override
    public void reopenBudget(List<Map<String, Object>> bizObjMaps) {
        checkBizParam(bizObjMaps);
        long globalId = writeControlLog(bizObjMaps, "reopenBudget");
        IControlParameter parameter = new ControlParameter(globalId);
        parameter.getControlManager().setStandard(false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
        // For reopen, the log entry and the parameter both use "reopenBudget".
        parameter.setOperation("reopenBudget");
        new ReopenBudgetImpl(parameter).reopenBudget();
    }

    /**
     * 查询预算维度值和预算余额
     * 
     * @param entityNumber
     * @param bizId
     */
    @Override
    public Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId) {
        // The calc parameter gets a null operation because this is a query. The queryBalance flag
        // on the control manager marks the run as a lookup for QueryBalanceImpl.
        checkBizParam(entityNumber, bizId);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
        parameter.getControlManager().setQueryBalance(true);
        return new QueryBalanceImpl(parameter).queryBalance();
    }
    
    /**
     * Passes null for bussModelId; the four-argument overload turns it into 0.
     */
    public Map<String, List<IBudgetBalance>> queryMapping(String entityNumber, Set<String> bizIds, Long bizModelId) {
        return this.queryMapping(entityNumber, bizIds, bizModelId,null);
    }
    
    
    public Map<String, List<IBudgetBalance>> queryMapping(String entityNumber, Set<String> bizIds, Long bizModelId,Long bussModelId) {
    	// A null or empty id set skips all checks and returns a new empty HashMap. It never
    	// reaches QueryMappingsImpl.
    	if(bizIds != null && !bizIds.isEmpty()) {
    		if(bussModelId == null) {
    			// A missing business model id becomes 0L before it is set on the batch parameter,
    			// so the parameter never gets null.
    			bussModelId=0L;
    		}
    		
    		// The first id the set's iterator returns is the only one checked and the only one
    		// used to build the calc parameter. The whole set is still passed in through setBizIds
    		// for the mapping query.
    		String bizId =bizIds.iterator().next();
    		checkBizParam(entityNumber, bizId);
            IBatchControlParameter parameter =new BatchControlParameter();
            // The mapping flag, both model ids and the id set are set on the batch parameter
            // before QueryMappingsImpl is built from it.
            parameter.setNeedMappingData(true);
            parameter.setBizModelId(bizModelId);
            parameter.setBussModelId(bussModelId);
            parameter.setBizIds(bizIds);
            parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
            parameter.getControlManager().setQueryBalance(true);
            return new QueryMappingsImpl(parameter).queryMappings();
    	}else {
    		return new HashMap<>(1);
    	}
   
    }

    /**
     * 查询预算维度值和预算余额
     * 
     * @param bizObj
     * @return Collection<IBudgetBalance>
     */
    @Override
    public Collection<IBudgetBalance> queryBalance(DynamicObject bizObj) {
    	
    	// A null object, or one with no entity type, is sent to
    	// ControlException.errorDynamicObject before anything else is built. The same guard opens
    	// the three object queries below.
    	if(null == bizObj || null == bizObj.getDataEntityType()) {
    		ControlException.errorDynamicObject();
    	}
    	
        IControlParameter parameter = new ControlParameter();
        // There is no operation for a query, so null is passed. QueryBalanceImpl then runs on the
        // object's fields.
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        parameter.getControlManager().setQueryBalance(true);
        return new QueryBalanceImpl(parameter).queryBalance();
    }
    
    /**
     * 查询预算维度成员
     * 
     * @param bizObj
     * @return Collection<IControlParam>
     */
    public Collection<IControlParam> queryDimensionMember(DynamicObject bizObj) {
    	
    	if(null == bizObj || null == bizObj.getDataEntityType()) {
    		ControlException.errorDynamicObject();
    	}
    	
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        parameter.getControlManager().setQueryBalance(true);
        // Builds the same parameter as the object balance query but calls queryDimenMember, so the
        // result is the resolved dimension members rather than balances.
        return new QueryBalanceImpl(parameter).queryDimenMember();
    }
    
    /**
     * 按指定的字段查询预算维度成员
     * 
     * @param bizObj
     * @param appilyValue 追加的字段
     * @return Collection<IControlParam>
     */
    public Collection<IControlParam> queryDimensionMemberBySetFiled(DynamicObject bizObj, Set<String> appilyValue) {
    	
    	if(null == bizObj || null == bizObj.getDataEntityType()) {
    		ControlException.errorDynamicObject();
    	}
    	
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        // Extra field names are added to the apply-field set on the parameter's data manager
        // before QueryBalanceImpl is created from that parameter. Every name in the given set is
        // added.
        parameter.getDataManager().getApplyFields().addAll(appilyValue);
        parameter.getControlManager().setQueryBalance(true);
        return new QueryBalanceImpl(parameter).queryDimenMember();
    }

    /**
     * 查询组织编码
     * 
     * @param bizObj
     * @return Map<String, String>
     */
    public Map<String, String> queryOrgNumber(DynamicObject bizObj) {
    	
    	if(null == bizObj || null == bizObj.getDataEntityType()) {
    		ControlException.errorDynamicObject();
    	}
    	
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        parameter.getControlManager().setQueryBalance(true);
        // Uses the same query setup as the member lookup, but reads organization numbers through
        // queryOrgNumber.
        return new QueryBalanceImpl(parameter).queryOrgNumber();
    }

    /**
     * 查询预算维度值和预算余额
     * 
     * @param bizObjMaps
     * @return Collection<IBudgetBalance>
     */
    @Override
    public Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps) {
    	
    	// A null or empty map list goes to the same error helper as a missing object. Unlike the
    	// other list methods, this query writes no control log.
    	if(null == bizObjMaps || bizObjMaps.isEmpty()) {
    		ControlException.errorDynamicObject();
    	}
    	
        IControlParameter parameter = new ControlParameter();
        parameter.getControlManager().setStandard(false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
        parameter.getControlManager().setQueryBalance(true);
        return new QueryBalanceImpl(parameter).queryBalance();
    }

    /**
     * @param members
     * @return Collection<IBudgetBalance>
     */
    @Override
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
        Collection<String> types) {
        // The rule-view flag defaults to false; no business model id is passed.
        return queryBalance(modelId, members, types, false);
    }

    /**
     * 多维度查询余额
     * 
     * @param modelId
     * @param members
     * @param types
     * @param hasQuerySetRule 是否查看所有控制规则
     * @return Collection<IBudgetBalance>
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
        Collection<String> types, boolean hasQuerySetRule) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        // modelId is unboxed for the == 0 test, so it must not be null. A zero id or no members
        // returns a new empty list without building a parameter.
        if (modelId == 0 || members == null || members.isEmpty()) {
            return balances;
        }

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
        return new QueryBalanceImpl(parameter).queryMemberBalance();
    }

    /**
     * 多维度查询余额
     *
     * @param modelId
     * @param members
     * @param types
     * @param hasQuerySetRule 是否查看所有控制规则
     * @param businessModelId  预算业务模型
     * @return Collection<IBudgetBalance>
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule,Long businessModelId) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        // Same guard as the four-argument overload. The only change is the business model id
        // passed into CalcMemberParameter.
        if (modelId == 0 || members == null || members.isEmpty()) {
            return balances;
        }

        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
        return new QueryBalanceImpl(parameter).queryMemberBalance();
    }

    @Override
    public IControlResult isBeyond(DynamicObject bizObj, String operation) {
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        // validBalance is set so the run only checks whether the amount is over the balance.
        // BeyondBalanceImpl handles it in place of RequestBudgetImpl.
        parameter.getControlManager().setValidBalance(true);
        return new BeyondBalanceImpl(parameter).isBeyond();
    }

    /**
     * 提供给调整方案查询可用余额，查询时带上本次调整的金额和提交的金额；
     * 除控制属性错误外，异常时返回空集合
     *
     * @param modelId
     * @param members
     * @param types
     * @param hasQuerySetRule 是否查看所有控制规则
     * @param businessModelId 预算业务模型
     * @param adjustValueMap  本次调整的金额
     * @param submitValueMap  提交的金额
     * @return
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
        Collection<String> types, boolean hasQuerySetRule, Long businessModelId,
        Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        // The early return is inside the try, and any failure other than the special error code
        // ends at the empty list below. The caller gets an empty result rather than an exception,
        // unlike the activity queries further down.
        try {
            if (modelId == 0 || members == null || members.isEmpty()) {
                return balances;
            }
            
            // Both amount maps are logged as JSON before sorting, so the input is logged even if
            // the sort fails.
            log.info("adjustCheck adjustValueMap "+JSONUtils.toString(adjustValueMap)+" submitValueMap "+JSONUtils.toString(submitValueMap));

            // Sorting changes the caller's list in place, so the list must be modifiable. If it is
            // not, the generic catch below logs the error and the method returns the empty list.
            sortMembersByPeriod(modelId, members);

            IControlParameter parameter = new ControlParameter();
            // The adjust-check flag and both amount maps go on the parameter before the calc
            // parameter is set. QueryBalanceImpl gets them along with the members.
            parameter.setHasAdjustCheck(true);
            parameter.setAdjustValueMap(adjustValueMap);
            parameter.setSubmitValueMap(submitValueMap);

            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            // A KDBizException with code "EB090002" is rethrown as a new KDBizException carrying
            // only its message. Any other KDBizException is logged and falls through to return the
            // empty list.
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            log.error("adjustment check error", e);
        } catch (Exception e) {
            log.error("adjustment check error", e);
        }
        return balances;
    }

    /**
     * 按单据编号排序，同一单据内按年度、期间（或预算期间）排序
     * 
     * @param modelId
     * @param members
     */
    private void sortMembersByPeriod(Long modelId, List<Map<String, String>> members) {
        // Reads the model from the cache to choose the sort key. EB models sort by Year and Period
        // members; other models sort by BudgetPeriod.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
        // The comparison is lexicographic. Rows of different bills sort by bill number alone, so
        // bill "A" comes before "B" whatever their periods. Collections.sort is stable, so rows
        // that compare equal keep their input order.
        Collections.sort(members, (map1, map2) -> {
            int result = 0;
            String billNumber1 = map1.get("billNumber");
            String billNumber2 = map2.get("billNumber");
            if (StringUtils.equals(billNumber1, billNumber2)) {
                if (modelByEB) {
                    String year1 = map1.get(SysDimensionEnum.Year.getNumber());
                    String year2 = map2.get(SysDimensionEnum.Year.getNumber());
                    String period1 = map1.get(SysDimensionEnum.Period.getNumber());
                    String period2 = map2.get(SysDimensionEnum.Period.getNumber());
                    // The year is compared only when both rows have one. For example, equal years
                    // with periods "P01" and "P02" give a negative result, so "P01" comes first.
                    if (StringUtils.isNotEmpty(year1) && StringUtils.isNotEmpty(year2)) {
                        result = year1.compareTo(year2);
                        if (result == 0 && StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)) {
                            result = period1.compareTo(period2);
                        }
                    } else if (StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)) {
                        result = period1.compareTo(period2);
                    }
                } else {
                    String budgetPeriod1 = map1.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    String budgetPeriod2 = map2.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // For non-EB models, rows whose budget period is missing on either side
                    // compare as equal.
                    if (StringUtils.isNotEmpty(budgetPeriod1) && StringUtils.isNotEmpty(budgetPeriod2)) {
                        result = budgetPeriod1.compareTo(budgetPeriod2);
                    }
                }
            } else {
                // This branch is reached whenever the bill numbers differ, and it orders rows by
                // the first row's bill number against the second's.
                result = billNumber1.compareTo(billNumber2);
            }
            return result;
        });
    }

    /**
     * 业务活动查询余额
     * @param modelId
     * @param members
     * @param types
     * @param hasQuerySetRule 是否查看所有控制规则
     * @param hasQueryActControlRule 是否查业务活动控制规则
     * @return
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
        Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        // Unlike the adjust query, every failure here is rethrown. The special code keeps its
        // message; anything else is logged and replaced by a generic localized "query available
        // balance failed" error.
        try {
            if (modelId == 0 || members == null || members.isEmpty()) {
                return balances;
            }

            IControlParameter parameter = new ControlParameter();
            // The activity-rule flag is set as passed in. No submitted amounts are used, and the
            // members are not sorted first.
            parameter.setHasQueryActControlRule(hasQueryActControlRule);

            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            log.error("query members balance by control rule error", e);
            throw new KDBizException(
                ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
        } catch (Exception e) {
            log.error("query members balance by control rule error", e);
            throw new KDBizException(
                ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
        }
    }


    /**
     * 业务活动查询余额
     * @param modelId
     * @param members
     * @param types
     * @param hasQuerySetRule 是否查看所有控制规则
     * @param hasQueryActControlRule 是否查业务活动控制规则
     * @param businessModelId 预算业务模型
     * @return
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId) {
        // Same flow as the five-argument activity query; only the business model id is added to
        // CalcMemberParameter.
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (modelId == 0 || members == null || members.isEmpty()) {
                return balances;
            }

            IControlParameter parameter = new ControlParameter();
            parameter.setHasQueryActControlRule(hasQueryActControlRule);

            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            log.error("query members balance by control rule error", e);
            throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
        } catch (Exception e) {
            log.error("query members balance by control rule error", e);
            throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
        }
    }


    /**
     * 业务活动查询余额，并计入提交的金额
     * @param modelId
     * @param members
     * @param types
     * @param hasQuerySetRule
     * @param hasQueryActControlRule
     * @param submitValueMap 提交的金额
     * @return
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Map<String, BigDecimal> submitValueMap) {
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (modelId == 0 || members == null || members.isEmpty()) {
                return balances;
            }

            log.info("query members balance by control rule and budget occupation submitValueMap "+JSONUtils.toString(submitValueMap));

            IControlParameter parameter = new ControlParameter();
            parameter.setHasQueryActControlRule(hasQueryActControlRule);
            // Overloads that take submitted amounts always turn on the budget-occupation variant
            // of the activity-rule lookup, as well as passing the amount map.
            parameter.setHasQueryActControlRuleByBudOcc(true);
            parameter.setSubmitValueMap(submitValueMap);

            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            log.error("query members balance by control rule and budget occupation error", e);
            throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
        } catch (Exception e) {
            log.error("query members balance by control rule and budget occupation error", e);
            throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
        }
    }


    /**
     * 业务活动查询余额，并计入提交的金额
     * @param modelId
     * @param members
     * @param types
     * @param hasQuerySetRule
     * @param hasQueryActControlRule
     * @param businessModelId 预算业务模型
     * @param submitValueMap 提交的金额
     * @return
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId, Map<String, BigDecimal> submitValueMap) {
        // Same as the previous overload, with the business model id passed through to
        // CalcMemberParameter. Errors are handled the same way.
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (modelId == 0 || members == null || members.isEmpty()) {
                return balances;
            }

            log.info("query members balance by control rule and budget occupation submitValueMap "+JSONUtils.toString(submitValueMap));

            IControlParameter parameter = new ControlParameter();
            parameter.setHasQueryActControlRule(hasQueryActControlRule);
            parameter.setHasQueryActControlRuleByBudOcc(true);
            parameter.setSubmitValueMap(submitValueMap);

            parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
            log.error("query members balance by control rule and budget occupation error", e);
            throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
        } catch (Exception e) {
            log.error("query members balance by control rule and budget occupation error", e);
            throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
        }
    }


    /**
     * 释放分录预算
     * 
     * @param entityNumber 单据number
     * @param bizId 单据id
     * @param entryId 需要释放的分录Id
     */
    @Override
    public void releaseEntryBudget(String entityNumber, String bizId, String entryId) {
        // Nothing is checked and no log is written. The entry-level calc parameter narrows the
        // same close flow to the one entry id given.
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
        new CloseBudgetImpl(parameter).closeBudget();

    }

    /**
     * 集合的预算业务对象
     * 
     * @param bizObjMaps 业务对象
     * @param operation 操作
     * @param batchCtrlGuid 上游id
     * @return IControlResult
     */
    private IControlResult requestBudget(List<Map<String, Object>> bizObjMaps, String operation, String batchCtrlGuid) {
        // Shared by the occupation and execute entry points. It checks the list, writes the log
        // under the operation name, and builds the parameter from the log id.
        checkBizParam(bizObjMaps);
        long globalId = writeControlLog(bizObjMaps, operation);
        IControlParameter parameter = new ControlParameter(globalId);
        parameter.getControlManager().setStandard(false);
        // Only "occupationBudget" sets the occupation flag. Every other name sets the execute
        // flag, and a call never has both.
        if ("occupationBudget".equals(operation)) {
            parameter.getControlManager().setOccupation(true);
        } else {
            parameter.getControlManager().setExecute(true);
        }
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
        parameter.setOperation(operation);
        // Only a null guid is skipped here, so an empty string is still stored as the upstream id.
        // The object overload skips empty values as well.
        if(batchCtrlGuid != null) {
        	parameter.getDataManager().setUpstreamId(batchCtrlGuid);
        }
        return new RequestBudgetImpl(parameter).requestBudget();

    }

 

}
