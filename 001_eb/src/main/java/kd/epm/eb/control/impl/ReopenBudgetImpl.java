/*
 * Reopens budget occupation for a business id whose occupation was closed. Closed-occupation
 * records are turned into reopen records with negated amounts. The resulting control params are
 * checked against current balances, and only if none goes beyond budget are the reopen records
 * written to OLAP and the closed records deleted in a new transaction.
 */
package kd.epm.eb.control.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.calc.ControlLock;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;

/** 
 * @Description 变更重启预算
 **/
public class ReopenBudgetImpl extends ControlLock {
	
	private IControlParameter parameter = null;
	
	public ReopenBudgetImpl(IControlParameter parameter) {
		this.parameter = parameter;
	}
	
	
    /**
     * Falls back to a fresh default ControlParameter when none was supplied, so this getter never
     * returns null.
     */
    @Override
    public IControlParameter getParameter() {
	    if(this.parameter == null) {
		    this.parameter = new ControlParameter();
	    }
        return this.parameter;
    }
	
	
	private static final Log log = LogFactory.getLog(ReopenBudgetImpl.class);
	/**
	 * Created anew by each reopenBudget call and read by lockDo1, so lockDo1 depends on
	 * reopenBudget having run first.
	 */
	private LogStats stats;
	
	public void reopenBudget(){
		stats = new LogStats("budget-control-log : ");
		stats.addInfo("begin reopenBudget.");
		stats.addInfo(getParameter().getEntityNumber());
		stats.addInfo(getParameter().getBizId());
		
		if(getParameter() == null ){
			ControlException.errorControlParameter();
		}
		
		Set<String> bizIds = new HashSet<>();
		bizIds.add(getParameter().getBizId());
		List<BgControlRecord> records = BgControlRecordUtils.query(bizIds);
		//只保留关闭占用
		Set<BgControlRecord> closedRecords = records.stream().filter(k -> BgControlRecord.OccupationType.CLSOCC.getNumber().equals(k.getOccType())).collect(Collectors.toSet());
		// With no closed occupation there is nothing to reopen, so no balance check or write
		// happens.
		if(closedRecords.isEmpty()){
			return;
		}
		
		// One timestamp is shared by every reopen record created in this call.
		Date createTime = new Date();
		Map<Long,BizModel> bizModelMap = Maps.newHashMapWithExpectedSize(closedRecords.size());
		List<BgControlRecord> reopenRecords = new ArrayList<>(closedRecords.size());
		for(BgControlRecord record : closedRecords){
			// Models are collected once per id for the later OLAP save and rollback.
			if(!bizModelMap.containsKey(record.getBizModel().getId())){
				bizModelMap.put(record.getBizModel().getId(), record.getBizModel());
			}
			BgControlRecord newRecord =  BgControlRecord.createFromControlParam(record,createTime, getParameter().getOperation());
			newRecord.setOccType(BgControlRecord.OccupationType.REPOCC.getNumber());
			// The reopen record carries the closed amount with its sign flipped; for example, 100
			// becomes -100.
			newRecord.setAmount(record.getAmount().negate());
			reopenRecords.add(newRecord);
		}
		
		List<IControlParam> controlParams = BgControlRecord.createControlParam(getParameter(), reopenRecords);
		// Arguments are passed by position: control params, models by id, reopen records and
		// closed records, which lockDo1 casts back in that order.
		lockDo1(controlParams, bizModelMap, reopenRecords, closedRecords);
		
	}
	

	public Set<Long> getLockKeys() {
		return null;
	}

	public Long getLockMainKey() {
		return null;
	}

	public long getLockTimestamp() {
		return 0;
	}

	public void handler() {
	
	}

	public Object beforeLock() {
		return null;
	}

	public void lockDo(Object lockObject) {
	
	}
	
	public void lockDo1(Object... lockObject) {
		List<IControlParam> controlParams = (List<IControlParam>)lockObject[0];
		// The model of the first control param is used for the whole batch, so the list must not
		// be empty.
		BgControlData controlData = new BgControlData(controlParams.get(0).getBizModel(), null, null, stats);
		BgControlParamUtils.get().setParameter(getParameter()).fillMembers(controlData,controlParams);
		
		//根据申请及控制的科目维度获取相关逻辑规则
		BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);
		
		CalcBalance calcbalance = new CalcBalance(getParameter(), controlData, null);
		calcbalance.getControlParams().addAll(controlParams);
	
		List<Map<String,Map<String,Member>>> members = calcbalance.builderMembers(controlData.getBizModel().getDimensions(),controlParams);
		//聚合成科目维度
		calcbalance.aggregate(controlParams,members);
		//创建olap连接，查询余额
		calcbalance.queryOlap(controlData.getBizModel().getDimensions(),members);
		
		//计算控制
		for(IControlParam controlParam : controlParams) {
			// Params without a setting, or whose setting reports isBeyond true, are marked not
			// beyond budget and skip the calculation.
			if(controlParam.getSetting() == null || controlParam.getSetting().isBeyond()) {
				controlParam.setBeyondBudget(false);
				continue;
			}
			controlParam.calc(null,null,new HashMap<>(16),new ArrayList<>(16));
		}
		// A single param beyond budget fails the whole reopen before anything is written.
		if(controlParams.stream().anyMatch(k -> k.isBeyondBudget())){
			throw new KDBizException(ResManager.loadKDString("重启预算失败，预算余额不足。",  "ReopenBudgetImpl_1",  "epm-eb-business" ));
		}
		
		Map<Long,BizModel> bizModelMap = (Map<Long,BizModel>)lockObject[1];
		List<BgControlRecord> reopenRecords = (List<BgControlRecord>)lockObject[2];
		Set<BgControlRecord> closedRecords = (Set<BgControlRecord>)lockObject[3];
		//开启重占事务
		try(TXHandle tx = TX.requiresNew("eb/CloseBudgetImpl/reopeeeenBudget")){
			// requiresNew keeps the save and the delete apart from any transaction the caller
			// already holds.
			try {
				
				// Reopen records are saved before the closed ones are deleted, so a failure in
				// either step reaches the rollback below.
				BgControlRecordUtils.batchSaveOlap(bizModelMap.values(), reopenRecords);
				BgControlRecordUtils.delete(closedRecords);
				
			}catch (Exception ex) {
				//回滚已写入的olap占用记录
				log.error("budget-control-log : closeBudget - save bgRecord error :" , ex);
				tx.markRollback();
				// Besides marking the transaction for rollback, the entries written by
				// batchSaveOlap are reversed with backOlap before the exception is rethrown.
				BgControlRecordUtils.backOlap(bizModelMap.values(),reopenRecords);
				throw ex;
			}
		}
	}
}
