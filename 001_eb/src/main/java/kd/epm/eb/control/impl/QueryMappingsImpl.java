/*
 * Works out, for a batch of bills of one entity, which budget control settings apply to each bill,
 * and returns them keyed by bill id. It loads the budget model and its control dimensions, reads
 * each bill's organization and business date, and keeps the control schemes whose validity window
 * covers that date. It then loads the bills with every field those schemes and the enabled control
 * processes need. Each loaded bill goes through a balance calculation's preparation step, and the
 * control params it yields become that bill's entry. The shared batch parameter is rewritten for
 * every bill, so the per-bill steps must run in that order.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.control.utils.OQLBuilder;

public class QueryMappingsImpl extends AbstractControlImpl{

	private static final Log log = LogFactory.getLog(QueryBalanceImpl.class);
	
	public QueryMappingsImpl(IBatchControlParameter parameter) {
		super(parameter);
	}
	
	@Override
	protected IBatchControlParameter getParameter() {
		return (IBatchControlParameter)super.getParameter();
	}
	
	public Map<String,List<IBudgetBalance>> queryMappings() {
		getStats().addInfo("begin-queryMappings");
		// Every early exit returns this empty map, so callers get no entry rather than null when
		// the model, registered fields, schemes or bills are missing.
		Map<String,List<IBudgetBalance>> balances = new HashMap<>(10);
		BizModel bizModel;
		try {
			if(getParameter() == null || getParameter().getBizModelId() == null) {
    			return balances;
    		}
			bizModel = ModelUtils.getBizModel(getParameter().getBizModelId());
			if(bizModel == null) {
    			return balances;
    		}
			// An explicit business model id overrides the model's control business model before
			// its control dimensions are queried.
			if(getParameter().getBussModelId() != null) {
				bizModel.setControlBusModelId(getParameter().getBussModelId());
			}
			BgControlUtils.queryControlDimension(bizModel);
			
			getParameter().setBizModel(bizModel);
			// Dimensions are loaded and filtered down to control dimensions only when the query
			// above left the model without any.
			if(bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()) {
				List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel, false);
				dimensions = bizModel.filterControlDims(dimensions);
				bizModel.setDimension(dimensions);
			}
			//组织、日期登记字段
			String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
			// A null result is only noted in the stats; getBizUnitBatch still receives the null
			// array.
			if(props == null) {
				getStats().addInfo("no-RegisterBizUnit");
			}
			
			BgControlData controlData = new BgControlData(getParameter().getBizModel(), null, null, getStats());
			//查询组织、日期字段数据
			Map<String,Object[]> objProps = BgRegisterUtils.getBizUnitBatch(getParameter(), props);
			if(objProps == null || objProps.isEmpty()) {
				getStats().addInfo("no-objProps");
	    		return balances;
			}
			//查询控制方案
			Map<String,Collection<BgControlScheme>> schemes = BgControlSchemeUtils.query(controlData, getParameter().getEntityNumber(), true);
			if(schemes == null || schemes.isEmpty()) {
				getStats().addInfo("no-schemes");
	    		return balances;
			}
			Map<String,Map<String, Collection<BgControlScheme>>> billSchemes = new HashMap<>(objProps.size());
			Set<Long> billIds = new HashSet<>();
			Set<BgControlScheme> hasSchemes = new HashSet<>(schemes.size());
			Long billId = null;
			// Each value holds the organization at index 0 and the business date at index 1; bills
			// missing either, or whose key is not a number, are skipped.
			for(Map.Entry<String, Object[]> entry : objProps.entrySet()) {
				if(entry.getValue() == null || entry.getValue()[0] == null) {
					continue;
				}
				Date bizTime = (Date)entry.getValue()[1];
				if(bizTime == null) {
					continue;
				}
				try{
					billId = Long.parseLong(entry.getKey());
				}catch (Throwable e) {
					log.info("queryMappings-no-Long-Key:" +entry.getKey());
					continue;
				}
				for(Map.Entry<String, Collection<BgControlScheme>> entryScheme: schemes.entrySet()) {
					for(BgControlScheme scheme : entryScheme.getValue()) {
    					// A scheme applies when the bill date lies inside its window, bounds
    					// included: compareTo returning 0 on the effective or invalid time passes,
    					// while an effective time after the date or an invalid time before it
    					// skips the scheme. A null bound leaves that side open.
    					if((scheme.getEffectivetime() != null && scheme.getEffectivetime().compareTo(bizTime) > 0)
    							||(scheme.getInvalidtime() != null && scheme.getInvalidtime().compareTo(bizTime) < 0)) {
    					    continue;
    					}
    					// Matches are grouped by bill key and then by scheme number, so two
    					// schemes that share a number end up in one list for that bill.
    					billSchemes.computeIfAbsent(entry.getKey(), f-> new HashMap<>(10))
    					.computeIfAbsent(scheme.getNumber(), f->new ArrayList<BgControlScheme>(10)).add(scheme);
    					billIds.add(billId);
    					hasSchemes.add(scheme);
					}
				}
			}
			// No bill matched any scheme, so nothing needs loading.
			if(hasSchemes.isEmpty()) {
				return balances;
			}
			//构造查询字段
			Set<String> fields = new HashSet<>(10);
			OQLBuilder oqlBuilder = new OQLBuilder();
			// The builder is reused for each scheme; its comma-separated field list is split and
			// merged into a set, so fields shared by several schemes are requested once.
			for(BgControlScheme scheme : hasSchemes) {
				oqlBuilder.builder(getParameter(), getParameter().getEntityNumber(), controlData, scheme, true);
				fields.addAll(Arrays.asList(oqlBuilder.getFields().split(",")));
			}
			
			//根据流程获取变更字段
			QFBuilder builder = new QFBuilder();
			builder.add(new QFilter("entryentity.bill.fieldtable","=",getParameter().getEntityNumber()));
			builder.add(new QFilter("enable","=",'1'));
			String selectFields = "entryentity.bill.fieldtable, entryentity.runvalue,entryentity.takevalue";
			Collection<Map<String, Object>> processes = null;
	        try (DataSet ds = QueryServiceHelper.queryDataSet("queryProcessFields",
	        		"eb_bgcontrolprocess", selectFields, builder.toArrays(), null)) {
	        	processes = CommonServiceHelper.transDataSet(ds);
	        }
	        if(processes != null) {
	        	for(Map<String, Object> data : processes) {
	        		// Rows are checked again against the entity number before their runvalue and
	        		// takevalue fields are added; null or empty values are ignored.
	        		if(getParameter().getEntityNumber().equals(data.get("entryentity.bill.fieldtable"))) {
	        			String field = data.get("entryentity.runvalue") == null?"":String.valueOf(data.get("entryentity.runvalue"));
	        			if(StringUtils.isNotEmpty(field)) {
	        				fields.add(field);
	        			}
	        			field = data.get("entryentity.takevalue") == null?"":String.valueOf(data.get("entryentity.takevalue"));
	        			if(StringUtils.isNotEmpty(field)) {
	        				fields.add(field);
	        			}
	        		}
	        	}
	        }
	        
	        log.info("queryMappings-fields="+JSONUtils.toString(fields));
			//加载数据
			QFilter filter = new QFilter("id","in",billIds);
			// Only bills with at least one matching scheme are loaded, and only with the collected
			// fields.
			Map<Object,DynamicObject> billMap = BusinessDataServiceHelper.loadFromCache(getParameter().getEntityNumber(), StringUtils.join(fields, ","), filter.toArray());
			if(billMap == null || billMap.isEmpty()) {
				return balances;
			}
			for(DynamicObject bill : billMap.values()) {
				// The lookup relies on the string form of the primary key being equal to the key
				// used in objProps.
				Object[] objProp = objProps.get(String.valueOf(bill.getPkValue()));
				// The batch parameter is shared across bills, so the calc parameter, the schemes
				// and the apply field lists are reset for the current bill before processes are
				// queried and the balance is prepared.
				getParameter().setCalcParameter(new CalcObjectParameter(bill, null));
				
				getParameter().setSchemes(billSchemes.get(String.valueOf(bill.getPkValue())));
				
				// Unlike the model-level control data built above, this one carries the bill's
				// organization and date.
				controlData = new BgControlData(getParameter().getBizModel(), (BizOrgUnit)objProp[0], (Date)objProp[1], getStats());
				getParameter().getDataManager().getApplyFields().clear();
				getParameter().getDataManager().getOccApplyFields().clear();
				//查询单据流程
				BgControlProcessUtils.queryProcessSet(getParameter(), controlData, getParentOrgIds(controlData), getStats());
				getParameter().getDataManager().setWriteOff(null);

				CalcBalance calc = new CalcBalance(getParameter(), controlData, null);
				calc.beforeCalc();
				// Bills whose preparation produces no control params are left out of the result.
				if(calc.getControlParams() == null || calc.getControlParams().isEmpty()) {
					continue;
				}
				balances.put(String.valueOf(bill.getPkValue()), new ArrayList<IBudgetBalance>(calc.getControlParams()));
			}
			
		}finally {
			// Runs on every early return and on exceptions, so the collected stats are always
			// logged.
			getStats().addInfo("end-queryMappings.");
			log.info(getStats().toString());
		}
		return balances;
	}
}
