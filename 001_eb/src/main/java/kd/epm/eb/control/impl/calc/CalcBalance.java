/*
 * Computes budget-control balances: it turns a business document, or caller-supplied member lists,
 * into control parameters, gathers the budget-side and actual-side dimension members those
 * parameters touch, reads the matching amounts from the cube and writes them back into each
 * parameter. The document path runs beforeCalc, which loads control dimensions, builds parameters
 * from control schemes, adds write-off parameters, rejects non-leaf members and collects members;
 * lockDo then aggregates, queries and fills values under an optional LockHandler. calcMember does
 * the same work for member lists, without the lock. The controlParams list and the members field
 * are the state that beforeCalc fills and lockDo consumes. Amounts are matched to parameters
 * through "!"-joined dimension_member data keys, and swapping the AuditTrail segment to
 * BudgetOccupation finds in-transit occupation.
 */
package kd.epm.eb.control.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.common.utils.obj.ObjectValueToMap;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.OQLBuilder;
import kd.epm.eb.control.utils.WriteOffsUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Both interfaces are declared, but run() has an empty body; the work is reached through call(),
 * queryBudget(), queryMemberBudget() and the other query methods, each of which reads the
 * parameter and control data given to the constructor.
 */
public class CalcBalance implements Runnable,Callable<Collection<IControlParam>> {
	
	private static final Log log = LogFactory.getLog(CalcBalance.class);
	/**
	 * May be null; calc() checks it before tryLock and before unlock, so a null handler runs the
	 * computation without any locking.
	 */
	private LockHandler handler = null;
	
	public LockHandler getHandler() {
		return handler;
	}

	//构建参数
	private IControlParameter parameter = null;
	protected IControlParameter getParameter(){
		return this.parameter;
	}
	//控制的数据
	private BgControlData controlData = null;
	protected BgControlData getControlData(){
		return this.controlData;
	}
	
	/**
	 * Stores the three collaborators as given, without null checks; calc, beforeCalc, calcMember
	 * and the query methods test parameter and controlData instead and fall back to an empty or
	 * null result when either is missing.
	 */
	public CalcBalance(IControlParameter parameter, BgControlData controlData,LockHandler handler){
		this.parameter = parameter;
		this.controlData = controlData;
		this.handler = handler;
	}
	
	//控制参数
	private Collection<IControlParam> controlParams = new LinkedList<>();
	/**
	 * Returns the live list, not a copy. beforeCalc, queryDimensionMember and calcMember append to
	 * it and nothing here clears it, so a second run on the same instance keeps the entries of the
	 * first.
	 */
	public Collection<IControlParam> getControlParams(){
		return this.controlParams;
	}
	
	/**
	 * 执行计算类
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Collection<IControlParam> call() {
		// Same result as calc(); any Throwable, errors included, is logged and then rethrown
		// unchanged so the executor or caller still sees the failure.
		Collection<IControlParam> result = null;
		try {
			result = calc();
			return result;
		} catch(Throwable ex) {
			log.error(ex);
			throw ex;
		}
	}
	
	/**
	 * 结算单查询预算可用余额
	 * 执行计算类
	 */
	public Collection<IControlParam> queryBudget() {
		// Shares call()'s path exactly: calc() under the lock, with the Throwable logged and
		// rethrown.
		Collection<IControlParam> result = null;
		try {
			result = calc();
			return result;
		} catch (Throwable ex) {
			log.error(ex);
			throw ex;
		}
	}
	
	/**
	 * Member-list entry point: no business document is read; the members come from the
	 * CalcMemberParameter held by the parameter.
	 */
	public Collection<IControlParam> queryMemberBudget(){
		return calcMember();
	}
	
	/**
	 * Returns the mapped org number and the model id for the document, or null when parameter or
	 * control data is missing. Control dimensions are loaded first because builderOrgParams reads
	 * the Entity dimension from the model's dimension map.
	 */
	public Map<String, String> queryOrgMember() {
		if (this.getParameter() != null && this.getControlData() != null) {
			//初始化一些参数
			if (this.getControlData().getBizModel().getDimensions() == null || this.getControlData().getBizModel().getDimensions().isEmpty()) {
				// Dimensions are loaded only when the model has none yet, so a model already
				// carrying dimensions is used as it is; beforeCalc and calcMember use the same
				// guard.
				List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(this.getControlData().getBizModel(), false);
				dimensions = this.getControlData().getBizModel().filterControlDims(dimensions);//过滤非控制维度
				this.getControlData().getBizModel().setDimension(dimensions);
			}
			
			// Registers the model in the data manager's model map under its id, replacing any
			// earlier entry with that id, before any parameter is built.
			parameter.getDataManager().getModel().put(this.getControlData().getBizModel().getId(), this.getControlData().getBizModel());
			
			return builderOrgParams();
		}
		
		return null;
	}
	
	/**
	 * 计算并返回结算单查询预算可用余额时各个维度的成员
	 * @return
	 */
	public Collection<IControlParam> queryDimensionMember() {
		// Builds and leaf-checks the parameters like beforeCalc but stops there: no write-off
		// parameters, no member collection, no aggregation and no cube query, so the returned
		// parameters carry members but no amounts.
		if (this.getParameter() != null && this.getControlData() != null) {
			//初始化一些参数
			if (this.getControlData().getBizModel().getDimensions() == null || this.getControlData().getBizModel().getDimensions().isEmpty()) {
				List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(this.getControlData().getBizModel(), false);
				dimensions = this.getControlData().getBizModel().filterControlDims(dimensions);//过滤非控制维度
				this.getControlData().getBizModel().setDimension(dimensions);
			}
			
			parameter.getDataManager().getModel().put(this.getControlData().getBizModel().getId(), this.getControlData().getBizModel());
			// A model that is not EB-by-model must have a control manager id; null and 0 both
			// count as missing and are reported through errorNoControlDimension before any
			// parameter is built.
			if (!this.getControlData().getBizModel().isEBByModel() && (this.getControlData().getBizModel().getControlManagerId() == null
							|| this.getControlData().getBizModel().getControlManagerId() == 0)) {
				ControlException.errorNoControlDimension();
			}
			
			// This is the instance's own controlParams list, so the built parameters are appended
			// to it and returned by reference.
			Collection<IControlParam> tempControlParams = this.getControlParams();
			tempControlParams.addAll(builderParams());
			
			checkControlParams(this.getControlData().getBizModel(), tempControlParams);
			
			return tempControlParams;
		}
		
		return null;
	}

	@Override
	public void run() {
		
	}
	
	/**
	 * Output of builderMembers, read by lockDo: index 0 holds the budget-side members and index 1
	 * the actual-side members, each keyed by dimension number and then member number. It stays
	 * null until beforeCalc runs and is an empty list when there is nothing to query.
	 */
	private List<Map<String, Map<String,Member>>> members = null;
	
	/**
	 * Order matters here: dimensions must be on the model before builderParams and builderMembers
	 * read them, write-off parameters are derived from the parameters already built, and the leaf
	 * check and member collection then cover both kinds.
	 */
	public void beforeCalc() {
		if (this.getParameter() != null && this.getControlData() != null) {
		
			this.getControlData().getStats().addInfo("begin calc Balance.");
			//builder Dimension Member
			if (this.getControlData().getBizModel().getDimensions() == null || this.getControlData().getBizModel().getDimensions().isEmpty()) {
				List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(this.getControlData().getBizModel(), false);
				dimensions = this.getControlData().getBizModel().filterControlDims(dimensions);//过滤非控制维度
				this.getControlData().getBizModel().setDimension(dimensions);
			}
			
			parameter.getDataManager().getModel().put(this.getControlData().getBizModel().getId(), this.getControlData().getBizModel());
			if (!this.getControlData().getBizModel().isEBByModel() && (this.getControlData().getBizModel().getControlManagerId() == null
							|| this.getControlData().getBizModel().getControlManagerId() == 0)) {
				ControlException.errorNoControlDimension();
			}
			
			controlParams.addAll(builderParams());
			getControlData().getStats().add("end builder params.");		
			
			//存在对冲时追加对冲参数
			if (this.getParameter().getDataManager().hasWriteOff() && WriteOffsUtils.verifyWriteOffs(this.getParameter())) {
				controlParams.addAll(WriteOffsUtils.get().builderParams(this.getParameter(), this.getControlData(), controlParams));		//获取对冲参数
				getControlData().getStats().add("end builder writeOffs params.");	
			}
			
			//check ControlParams
			checkControlParams(this.getControlData().getBizModel(), controlParams);
			
			//builder dimensions members OLAP member
			members = builderMembers(this.getControlData().getBizModel().getDimensions(), controlParams);
			getControlData().getStats().add("end builderMembers.");		
		}
	}
	
	/**
	 * The lock is taken after parameters and members are built and before aggregation and the
	 * query, and released once the balances are read.
	 */
	protected Collection<IControlParam> calc() {
		if (this.getParameter() != null && this.getControlData() != null) {	
			beforeCalc();
			
			// tryLock is called outside the try block, so if it throws, the finally block and its
			// unlock are never reached; once it returns, unlock runs whether lockDo succeeds or
			// fails.
			if (this.getHandler() != null) this.getHandler().tryLock();
			try {
				return lockDo();
			} finally {
				if (this.getHandler() != null) this.getHandler().unlock();
			}
			
		}
		return controlParams;
	}
	
	/**
	 * Uses the controlParams and members filled by beforeCalc; called without it, both are empty
	 * or null, aggregate and queryOlap return at their guards and the empty list comes back.
	 */
	public Collection<IControlParam> lockDo() {
		
			aggregate(controlParams, members);
			getControlData().getStats().add("end aggregate.");		
		    
			queryOlap(this.getControlData().getBizModel().getDimensions(), members);
			this.getControlData().getStats().addInfo("end calc Balance.");
		    
		    Collection<IControlParam> params = getControlParams();
		    if(params != null && !params.isEmpty()){
		    	// The manager flags are read once per run from the entity number and the business
		    	// org id, and the same check-permission value is then set on every parameter.
		    	boolean [] _param = BgContParamUtils.getManagerParam(getParameter().getEntityNumber(), getControlData().getBizOrgUnit().getOrgId());
		    	boolean isCheckPermission = BgContParamUtils.isShowCheckMemPermission(_param);
		    	for(IControlParam param : params){
		    		param.setCheckPermission(isCheckPermission);
		    	}
		    }
		    
			return params;
		 
	}
	
	/**
	 * Maps the document's org unit to an Entity member number through the control scheme. It
	 * returns an empty map when the filtered document or its property list is empty, and null
	 * after reporting a missing dimension mapping when no scheme is found.
	 */
	protected Map<String, String> builderOrgParams() {
		Map<String, Collection<BgControlScheme>> schemes = BgControlSchemeUtils.query(this.getControlData(), getParameter().getEntityNumber());
		if (schemes != null && !schemes.isEmpty()) {
			DynamicObject model = null;
			Map<String,String> map = new HashMap<>(2);
			OQLBuilder oqlBuilder = new OQLBuilder();
			// Only the first scheme of the first scheme group is used; with several, which one
			// that is depends on the iteration order of the map and collection returned by the
			// query.
			BgControlScheme scheme = schemes.values().iterator().next().iterator().next();
			String orgUnitFields = scheme.getOrgUnitFields();
			String orgUnitExtFields = scheme.getOrgUnitExtFields();
			// The document is filtered with the OQLBuilder's filter arrays, then read for the org
			// unit field and its extension field; the first resulting map supplies both values.
			model = ObjectUtils.filterObject(getParameter().getBizObj(), oqlBuilder.getBuilder().toArrays(), true);
			if (model == null) {
				return map;
			}
			List<Map<String, Object>> propsMap = ObjectUtils.toMap(model, new String[] {orgUnitFields, orgUnitExtFields});
			
			if (propsMap.isEmpty()) {
				return map;
			}
			Map<String, Object> propMap = propsMap.get(0);
			Dimension dimension = this.getControlData().getBizModel().getDimensionMap().get(SysDimensionEnum.Entity.getNumber());
			Member member = new Member(dimension);
			
			Object obj = propMap.get(orgUnitFields);
			if (obj instanceof DynamicObject) {
				DynamicObject o = (DynamicObject)obj;
				member.setNumber(o.getString("number"));
			}
			else {
				// When the org field value is not a DynamicObject, errorOrgNoDynamicObject is
				// reported and the member keeps no number.
				ControlException.errorOrgNoDynamicObject();
			}
			
			// mapping(true, ...) returns an object whose member array's second element supplies
			// the number put under "orgNumber".
			Member[] _member = scheme.mapping(true, member, propMap).member;
			String number = _member[1].getNumber();

			map.put("orgNumber", number);
			map.put("modelId",this.getControlData().getBizModel().getId().toString());
			return map;
		}
		//控制器没有查询到控制方案对应的组织维度，抛出异常。
		ControlException.notDimensionMapping(this.getControlData().getBizModel(), this.getParameter().getEntityNumber());
		return null;
	}
	
	/**
	 * Builds the parameters from the document through the control schemes, taken from a batch
	 * parameter when present and otherwise queried. Each scheme group needs one matching scheme:
	 * schemes are tried in order and the first whose rows survive the condition and yield a
	 * non-null parameter collection wins. A group where no scheme had rows reports a missing
	 * dimension mapping.
	 */
	protected Collection<IControlParam> builderParams() {
		//控制方案
		Map<String, Collection<BgControlScheme>> schemas = null; 
		
		if (this.getParameter() instanceof IBatchControlParameter) {
			schemas = ((IBatchControlParameter) this.getParameter()).getSchemes();
		}
		else {
			schemas = BgControlSchemeUtils.query(this.getControlData(), getParameter().getEntityNumber());
		}
		if (schemas == null || schemas.isEmpty()) {
			ControlException.notDimensionMapping(this.getControlData().getBizModel(), this.getParameter().getEntityNumber());
		}
		
		//业务单据
		DynamicObject model = null;
		boolean hasSchema = false;
		List<Map<String, Object>> propsMap = new LinkedList<>();
		OQLBuilder oqlBuilder = new OQLBuilder();
		Collection<IControlParam> controlParams = new LinkedList<>();
		if (schemas != null && !schemas.isEmpty()) {
			//数据集匹配，按单据类型进行匹配
			for (Collection<BgControlScheme> subSchemes : schemas.values()) {
				// Reset for each group, so every group must find its own matching scheme.
				hasSchema = false;
				for (BgControlScheme schema : subSchemes) {
					String parseErrMsg = null;
					// Cleared for each scheme. obj2Map.execute below can assign a new list to the
					// variable; later clears and copies act on whichever list it holds at that
					// moment.
					propsMap.clear();
					// Rebuilds the OQL fields, filter and property map for this scheme; everything
					// below reads the builder's current state.
					oqlBuilder.builder(getParameter(), this.getParameter().getEntityNumber(), this.getControlData(), schema, true);
					if(getParameter().getControlManager().isStandard()){
						if(getParameter().getBizObj() == null) {//有可能为空的
							// Standard control with no document object: rows are read from the
							// database with the scheme's filter, and are copied out before
							// try-with-resources closes the DataSet.
							DataSet ds = QueryServiceHelper.queryDataSet("queryBizBill",
									getParameter().getEntityNumber(), oqlBuilder.getFields(), oqlBuilder.getBuilder().toArrays(), null);
							try(DataSet dataSet = ds){
								propsMap.addAll(CommonServiceHelper.transDataSet(ds));
							}
						}else{
							// With a document object, only that object is tested against the
							// filter; a null result leaves propsMap empty and the scheme is
							// skipped at the empty check.
							model = ObjectUtils.filterObject(getParameter().getBizObj(), oqlBuilder.getBuilder().toArrays(), true);
							if(model != null) {
								ObjectValueToMap obj2Map = new ObjectValueToMap();
								propsMap = obj2Map.execute(model, oqlBuilder.getFields().split(","));
								// Conversion errors are joined with CRLF but thrown only after the
								// condition filter, and only when rows remain; a scheme whose rows
								// are all filtered out is skipped without raising them.
								if(!obj2Map.getErrorMessage().isEmpty()){
									parseErrMsg = StringUtils.join(obj2Map.getErrorMessage(), "\r\n");
								}
							}
						}
					}else{
						Entry<String,Object> entry = null;
						Map<String,Object> propMap = null;
						// Non-standard control supplies plain maps; each is copied with
						// lower-cased keys, so later field lookups see lower-case names whatever
						// casing the caller used.
						for(Map<String,Object> bizObj : getParameter().getBizObjMaps()){
							propMap = Maps.newHashMapWithExpectedSize(bizObj.size());
							for(Iterator<Entry<String,Object>> iter = bizObj.entrySet().iterator();iter.hasNext();){
								entry = iter.next();
								propMap.put(entry.getKey().toLowerCase(), entry.getValue());
							}
							propsMap.add(propMap);
						}
					}
					// Any failure while serializing the rows for the log is swallowed, so logging
					// never stops parameter building.
					try {
						log.info("budget-control-log : " + JSONUtils.toString(propsMap));
					}
					catch (Throwable e) {
					}
					
					//构建控制参数
					if (StringUtils.isNotEmpty(schema.getCondition())) {
						// The gate is the condition text, but rows are tested with the scheme's
						// filter. One evaluator is reused: setValues loads each row as the
						// variable set before the run. Three rows of which only the second passes
						// leave propsMap holding just that row.
						getControlData().getStats().addInfo("begin-run-condition.");
						log.info("budget-control-log : " + schema.getCondition());
						List<Map<String, Object>> _filterProps = Lists.newArrayListWithCapacity(propsMap.size());
						ConditionUtils utils = ConditionUtils.get();
						Map<String, Object> variable;
						boolean ok = false;
						ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
						for (Iterator<Map<String, Object>> it = propsMap.iterator(); it.hasNext(); ) {
						    variable = it.next();
						    evaluator.setValues(variable);
						    ok = utils.run(schema.getFilter(), evaluator);
						    if (ok) {
						    	_filterProps.add(variable);
						    }
						}	
						// Survivors are copied back into the same list object rather than
						// replacing it.
						propsMap.clear();
						propsMap.addAll(_filterProps);
						getControlData().getStats().add("end-run-condition.");
					}
					// No rows for this scheme: move on to the next scheme of the group without
					// marking the group matched.
					if(propsMap.isEmpty())continue;
					if(parseErrMsg != null)throw new KDBizException(parseErrMsg);
					checkPropMap(getParameter(),oqlBuilder,schema,propsMap);
					// Set before the parameters are built, so a group whose matching schemes all
					// return null still passes the group check and adds nothing.
					hasSchema = true;
					if (schema.hasMapping(this.getControlData().getBizModel())) {
						schema.loadMapping(this.getControlData().getBizModel());
					}
					
					// The first scheme that yields non-null parameters ends the group's loop;
					// later schemes in that group are not tried.
					Collection<IControlParam> _params = builderParams(getParameter(), schema, this.getControlData(), oqlBuilder.getProps(), propsMap);
					if (_params != null) {
						controlParams.addAll(_params);		
						break;
					} 
				}
				
				if (!hasSchema) {
					ControlException.notDimensionMapping(this.getControlData().getBizModel(), this.getParameter().getEntityNumber());
				}
				
			}
		}
		
		return controlParams;
	}
	
    /**
     * 检查字段对应的属性值是否为空,这里检查的字段包括维度属性字段和业务字段
     * @param parameter
     * @param oqlBuilder
     * @param schema
     * @param propsMap
     */
    protected void checkPropMap(IControlParameter parameter,OQLBuilder oqlBuilder,BgControlScheme schema,List<Map<String, Object>> propsMap){
    	// Checks that the id field, the bill-number field and every OQL property field have
    	// non-null values in every row; property keys entryProp and entrySeqProp, keys starting
    	// with userdefined and keys ending with Ext are not checked. A null parameter or no rows
    	// is reported with the no-argument propValueIsNull.
    	if(parameter == null
    			|| propsMap == null
    			|| propsMap.isEmpty()){
    		ControlException.propValueIsNull();
    		return;
    	}
    	// The set holds field names taken from the property values, which are then compared with
    	// the row keys.
    	Set<String> checkFields = Sets.newLinkedHashSetWithExpectedSize(oqlBuilder.getProps().size());
    	checkFields.add("id");
    	checkFields.add(parameter.getBizUtils().getBillNumberField(parameter.getEntityNumber()));
    	for(Iterator<Entry<String,String>> iterator = oqlBuilder.getProps().entrySet().iterator();iterator.hasNext();){
    		Entry<String,String> entry = iterator.next();
    		if(Arrays.asList("entryProp","entrySeqProp").contains(entry.getKey())
    				|| entry.getKey().startsWith("userdefined")
    				|| entry.getKey().endsWith("Ext"))continue;
    		checkFields.add(entry.getValue());
    	}
    	for(Map<String,Object> props : propsMap){
    		for(Entry<String, Object> prop : props.entrySet()){
    			if(checkFields.contains(prop.getKey())
    					&& prop.getValue() == null){
    				String propName = prop.getKey();
    				// For standard control the field key is replaced by the entity property's
    				// display name in the current locale when metadata has it; otherwise the raw
    				// key is reported.
    				if(parameter.getControlManager().isStandard()){
    					MainEntityType dt = MetadataServiceHelper.getDataEntityType(parameter.getEntityNumber());
    					if(dt != null){
    						DynamicProperty _prop = dt.getProperty(propName);
    						if(_prop != null){
    							propName = _prop.getDisplayName().getLocaleValue();
    						}
    					}
    				}
    				ControlException.propValueIsNull(propName);
    			}
    		}
    	}
    }
	
	/**
	 * 无业务单据时，根据成员查询预算、实际发生值
	 * @return
	 */
	protected Collection<IControlParam> calcMember() {
		// Member-list path with no document. Each map in calcParam.getMembers() goes from
		// dimension numbers to member numbers and yields one parameter per setting type. Defaults
		// are set first, caller members overwrite them, and every other control dimension falls
		// back to its own-number member. Control rules may then be loaded, members and periods
		// filled, and the cube aggregated and queried as in lockDo, but without the lock.
		if (this.getParameter() != null && this.getControlData() != null) {
			if (this.getControlData().getBizModel().getDimensions() == null || this.getControlData().getBizModel().getDimensions().isEmpty()) {
				List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(this.getControlData().getBizModel(), false);
				dimensions = this.getControlData().getBizModel().filterControlDims(dimensions);//过滤非控制维度
				this.getControlData().getBizModel().setDimension(dimensions);
			}
			
			this.getParameter().getDataManager().getModel().put(this.getControlData().getBizModel().getId(), this.getControlData().getBizModel());
			
			//控制参数
			CalcMemberParameter calcParam = (CalcMemberParameter)this.getParameter().getCalcParameter();
			// No types means a single month setting per member map; otherwise one parameter per
			// type, so two member maps and three types give six parameters.
			Collection<String> types = calcParam.getTypes();
			if (types == null) {
				types = new ArrayList<>();
				types.add(BgControlSettingTypeEnum.MONTH.getNumber());
			}
			IControlParam controlParam = null;
			BgControlSetting setting = null;
			Member member = null;
			// One calendar is shared; parseBizTime sets year, month and day on it and returns
			// getTime(), so each parameter gets its own Date, while unset fields such as time of
			// day carry over from when the calendar was created.
			Calendar calendar = new GregorianCalendar();
			Map<String, Dimension> dimensionMap = this.getControlData().getBizModel().getDimensionMap();
			log.info("controlDim" + SerializationUtils.toJsonString(dimensionMap.keySet()));
			for (Map<String, String> memberObj : calcParam.getMembers()) {
				for (String type : types) {
					controlParam = new ControlParam();
					controlParam.setBizModel(this.getControlData().getBizModel());
					Long modelId = this.getControlData().getBizModel().getId();
					//设置属性
					controlParam.setControlType(ControlTypeEnum.OCCUPATION);
					boolean ebByModel = controlParam.getBizModel().isEBByModel();
					// 设置场景（多维，单维）
					member = new Member(null, "NoScenario", "NoScenario");
					member.setDimension(dimensionMap.get(SysDimensionEnum.Scenario.getNumber()));
					controlParam.setMember(true, member);
					controlParam.setMember(false, member);
					//设置变动类型（多维，单维）
					member = new Member(null, "CurrentPeriod", "CurrentPeriod");
					member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
					controlParam.setMember(true, member);
					member = new Member(null, "EBChanges", "EBChanges");
					member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
					controlParam.setMember(false, member);
					//设置数据类型（多维，单维）
					member = new Member(null, "Budget", "Budget");
					member.setDimension(dimensionMap.get(SysDimensionEnum.DataType.getNumber()));
					controlParam.setMember(true, member);
					member = new Member(null, "Actual", "Actual");
					member.setDimension(dimensionMap.get(SysDimensionEnum.DataType.getNumber()));
					controlParam.setMember(false, member);
					//设置其他
					member = new Member(null, "IRpt", "IRpt");
					member.setDimension(dimensionMap.get(SysDimensionEnum.Process.getNumber()));
					controlParam.setMember(true, member);
					controlParam.setMember(false, member);
					// AuditTrail
					member = new Member(null, "ATTotal", "ATTotal");
					member.setDimension(dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber()));
					controlParam.setMember(true, member);
					controlParam.setMember(false, member);

					// The internal-company default is set only when the model has that dimension.
					if (dimensionMap.containsKey(SysDimensionEnum.InternalCompany.getNumber())) {
						member = new Member(null, "ICNone", "ICNone");
						member.setDimension(dimensionMap.get(SysDimensionEnum.InternalCompany.getNumber()));
						controlParam.setMember(true, member);
						controlParam.setMember(false, member);
					}
					member = new Member(null, "EBChanges", "EBChanges");
					member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
					controlParam.setMember(false, member);
					//设置维度
					for (Entry<String, String> memberData : memberObj.entrySet()) {
						// Members named by the caller replace the defaults, and keys that are not
						// dimensions of the model are skipped. A DataType entry is ignored for
						// EB-by-model models and otherwise sets only the budget side. Entity and
						// Account members also get their long number from the model cache and
						// become request members.
						member = new Member(null, memberData.getValue(), memberData.getValue());
						if(dimensionMap.get(memberData.getKey())==null)continue;
						getMemberLongNumberByEntityOrAccount(member, controlParam, memberData.getKey());
						member.setDimension(dimensionMap.get(memberData.getKey()));
						if (!memberData.getKey().equals(SysDimensionEnum.DataType.getNumber())) {
							controlParam.setMember(true, member);
							controlParam.setMember(false, member);
						}
						else {
							if (!ebByModel) {
								controlParam.setMember(true, member);
							}
						}
						if (member.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
							controlParam.setReqMember(member);
						}
						else if (member.getDimension().getNumber().equals(SysDimensionEnum.Account.getNumber())) {
							controlParam.setReqMember(member);
						}
					}
					//设置其他维度
					for (Dimension dimension : this.getControlData().getBizModel().getDimensions()) {
						// Any control dimension still without a budget-side member gets, on both
						// sides, the member whose number equals the dimension number.
						member = controlParam.getMember(true, dimension.getNumber());
						if (member == null) {
							member = new Member(null, dimension.getNumber(), dimension.getNumber());
							getMemberLongNumberByEntityOrAccount(member, controlParam, dimension.getNumber());
							member.setDimension(dimension);
							controlParam.setMember(true, member);
							controlParam.setMember(false, member);
							
						}
					}
					// ebcommon设置默认版本
					member = new Member(null, "ACTUAL", "ACTUAL");
					member.setDimension(this.getControlData().getBizModel().getDimensionMap().get(SysDimensionEnum.Version.getNumber()));
					controlParam.setMember(false, member);
					
					//设置时间
					if (ebByModel) {
						// EB-by-model takes the business time from the Year and Period members:
						// year "FY2024" and period "Q_Q2" give June 1, 2024, as traced in
						// parseBizTime.
						String yearNum = controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber();
						String periodNum = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
						controlParam.setBizTime(this.parseBizTime(calendar, yearNum, periodNum));
						setting = BgControlSetting.createDefault();
						setting.setSettingType(BgControlSettingTypeEnum.valueOf(type));
						
						// The period type is derived from the period prefix only when the query
						// asks for set rules; otherwise the default setting's period type stays.
						// Prefixes are checked in the order M_, Q_, HF_, and a period matching
						// none keeps the default.
						if (calcParam.isHasQuerySetRule()) {
							if (periodNum.startsWith("M_")) {
								setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
							}
							
							else if (periodNum.startsWith("Q_")) {
								setting.setPeriodType(BgControlPeriodTypeEnum.QUARTER);
							}
							
							else if (periodNum.startsWith("HF_")) {
								setting.setPeriodType(BgControlPeriodTypeEnum.HALFYEAR);
							}
						}
					}
					else {
						// Otherwise the BudgetPeriod member is split on dots, the first part being
						// the year and the second the period: "FY2024.M_M05" gives May 1, 2024.
						// With no dot the period is empty and parseBizTime returns the current
						// date.
						String budgetPeriod = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
						String [] arr = budgetPeriod.split("\\.");
						String yearNum = arr[0];
						String periodNum = "";
						if (arr.length > 1) {
							periodNum = arr[1];
						}
						controlParam.setBizTime(this.parseBizTime(calendar, yearNum, periodNum));
						setting = BgControlSetting.createDefault();
						setting.setSettingType(BgControlSettingTypeEnum.valueOf(type));
						
						if (calcParam.isHasQuerySetRule()) {
							if (periodNum.startsWith("M")) {
								setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
							}
							
							else if (periodNum.startsWith("Q")) {
								setting.setPeriodType(BgControlPeriodTypeEnum.QUARTER);
							}
							
							else if (periodNum.startsWith("HF")) {
								setting.setPeriodType(BgControlPeriodTypeEnum.HALFYEAR);
							}
						}
					}
					
					controlParam.setSetting(setting);
					
					// Adjust check: the bill number comes from the member map's "billNumber"
					// entry. The total flag is set when at least one budget member belongs to a
					// non-preset dimension and every such member is that dimension's own-number
					// member: three user dimensions with two at their own number give no flag, all
					// three give the flag, none gives no flag.
					if (this.getParameter().isHasAdjustCheck()) {
						controlParam.setBizNumber(memberObj.get("billNumber"));
						controlParam.setAdjustCheckFlag(true);
						IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
						Map<String, Member> BUDGET_MEMBER = (Map<String, Member>)((BudgetBalance) controlParam).get("BUDGET_MEMBER");
						int userDefinedDimCount = 0;
						int userDefinedDimTotalCount = 0;
						for (Map.Entry<String, Member> entry : BUDGET_MEMBER.entrySet() ) {
							String dimNumber = entry.getKey();
							Member budgetMember = entry.getValue();
							kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
							if (!dimension.isPreset()) {
								userDefinedDimCount ++ ;
								if (dimNumber.equals(budgetMember.getNumber())) {
									userDefinedDimTotalCount ++;
								}
							}
						}
						if (userDefinedDimCount > 0 && userDefinedDimCount == userDefinedDimTotalCount) {
							controlParam.setAdjustCheckTotalFlag(true);
						}
					}

					// With both query-rule flags the bill number becomes the literal "null" and
					// the query flag is set; the adjust-check helpers below accept submitted
					// amounts for any bill when that flag is on.
					if (this.getParameter().isHasQueryActControlRule()
							&& this.getParameter().isHasQueryActControlRuleByBudOcc()) {
						controlParam.setBizNumber("null");
						controlParam.setQueryBalanceAndBudOccFlag(true);
					}
					
					this.getControlParams().add(controlParam);
				}
				
			}
			
			// Control rules are loaded only for set-rule queries that also ask for adjust check or
			// the act-control rule. A KDBizException with code EB090002 is rethrown; every other
			// failure is logged and the balances are still computed.
			if (calcParam.isHasQuerySetRule()
					&& (this.getParameter().isHasAdjustCheck()||this.getParameter().isHasQueryActControlRule())) {
				try {
				BgControlRuleUtils.getInterface().queryControlRule(getControlData(), this.getControlParams());
				}catch(KDBizException e){ // 控制规则有问题则直接抛出，其余错误只记录日志
					if("EB090002".equals(e.getErrorCode().getCode())){
						throw e;
					}
					log.error("query control rule error", e);
				}catch(Exception ex){
					log.error("query control rule error", ex);
				}
			}
			
			// The fill steps run before builderMembers, which reads each parameter's members and
			// period lists to decide what to query.
			BgControlParamUtils utils = BgControlParamUtils.get();
			utils.setParameter(this.getParameter());
			utils.fillMembers(this.getControlData(), this.getControlParams());
			utils.fillPeriodMembers(this.getControlData(), this.getControlParams());
			// Unlike calc(), aggregation and the query here run without taking the lock handler.
			List<Map<String, Map<String, Member>>> dimMembers = builderMembers(this.getControlData().getBizModel().getDimensions(), this.getControlParams());
			this.aggregate(this.getControlParams(), dimMembers);
			log.info("CalcBalance.queryOlap: " + dimMembers.toString());
			this.queryOlap(this.getControlData().getBizModel().getDimensions(), dimMembers);
			
			return this.getControlParams();
		}
		
		return this.getControlParams();
	}
	
	/**
	 * Only Entity and Account members get a long number, read from the model cache by member
	 * number; a cache miss or a null member, parameter or model leaves the member unchanged.
	 */
	private void getMemberLongNumberByEntityOrAccount(Member member, IControlParam controlParam, String dimNumber) {
		if (member == null || controlParam == null || controlParam.getBizModel() == null) {
			return;
		}
		
		if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)
				|| SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(controlParam.getBizModel().getId());
			kd.epm.eb.common.cache.impl.Member cacheHelperMember = cacheHelper.getMember(dimNumber, member.getNumber());
			if (cacheHelperMember != null) {
				member.setLongNumber(cacheHelperMember.getLongNumber());
			}
		}
	}
	
	/**
	 * Turns year and period member numbers into the first day of a month. Only the digits of each
	 * are kept; quarters and half years map to their last month and a year total to December. An
	 * empty year or period gives the current date, and a part with no digits makes parseInt fail,
	 * with the exception rethrown.
	 */
	private Date parseBizTime(Calendar calendar, String yearNum, String periodNum) {
		if (calendar == null || StringUtils.isEmpty(yearNum) || StringUtils.isEmpty(periodNum)) {
			return new Date();
		}
		
		String _year = "";
		String _month = "";
		StringBuilder str = new StringBuilder();
		// Digits are collected from anywhere in the string: "FY2024" gives "2024" and "M_M05"
		// gives "05", which parses to month 5.
		for (int i = 0, in = yearNum.length(); i < in; i++) {
			char _char = yearNum.charAt(i);
			if (Character.isDigit(_char)) {
				str.append(_char);
			}
		}
		_year = str.toString();
		str.setLength(0);
		for (int i = 0, in = periodNum.length(); i < in; i++) {
			char _char = periodNum.charAt(i);
			if (Character.isDigit(_char)) {
				str.append(_char);
			}
		}
		_month = str.toString();
		
		// Quarter periods: "Q_Q3" has digit 3 and becomes month 9, so the date is September 1.
		// Digits other than 1 to 4 are left as the month number.
		if (periodNum.startsWith("M_Q") || periodNum.startsWith("Q_Q")) {
			if ("1".equals(_month)) {
				_month = "3";
			}
			else if ("2".equals(_month)) {
				_month = "6";
			}
			else if ("3".equals(_month)) {
				_month = "9";
			}
			else if ("4".equals(_month)) {
				_month = "12";
			}
			
		}
		
		else if (periodNum.startsWith("M_HF") || periodNum.startsWith("Q_HF")  || periodNum.startsWith("HF_")) {
			if ("1".equals(_month)) {
				_month = "6";
			}
			else if ("2".equals(_month)) {
				_month = "12";
			}
		}
		
		else if (periodNum.endsWith("_YearTotal")) {
			_month = "12";
		}
		
		// Calendar months are zero-based, hence the minus one: "12" becomes 11, December. The day
		// is forced to 1.
		try {
			calendar.set(Calendar.YEAR, Integer.parseInt(_year));
			calendar.set(Calendar.MONTH, Integer.parseInt(_month) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		catch (Exception ex) {
			throw ex;
		}
		
		return calendar.getTime();
	}
	
	/**
	 * Aggregates the cube for the queried members before reading, and only for EB-by-model models.
	 * Connection and OLAP server failures are reported with connectOlapFail; any other failure
	 * becomes a KDBizException with code EB040551 and the original message.
	 */
	public void aggregate(Collection<IControlParam> controlParams, List<Map<String, Map<String, Member>>> members) {
		if (controlParams == null || controlParams.isEmpty() || members == null || members.isEmpty()) {
			return;
		}
		//非EB模型不需要汇总
		if (!this.getControlData().getBizModel().isEBByModel()) {
			return;
		}
		// addMembers is called once per side for each dimension, so the expression covers both
		// budget and actual member numbers.
		AggregateExpr expr = new AggregateExpr(); 
		for (Map<String, Map<String, Member>> dimMember : members) {
			for (Entry<String, Map<String, Member>> dim : dimMember.entrySet()) {
				expr.addMembers(dim.getKey(), dim.getValue().keySet());
			}
		}

		List<IExpress> expresses = new ArrayList<>();
		expresses.add(expr);
		
		try {
			ScriptCommand command = ScriptCommand.getIntance(OlapServiceHelper.getOlapConnection(this.getControlData().getBizModel().getCubeNumber()));
			command.execute(this.getControlData().getBizModel().getId(), expresses);
		}
		catch (Throwable ex) {
			log.error("command-execute-error:", ex);
			if ((ex instanceof ConnectException) || (ex instanceof OlapServerRuntimeException)) {
				ControlException.connectOlapFail();
			}
			else {
				throw new KDBizException(new ErrorCode("EB040551", ex.getMessage()));
			}
		}
	}
	
	/**
	 * Picks the data source, then groups the rows by data key. EB-by-model reads through
	 * SQLBuilder; otherwise the Shrek reader is used when started, else the OLAP service caller.
	 */
	public void queryOlap(List<Dimension> dimensions, List<Map<String, Map<String, Member>>> members) {
		if (dimensions == null || dimensions.isEmpty() || members == null || members.isEmpty()) {
			return;
		}
		String dataKey = null;
		Map<String, Collection<BgData>> bgDataMap = new HashMap<>();//数据Map
		Collection<BgData> _bgDatas = null;
		List<BgData> bgDatas = new LinkedList<>();
		
		if (this.getControlData().getBizModel().isEBByModel()) {
			this.queryOlapByEb(dimensions, members, bgDatas);
		}
		
		else {
			if (ShrekOlapServiceHelper.isStartShrek()) {
				this.queryOlapByShrek(dimensions, members, bgDatas);
			}
			
			else {
				this.queryOlapByDB(dimensions, members, bgDatas);
			}
		}
		
		// Rows with equal keys share one collection; fillValue looks the groups up with keys built
		// from each parameter over the same dimension list.
		for (BgData bgData : bgDatas) {
			dataKey = bgData.getDataKey(dimensions, true);
			if (bgDataMap.containsKey(dataKey)) {
				_bgDatas = bgDataMap.get(dataKey);
			}
			else {
				_bgDatas = new LinkedList<>();
				bgDataMap.put(dataKey, _bgDatas);
			}
			_bgDatas.add(bgData);
		}
		
		// When adjust check is on and the cube returned nothing, only the submitted amounts are
		// filled. Without adjust check, an empty result leaves the parameters without amounts
		// because fillValue returns at its guard.
		if (this.getParameter().isHasAdjustCheck()
				&& bgDataMap.isEmpty()) {
			fillValueByBudgetZeroAdjustCheck(dimensions, this.getControlParams());
		}
		
		else {
			//填充值
			fillValue(dimensions, this.getControlParams(), bgDataMap);
		}
	}
	
	/**
	 * One query across all dimensions: each dimension is filtered to the union of its budget-side
	 * and actual-side member numbers, and the money measure is read. Each result row becomes one
	 * BgData with a member for every dimension.
	 */
	private void queryOlapByEb(List<Dimension> dimensions, List<Map<String, Map<String, Member>>> members, List<BgData> bgDatas) {
		if (dimensions == null || dimensions.isEmpty() || members == null || members.isEmpty() || bgDatas == null) {
			return;
		}
		
		// Reused and cleared per dimension; toArray copies the members before the next clear.
		Set<String> memberSet = new LinkedHashSet<>();
		SQLBuilder builder = new SQLBuilder(this.getControlData().getBizModel().getCubeNumber());
		for (Dimension dimension : dimensions) {
			builder.addSelectField(dimension.getNumber());
			memberSet.clear();
			for (Map<String, Map<String, Member>> dimMembers : members) {
				Map<String, Member> memberMap = dimMembers.get(dimension.getNumber());
				memberSet.addAll(memberMap.keySet());
			}
			builder.addFilter(dimension.getNumber(), memberSet.toArray(new String[memberSet.size()]));
		}
		
		builder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		
		MDResultSet rst = null;
		Long modelId = this.getControlData().getBizModel().getId();
		try {
			rst = OlapServiceHelper.queryData(builder);
			// The result set is closed in finally even when reading a row fails.
			while (rst.next()) {
				BgData bgData = new BgData(modelId);
				for (Dimension dimension : dimensions) {
					bgData.setMember(dimension.getNumber(), rst.getString(dimension.getNumber()));
				}
				bgData.setValue(rst.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
				bgDatas.add(bgData);
			}
		}
		finally {
			if (rst != null) rst.close();
		}
	}
	
	/**
	 * Reads through Shrek one dataset at a time. Accounts are grouped by the dataset the model
	 * cache assigns them to, and accounts not in the cache are dropped. Each dataset query covers
	 * only the dimensions that dataset has, with the account filter limited to that dataset's
	 * accounts.
	 */
	private void queryOlapByShrek(List<Dimension> dimensions, List<Map<String, Map<String, Member>>> members, List<BgData> bgDatas) {
		if (dimensions == null || dimensions.isEmpty() || members == null || members.isEmpty() || bgDatas == null) {
			return;
		}
		
		Long modelId = this.getControlData().getBizModel().getId();
		kd.epm.eb.common.cache.impl.Dimension accountDim = this.getControlData().getBizModel().getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
		//dataSetId,accounts
		Map<Long, Set<String>> accountMap = Maps.newHashMapWithExpectedSize(16);
		// Only the account dimension is read here, from both sides' maps, so budget and actual
		// accounts land in the same dataset groups.
		for (Map<String, Map<String, Member>> dimMembers : members) {
			Map<String, Member> memberMap = dimMembers.get(SysDimensionEnum.Account.getNumber());
			for (String memberNumber : memberMap.keySet()) {
				kd.epm.eb.common.cache.impl.Member member = accountDim.getMember(memberNumber);
				if (member != null) {
					Set<String> accounts = accountMap.computeIfAbsent(member.getDatasetId(), f -> Sets.newLinkedHashSet());
					accounts.add(member.getNumber());
				}
			}			
		}
		
		if (!accountMap.isEmpty()) {
			BigDecimal value = null;
			Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = this.getControlData().getBizModel().getModelCache().getDimensionMap();
			DimMembers dimMembers = new DimMembers();
			try {
				for (Entry<Long, Set<String>> entry : accountMap.entrySet()) {
					Long datasetId = entry.getKey();
					Set<String> accounts = entry.getValue();
					Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
					// ctrlDims ends up as the control dimensions the dataset lacks. With control
					// dimensions Entity, Account and Project and a dataset of Entity and Account,
					// Project is left and is filled in on each row from DimMembers built with
					// Project's none number.
					List<String> ctrlDims = dimensions.stream().map(d -> d.getNumber()).collect(Collectors.toList());
					Map<String, kd.epm.eb.common.cache.impl.Dimension> datasetDimMap = this.getControlData().getBizModel().getModelCache().getDimensionMap(datasetId);
					ctrlDims.removeAll(datasetDimMap.keySet());
					// DimMembers is cleared and refilled for each dataset with a list of each
					// missing dimension's number and none number; each array it yields is applied
					// to ctrlDims by position below.
					boolean hasEqualsDims = !ctrlDims.isEmpty();
					if (hasEqualsDims) {
						dimMembers.clear();
						for (String addDim : ctrlDims) {
							dimMembers.addMembers(Arrays.asList(addDim, dimensionMap.get(addDim).getNoneNumber()));
						}
					}
					
					// dimensionNums keeps the control dimensions that the dataset has, in control
					// order; the reader's columns after the measure follow this order.
					List<String> dimensionNums = Lists.newArrayListWithCapacity(dimensions.size());
					Map<String, Set<String>> membersMap = Maps.newHashMapWithExpectedSize(dimensions.size());
					for (Dimension dimension : dimensions) {
						//只查询数据集包含的维度
						if (datasetDimMap.containsKey(dimension.getNumber())) {
							dimensionNums.add(dimension.getNumber());
							Set<String> memberSet = membersMap.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
							for (Map<String, Map<String, Member>> _dimMembers : members) {
								if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
									memberSet.addAll(accounts);
								}
								else {
									Map<String, Member> memberMap = _dimMembers.get(dimension.getNumber());
									memberSet.addAll(memberMap.keySet());
								}
							}
						}
					}
					
					//补充数据集隐藏维度
					for (String dimension : datasetDimMap.keySet()) {
						// Dataset dimensions that are not control dimensions still get a filter:
						// internal company is pinned to ICNone and any other to the member whose
						// number equals the dimension number.
						membersMap.computeIfAbsent(dimension, f ->{
							Set<String> _members = new HashSet<>();
							if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension)) {
								_members.add("ICNone");
							}
							else {
								_members.add(dimension);
							}
							return _members;
						});
					}
					
					// Filters are added for every entry of membersMap, including the pinned hidden
					// dimensions, while only dimensionNums are selected.
					SelectCommandInfo queryInfo = new SelectCommandInfo();
					queryInfo.addDims(dimensionNums.toArray(new String[0]));
					queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
					for (Entry<String, Set<String>> dim : membersMap.entrySet()) {
						queryInfo.addFilter(dim.getKey(), dim.getValue().toArray(new String[0]));
					}
					
					// The reader is closed by try-with-resources after each dataset.
					try(ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(Model.of(this.getControlData().getBizModel()), dataset, queryInfo, getControlData().getStats());) {
						while (reader.hasNext()) {
							Object[] values = reader.next();
							// Column 0 is the money measure; a null row or null value is skipped,
							// and a value that is neither BigDecimal nor Number is dropped too.
							if (values == null || values[0] == null) continue;
							
							if (values[0] instanceof BigDecimal) {
								value = (BigDecimal)values[0];
							}
							else if (values[0] instanceof Number){
								value = new BigDecimal(values[0].toString());
							}
							else {
								value = null;
							}
							
							if (value != null) {
								BgData bgData = new BgData(modelId);
								bgData.setValue(value);
								// Columns 1 onward map to dimensionNums by position.
								for (int i = 0, in = dimensionNums.size(); i < in; i++) {
									bgData.setMember(dimensionNums.get(i), (String)values[i + 1]);
								}
								// Rows are cloned per DimMembers array, so each copy carries its
								// own members for the missing dimensions.
								if (hasEqualsDims) {
									dimMembers.reset();
									while (dimMembers.hasNext()) {
										String[] tmpNumbers = dimMembers.next();
										BgData tmpData = bgData.clone();
										for (int i = 0, in = ctrlDims.size(); i < in; i++) {
											tmpData.setMember(ctrlDims.get(i), tmpNumbers[i]);
										}
										bgDatas.add(tmpData);
									}
								}
								else {
									bgDatas.add(bgData);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				throw ex;
			}
		}
	}
	
	/**
	 * OLAP-service path: the same per-dimension filters as the EB path are turned into a
	 * SelectCommandInfo and sent through OlapServiceCaller. The request is limited to the model's
	 * dimensions and sets IGNORE_DATASET, IGNORE_CALC, IGNORE_SAVE and IGNORE_PERM_READ to true.
	 */
	private void queryOlapByDB(List<Dimension> dimensions, List<Map<String, Map<String, Member>>> members, List<BgData> bgDatas) {
		if (dimensions == null || dimensions.isEmpty() || members == null || members.isEmpty() || bgDatas == null) {
			return;
		}
		
		BgData bgData = null;
		Set<String> memberSet = new HashSet<>();
		SQLBuilder builder = new SQLBuilder(this.getControlData().getBizModel().getCubeNumber());
		for (Dimension dimension : dimensions) {
			builder.addSelectField(dimension.getNumber());
			memberSet.clear();
			for (Map<String, Map<String, Member>> dimMembers : members) {
				Map<String, Member> memberMap = dimMembers.get(dimension.getNumber());
				memberSet.addAll(memberMap.keySet());
			}
			builder.addFilter(dimension.getNumber(), memberSet.toArray(new String[memberSet.size()]));
		}
		
		builder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		
		Long modelId = this.getControlData().getBizModel().getId();
		
		SelectCommandInfo queryInfo = new SelectCommandInfo();
		queryInfo.addDims(builder.getSelectField());
		queryInfo.addMeasures(builder.getMeasures());
		builder.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
		IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
		// The request is built from the model cache with the model id and the control business
		// model id.
		IKDOlapRequest request = KDOlapRequestUtils.of(cacheHelper, modelId, this.getControlData().getBizModel().getControlBusModelId(), null, queryInfo, null);
		//limit model dimension
		request.getOlapQuery().setUseDimension(this.getControlData().getBizModel().getDimensionArrays());
		request.getOlapQuery().setDimensionMap(this.getControlData().getBizModel().getDimensionMap(cacheHelper));
		request.getProperties().setPropertyValue("IGNORE_DATASET", KDValue.valueOf(BgConstant.TRUE_STR));
		request.getProperties().setPropertyValue("IGNORE_CALC", KDValue.valueOf(BgConstant.TRUE_STR));
		request.getProperties().setPropertyValue("IGNORE_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
		request.getProperties().setPropertyValue("IGNORE_PERM_READ", KDValue.valueOf(BgConstant.TRUE_STR));
		IOlapServiceCaller caller = new OlapServiceCaller();
		List<IKDCell> cells = caller.query(request);
		
		if (cells != null && !cells.isEmpty()) {
			IKDCell cell = null;
			for (Iterator<IKDCell> iterator = cells.iterator(); iterator.hasNext(); ) {
				cell = iterator.next();
				bgData = new BgData(modelId);
				// Cell member numbers are read by position in the dimensions order, the same order
				// in which the select fields were added.
				for (int i = 0, in = dimensions.size(); i < in; i++) {
					bgData.setMember(dimensions.get(i).getNumber(), cell.getMeta().getNumber()[i]);
				}
				bgData.setValue(cell.getValue().getDecimal());
				bgDatas.add(bgData);
			}
		}
	}
	
	/**
	 * Returns a copy of the given map's keys; no hierarchy is walked. A null dimension or an empty
	 * map gives an empty set.
	 */
	protected Set<String> getChildren(Dimension dimension, Map<String, Member> members) {
		Set<String> children = new HashSet<>();
		if (dimension == null || members == null || members.isEmpty()) {
			return children;
		}
		children.addAll(members.keySet());
		return children;
	}
	
	//填充值
	protected void fillValue(List<Dimension> dimensions, Collection<IControlParam> controlParams, Map<String, Collection<BgData>> bgDataMap) {
		// For each parameter that queries budget this fills budget amounts from its budget key,
		// submitted adjust amounts, occupation from the same key switched to BudgetOccupation,
		// actual amounts from its actual key, and for group rules the per-rule budget, occupation
		// and actual rows. An empty parameter list or data map returns with nothing filled.
		if (controlParams == null || controlParams.isEmpty() || bgDataMap == null || bgDataMap.isEmpty()) {
			return;
		}
		String dataKey;
		
		String yearNum = null;
		String periodNum = null;
		String changeType = null;
		String version = null;
		Collection<BgData> bgDatas = null;
		List<List<String>> bgPeriods = null;
		List<List<String>> acPeriods = null;
		Map<String, BigDecimal> valueMap = null;
		
		// Read once; it decides whether period matching uses year and period or the budget period
		// alone.
		boolean isEbByModel = this.getControlData().getBizModel().isEBByModel();
		//构建预算AuditTrail预留默认维度
		String AT_ATTotal   = "AuditTrail_ATTotal";//合计
		String AT_BO = "AuditTrail_BudgetOccupation";//在途占用预算
		int groupNo = 0;
		String ruleKey = null;
		IControlParam controlParam = null;
		List<BgControlSetting> rules = null; 
		String acDataKey = null;
		boolean hasAdjustCheck = getParameter().isHasAdjustCheck();
		boolean hasQueryActControlRule = getParameter().isHasQueryActControlRule();
		boolean hasQueryActControlRuleByBudOcc = getParameter().isHasQueryActControlRuleByBudOcc();
		Map<String, BigDecimal> adjustValueMap = getParameter().getAdjustValueMap();
		Map<String, BigDecimal> submitValueMap = getParameter().getSubmitValueMap();
		// Shared across all parameters in this call, so an EB adjust key already applied to one
		// parameter is not applied to another.
		Set<String> existKeys = Sets.newHashSetWithExpectedSize(controlParams.size());
		Set<Long> ruleIdSet = new HashSet<>(16);
		// Rule ids of every parameter's setting are collected so the group obo members and obo
		// dimension ids load in one call each.
		for(IControlParam param:controlParams) {
			BgControlSetting setting = param.getSetting();
			ruleIdSet.add(setting.getId());
		}
		Map<Long, Map<Long, List<kd.epm.eb.common.cache.impl.Member>>> oboMemberMapByRuleIds = BgControlRuleUtils.getGroupRuleOboMemberMapByRuleIds(ruleIdSet);
		Map<Long,List<Long>>oboDimIdMap = BgControlRuleUtils.getGroupRuleOboDimIdMap(ruleIdSet);
		for (Iterator<IControlParam> iterator = controlParams.iterator(); iterator.hasNext(); ) {
			controlParam = iterator.next();
			//受控的绑定
			controlParam.setEbByModel(isEbByModel);			
			
			// The EB flag is set on every parameter, including those that skip the budget query.
			if (!controlParam.isQueryBudget()) {
				continue;
			}
			
			//获取预算时间维度成员
			if (controlParam.isAddup()) {
				// Year-to-date parameters match budget rows against the actual period list;
				// otherwise the budget period list is used. Each entry holds year, period and a
				// leaf flag, as builderMembers reads them.
				bgPeriods = controlParam.getAcPeriod();
			}
			else {
				bgPeriods = controlParam.getBgPeriod();
			}
			//获取实际数时间维度成员
			acPeriods = controlParam.getAcPeriod();
			
			String ctBgMemberNum = controlParam.getMember(true, SysDimensionEnum.ChangeType.getNumber()).getNumber();
			controlParam.getMember(false, SysDimensionEnum.ChangeType.getNumber()).getNumber();
			
			String verBgMemberNum = controlParam.getVersion(true).getNumber();
			String verAcMemberNum = controlParam.getVersion(false).getNumber();
			
			//预算主数据获取数据
			if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {
				// Parameters in a rule group build their key with the setting and the group's obo
				// members and dimension ids, looked up by the setting id.
				Long ruleId = controlParam.getSetting().getId();
				dataKey = controlParam.getBgDataKey(dimensions, controlParam.getSetting(), controlParam, oboMemberMapByRuleIds.get(ruleId), oboDimIdMap.get(ruleId));
			}
			else {
				dataKey = controlParam.getBgDataKey(dimensions, controlParam);
			}
			
			// Only rows whose change type and version equal the parameter's budget-side members
			// count. Amounts go into budgetValues under the row's period key, so of two rows with
			// the same period key the later one stays.
			if (bgDataMap.containsKey(dataKey)) {
				bgDatas = bgDataMap.get(dataKey);
				for (BgData data : bgDatas) {
					changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
					version =  data.getMemberNumber(SysDimensionEnum.Version.getNumber());
					
					if (changeType == null || version == null) {
						continue;
					}
					
					//如果是EB老版本、则yearNum、periodNum要从data中取
					if (isEbByModel) {
						yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
						periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
					}
					else {
						periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
					}
					
					// EB-by-model needs both year and period to match a period entry; otherwise
					// only the budget period number, entry index 1, is compared.
					if(changeType.equals(ctBgMemberNum) && version.equals(verBgMemberNum)){
						for (List<String> _period : bgPeriods) {
							if (isEbByModel) {
								if (_period.get(0).equals(yearNum)
										&& _period.get(1).equals(periodNum)) {
									controlParam.getBudgetValues().put(data.getPeriodKey(true), data.getValue());
								}
							}
							else {
								if (periodNum.equals(_period.get(1))) {
									controlParam.getBudgetValues().put(data.getPeriodKey(false), data.getValue());
								}
							}
						}
						
					}
				}
			}

			// 获取编码规则录入金额
			if(hasAdjustCheck){
				// Runs before the occupation key is derived; it zeroes the amounts and may set the
				// adjust-check amount from the adjust map.
				dealAdjustCheckBudgetAmount(dimensions, isEbByModel, adjustValueMap, submitValueMap,
						existKeys,controlParam);
			}
			
			// The AuditTrail segment is the first "!"-separated part starting with AuditTrail_, or
			// the total member when the key has none. "Entity_E1!AuditTrail_ATTotal!Account_A1!"
			// becomes "Entity_E1!AuditTrail_BudgetOccupation!Account_A1!", the key of in-transit
			// occupation rows.
			String auditTrail = dataKey.contains("AuditTrail_") ? Arrays.stream(dataKey.split("!")).filter(k -> k.startsWith("AuditTrail_")).findFirst().get() : AT_ATTotal;
			if (dataKey.indexOf(auditTrail) >= 0 ) {
				dataKey = dataKey.replace(auditTrail, AT_BO);
				if (bgDataMap.containsKey(dataKey)) {
					bgDatas = bgDataMap.get(dataKey);
					for (BgData data : bgDatas) {
						changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
						version =  data.getMemberNumber(SysDimensionEnum.Version.getNumber());
						
						if (changeType == null || version == null) {
							continue;
						}
						
						//如果是EB老版本、则yearNum、periodNum要从data中取
						if (isEbByModel) {
							yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
							periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
						}
						else {
							periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
						}
						
						if(verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)){
							for (List<String> _period : bgPeriods) {
								if (isEbByModel) {
									if (_period.get(0).equals(yearNum)
											&& _period.get(1).equals(periodNum)) {
										controlParam.getBudgetOccupationValues().put(data.getPeriodKey(true), data.getValue());
									}
								}
								else {
									if (periodNum.equals(_period.get(1))) {
										controlParam.getBudgetOccupationValues().put(data.getPeriodKey(false), data.getValue());
									}
								}
							}
							
						}
					}
				}

				// 建占预算维度组合金额
				if (hasAdjustCheck || (hasQueryActControlRule && hasQueryActControlRuleByBudOcc)) {
					// Submitted amounts are added to the occupation detail when adjust check is on
					// or both query-rule flags are set.
					dealAdjustCheckBudgetOccupation(bgPeriods, dataKey, isEbByModel, submitValueMap, controlParam,
							dimensions);
				}
			}
			
			//实际值
			if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {
				// The actual key makes the same group-or-plain choice as the budget key above.
				Long ruleId = controlParam.getSetting().getId();
				acDataKey = controlParam.getAcDataKey(dimensions, controlParam.getSetting(), controlParam, oboMemberMapByRuleIds.get(ruleId), oboDimIdMap.get(ruleId));
			}
			else {
				acDataKey = controlParam.getAcDataKey(dimensions, controlParam);
			}
			// Actual rows count when their change type is Execute, Occupation or ActualChanges and
			// their version equals the actual-side version; amounts are stored per change type,
			// then per period key, matched against the actual period list.
			if (bgDataMap.containsKey(acDataKey)) {
				bgDatas = bgDataMap.get(acDataKey);
				for (BgData data : bgDatas) {
					changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
					version =  data.getMemberNumber(SysDimensionEnum.Version.getNumber());
					
					if (changeType == null || version == null) {
						continue;
					}
					//如果是EB老版本、则yearNum、periodNum要从data中取
					if (isEbByModel) {
						yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
						periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
					}
					else {
						periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
					}
					
					if(verifyActual(changeType, version, verAcMemberNum)){
						for (List<String> _period : acPeriods) {
							if (isEbByModel) {
								if (_period.get(0).equals(yearNum)
										&& _period.get(1).equals(periodNum)) {
									valueMap = controlParam.getActualValues().computeIfAbsent(changeType, f -> new HashMap<>());
									valueMap.put(data.getPeriodKey(true), data.getValue());
								}
							}
							else {
								if (_period.get(1).equals(periodNum)) {
									valueMap = controlParam.getActualValues().computeIfAbsent(changeType, f -> new HashMap<>());
									valueMap.put(data.getPeriodKey(false), data.getValue());
								}
							}
						}
					}
				}
			}
			//规则定义金额
			groupNo = controlParam.getSetting().getGroupNo();
			// A group number of 0 or below means no group. Each rule of the group adds its own
			// budget, occupation and actual rows to the parameter's ext maps.
			if (groupNo > 0) {
				rules = controlParam.getGroupRuleMap().get(groupNo);
				if (rules != null) { 
					// The reference key is the parameter's own setting key, built with the first
					// rule's obo members and dimension ids.
					ruleKey = controlParam.getSetting().getKey(controlParam.getBizModel(), controlParam.getControlScheme(), dimensions, controlParam, oboMemberMapByRuleIds.get(rules.get(0).getId()), oboDimIdMap.get(rules.get(0).getId()));
					boolean ignore;
					for (BgControlSetting rule : rules) {
						// ignore is true for a rule whose key equals that reference key, and is
						// copied onto every row the rule contributes.
						ignore = ruleKey.equals(rule.getKey(controlParam.getBizModel(), controlParam.getControlScheme(), dimensions, controlParam, oboMemberMapByRuleIds.get(rule.getId()), oboDimIdMap.get(rule.getId())));
						dataKey = controlParam.getBgDataKey(dimensions, rule, controlParam, oboMemberMapByRuleIds.get(rule.getId()), oboDimIdMap.get(rule.getId()));
						if (bgDataMap.containsKey(dataKey)) {
							bgDatas = bgDataMap.get(dataKey);
							for (BgData data : bgDatas) {
								changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
								version =  data.getMemberNumber(SysDimensionEnum.Version.getNumber());
								
								if (changeType == null || version == null) {
									continue;
								}
								
								//如果是EB老版本、则yearNum、periodNum要从data中取
								if (isEbByModel) {
									yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
									periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
								}
								else {
									periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
								}
								
								if(verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)){
									for (List<String> _period : bgPeriods) {
										if (isEbByModel) {
											if (_period.get(0).equals(yearNum)
													&& _period.get(1).equals(periodNum)) {
												// Rows are cloned before the ignore flag is set, so
												// the shared rows in bgDataMap stay untouched for
												// other parameters; the ext maps are keyed by each
												// row's own data key, so one row per key remains.
												data = data.clone();
												data.setIgnore(ignore);
												controlParam.getExtBgData().put(data.getDataKey(dimensions), data);
											}
										}
										else {
											if (_period.get(1).equals(periodNum)) {
												data = data.clone();
												data.setIgnore(ignore);
												controlParam.getExtBgData().put(data.getDataKey(dimensions), data);
											}
										}
									}
									
								}
							}
						}

						// auditTrail is the segment found for the parameter's own key; a rule key
						// is switched to occupation only when it contains that same segment text.
						if (dataKey.indexOf(auditTrail) >= 0) {
							dataKey = dataKey.replace(auditTrail, AT_BO);
							if (bgDataMap.containsKey(dataKey)) {
								bgDatas = bgDataMap.get(dataKey);
								for (BgData data : bgDatas) {
									changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
									version =  data.getMemberNumber(SysDimensionEnum.Version.getNumber());
									
									if (changeType == null || version == null) {
										continue;
									}
									
									//如果是EB老版本、则yearNum、periodNum要从data中取
									if (isEbByModel) {
										yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
										periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
									}
									else {
										periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
									}
									
									if(verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)){
										for (List<String> _period : bgPeriods) {
											if (isEbByModel) {
												if (_period.get(0).equals(yearNum)
														&& _period.get(1).equals(periodNum)) {
													data = data.clone();
													data.setIgnore(ignore);
													controlParam.getExtBgOcData().put(data.getDataKey(dimensions), data);
												}
											}
											else {
												if (_period.get(1).equals(periodNum)) {
													data = data.clone();
													data.setIgnore(ignore);
													controlParam.getExtBgOcData().put(data.getDataKey(dimensions), data);
												}
											}
										}
										
									}
								}
							}
							// 获取规则组合的预算在途占用金额明细
							if (hasAdjustCheck || (hasQueryActControlRule && hasQueryActControlRuleByBudOcc)) {
								// Within a group, submitted amounts are attached per rule,
								// carrying that rule's ignore flag.
								dealAdjustCheckGroupBudgetOccupation(bgPeriods, dataKey, isEbByModel,
										submitValueMap, controlParam, ignore, dimensions);
							}
						}

						acDataKey = controlParam.getAcDataKey(dimensions, rule, controlParam, oboMemberMapByRuleIds.get(controlParam.getSetting().getId()), oboDimIdMap.get(controlParam.getSetting().getId()));
						// Actual rows for each rule go into extAcData under the same change type
						// and version test as the parameter's own actuals.
						if (bgDataMap.containsKey(acDataKey)) {
							bgDatas = bgDataMap.get(acDataKey);
							for (BgData data : bgDatas) {
								changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
								version =  data.getMemberNumber(SysDimensionEnum.Version.getNumber());
								
								if (changeType == null || version == null) {
									continue;
								}
								
								//如果是EB老版本、则yearNum、periodNum要从data中取
								if (isEbByModel) {
									yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
									periodNum = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
								}
								else {
									periodNum = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
								}
								
								if(verifyActual(changeType, version, verAcMemberNum)){
									for (List<String> _period : acPeriods) {
										if (isEbByModel) {
											if (_period.get(0).equals(yearNum)
													&& _period.get(1).equals(periodNum)) {
												data = data.clone();
												data.setIgnore(ignore);
												controlParam.getExtAcData().put(data.getDataKey(dimensions), data);
											}
										}
										else {
											if (_period.get(1).equals(periodNum)) {
												data = data.clone();
												data.setIgnore(ignore);
												controlParam.getExtAcData().put(data.getDataKey(dimensions), data);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 填充编码规则金额到组合规则下
	 * @param dimensions
	 * @param controlParams
	 */
	protected void fillValueByBudgetZeroAdjustCheck (List<Dimension> dimensions,
												Collection<IControlParam> controlParams) {
		// Used instead of fillValue when adjust check is on and the cube returned no rows. It
		// fills only submitted amounts: occupation detail first, then the adjust amount, then each
		// group rule's occupation.
		if (controlParams == null || controlParams.isEmpty()) {
			return;
		}
		boolean isEbByModel = getControlData().getBizModel().isEBByModel();
		//构建预算AuditTrail预留默认维度
		String AT_ATTotal   = "AuditTrail_ATTotal";//合计
		String AT_BO = "AuditTrail_BudgetOccupation";//在途占用预算
		boolean hasAdjustCheck = getParameter().isHasAdjustCheck();
		Map<String, BigDecimal> adjustValueMap = getParameter().getAdjustValueMap();
		Map<String, BigDecimal> submitValueMap = getParameter().getSubmitValueMap();
		Set<String> existKeys = Sets.newHashSetWithExpectedSize(controlParams.size());

		List<BgControlSetting> rules;
		Set<Long> ruleIdSet = new HashSet<>(16);
		for(IControlParam param:controlParams) {
			BgControlSetting setting = param.getSetting();
			ruleIdSet.add(setting.getId());
		}
		Map<Long, Map<Long, List<kd.epm.eb.common.cache.impl.Member>>> oboMemberMapByRuleIds = BgControlRuleUtils.getGroupRuleOboMemberMapByRuleIds(ruleIdSet);
		Map<Long,List<Long>>oboDimIdMap = BgControlRuleUtils.getGroupRuleOboDimIdMap(ruleIdSet);
		String ruleKey;
		List<List<String>> bgPeriods;
		for (IControlParam controlParam : controlParams) {
			controlParam.setEbByModel(isEbByModel);
			if (!controlParam.isQueryBudget()) {
				continue;
			}

			//获取预算时间维度成员 是否本年累计
			if (controlParam.isAddup()) {
				bgPeriods = controlParam.getAcPeriod();
			}
			else {
				bgPeriods = controlParam.getBgPeriod();
			}

			// The plain budget key is used even for group parameters, unlike fillValue.
			String bgDataKey = controlParam.getBgDataKey(dimensions,controlParam);


			// Same AuditTrail lookup as in fillValue: the segment found in the key, or the total
			// member when absent.
			String auditTrail = bgDataKey.contains("AuditTrail_") ? Arrays.stream(bgDataKey.split("!")).filter(k -> k.startsWith("AuditTrail_")).findFirst().get() : AT_ATTotal;
			if (bgDataKey.indexOf(auditTrail) >= 0 ) {
				bgDataKey = bgDataKey.replace(auditTrail, AT_BO);
				if (hasAdjustCheck) {
					dealAdjustCheckBudgetOccupation(bgPeriods, bgDataKey, isEbByModel, submitValueMap, controlParam, dimensions);
				}
			}

			if (hasAdjustCheck) {
				dealAdjustCheckBudgetAmount(dimensions, isEbByModel, adjustValueMap, submitValueMap, existKeys, controlParam);
			}

			// Group rules come from the parameter's own group map; a rule with the same key as the
			// reference gets ignore true.
			int groupNo = controlParam.getSetting().getGroupNo();
			if (groupNo > 0) {
				rules = controlParam.getGroupRuleMap().get(groupNo);
				if (rules != null) {
					ruleKey = controlParam.getSetting().getKey(controlParam.getBizModel(), controlParam.getControlScheme(), dimensions, controlParam, oboMemberMapByRuleIds.get(rules.get(0).getId()), oboDimIdMap.get(rules.get(0).getId()));
					boolean ignore;
					for (BgControlSetting rule : rules) {
						ignore = ruleKey.equals(rule.getKey(controlParam.getBizModel(), controlParam.getControlScheme(), dimensions, controlParam, oboMemberMapByRuleIds.get(rule.getId()), oboDimIdMap.get(rule.getId())));
						// Each rule's own budget key has its AuditTrail segment replaced, as in
						// fillValue, before the group occupation step.
						String ruleDataKey = controlParam.getBgDataKey(dimensions, rule, controlParam, oboMemberMapByRuleIds.get(rule.getId()), oboDimIdMap.get(rule.getId()));
						if (ruleDataKey.indexOf(auditTrail) >= 0) {
							ruleDataKey = ruleDataKey.replace(auditTrail, AT_BO);
							if (hasAdjustCheck) {
								dealAdjustCheckGroupBudgetOccupation(bgPeriods, ruleDataKey, isEbByModel, submitValueMap, controlParam, ignore,
										dimensions);
							}

						}
					}
				}
			}
		}
	}

	/**
	 * 组合预算占用明细数据添加编码规则金额
	 * @param bgPeriods
	 * @param bgDataKey
	 * @param isEbByModel
	 * @param submitValueMap
	 * @param controlParam
	 * @param ignore
	 * @param dimensions
	 */
	private void dealAdjustCheckGroupBudgetOccupation(List<List<String>> bgPeriods, String bgDataKey,
													  boolean isEbByModel, Map<String, BigDecimal> submitValueMap,
													  IControlParam controlParam, boolean ignore, List<Dimension> dimensions ) {
		// 建占预算维度组合金额
		for (List<String> periods : bgPeriods) {
			// Every submitted entry is tested against every period entry. A submitted key carries
			// a billnumber segment and a period segment among its "!"-separated parts; removing
			// the bill segment gives the comparable key.
			for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
				String key = entry.getKey();
				BigDecimal value = entry.getValue();
				// The bill number is the bill segment text with billnumber_ removed.
				String billNumberStr = getAdjustBillNumber(key);
				String billNumber = billNumberStr.replaceAll("billnumber_", "");
				String realKey = key.replaceAll(billNumberStr, "");
				String periodStr = getAdjustPeriodKey(key, isEbByModel);
				// The period segment, split on "_", needs at least four parts in EB mode and two
				// otherwise; shorter or missing segments are skipped.
				String[] split = periodStr.split("_");
				if (isEbByModel) {
					// period_Year_Period!XXX_XXX
					if (split.length < 4) {
						continue;
					}

					// "Period_Y1_M_P1" splits into Period, Y1, M and P1, giving "Y1_M_P1", which
					// matches the period entry Y1 with M_P1. A period number without an underscore
					// gives only three parts and is skipped.
					String periodKey = split[1] + "_" + split[2] + "_" + split[3];

					String fyPeriod = periods.get(0) + "_" + periods.get(1);

					if (fyPeriod.equals(periodKey)) {
						String adjustMapKey = bgDataKey + periodStr + "!";

						// In EB mode the submitted key without its bill segment must equal the
						// occupation key followed by the period segment and "!".
						if (realKey.equals(adjustMapKey) && value != null) {
							// The amount is accepted when adjust check is on for this parameter
							// and the bill numbers match, or when the query flag is set, whatever
							// the bill.
							boolean adjustCheckFlag = controlParam.getAdjustCheckFlag()&&billNumber.equals(controlParam.getBizNumber());
							if (adjustCheckFlag ||controlParam.getQueryBalanceAndBudOccFlag() ) {
								// EB entries are stored under the full submitted key with year and
								// period members, so a repeated match overwrites instead of
								// adding.
								BgData data = new BgData();
								data.setIgnore(ignore);
								data.setValue(value);
								data.setMember(SysDimensionEnum.Year.getNumber(), periods.get(0));
								data.setMember(SysDimensionEnum.Period.getNumber(), periods.get(1));
								controlParam.getExtAdjustCheckBgOcData().put(key, data);
							}
						}
					}
				}
				else {
					// period_BudgetPeriod!XXX_XXX
					if (split.length < 2) {
						continue;
					}
					// Non-EB: the second part is the budget period number.
					String periodKey = split[1];

					if (periodKey.equals(periods.get(1))) {
						// The period segment is stripped and the rest put into control-dimension
						// order before it is compared with the occupation key.
						realKey = realKey.replaceAll(periodStr + "!", "");
						String realKeyByControlDimension = getRealKeyByControlDimension(realKey, dimensions, controlParam);
						if (realKeyByControlDimension.equals(bgDataKey) && value != null) {
							boolean adjustCheckFlag = controlParam.getAdjustCheckFlag()&&billNumber.equals(controlParam.getBizNumber());
							if (adjustCheckFlag ||controlParam.getQueryBalanceAndBudOccFlag() ) {
								// Non-EB amounts are summed per occupation key and period: entries
								// of 100 and 50 for the same key and period give one row of 150.
								String extAdjustCheckBgOcDataKey = bgDataKey + periodKey;
								Map<String, BgData> extAdjustCheckBgOcData = controlParam.getExtAdjustCheckBgOcData();
								if (extAdjustCheckBgOcData.containsKey(extAdjustCheckBgOcDataKey)) {
									BgData bgData = extAdjustCheckBgOcData.get(extAdjustCheckBgOcDataKey);
									bgData.setValue(bgData.getValue().add(value));
								}
								else{
									BgData data = new BgData();
									data.setIgnore(ignore);
									data.setValue(value);
									data.setMember(SysDimensionEnum.BudgetPeriod.getNumber(), periods.get(1));
									controlParam.getExtAdjustCheckBgOcData().put(extAdjustCheckBgOcDataKey, data);
								}

							}

						}
					}
				}


			}
		}
	}

	/**
	 * 添加编码规则预算可用余额&预算金额数据
	 * @param dimensions
	 * @param isEbByModel
	 * @param adjustValueMap
	 * @param submitValueMap
	 * @param existKeys
	 * @param controlParam
	 */
	private void dealAdjustCheckBudgetAmount(List<Dimension> dimensions, boolean isEbByModel, Map<String, BigDecimal> adjustValueMap,
										 Map<String, BigDecimal> submitValueMap, Set<String> existKeys, IControlParam controlParam) {
		// 金额先置为0
		controlParam.setAmend(BigDecimal.ZERO);
		// Amounts are zeroed and the adjust-check flag set before any match, so a parameter with
		// no matching entry ends with zero amounts and the flag on; a null or empty adjust map
		// returns here.
		controlParam.setAmount(BigDecimal.ZERO);
		// 获取编码规则录入金额
		controlParam.setAdjustCheckAmount(BigDecimal.ZERO);
		controlParam.setAdjustCheckAmend(BigDecimal.ZERO);
		controlParam.setAdjustCheckFlag(true);
		if (adjustValueMap == null || adjustValueMap.size() <= 0) {
			return;
		}

		// The comparison key is the parameter's plain budget key, without the group variant.
		String bgDataKey=controlParam.getBgDataKey(dimensions,controlParam);

		for (Iterator<Entry<String, BigDecimal>> iterator = adjustValueMap.entrySet().iterator();iterator.hasNext();){
			Map.Entry<String, BigDecimal> entry = iterator.next();
			String key = entry.getKey();
			String periodStr = getAdjustPeriodKey(key, isEbByModel);
			if (isEbByModel) {
				// EB: the key without its bill segment must equal the budget key plus the Period
				// dimension number, "_", year_period and "!", and the bill number must equal the
				// parameter's.
				String periodNumber = controlParam.getYear(true).getNumber() + "_" + controlParam.getPeriod(true).getNumber();
				// period_Year_Period!XXX_XXX
				String[] split = periodStr.split("_");
				if (split.length < 4) {
					continue;
				}
				BigDecimal value = entry.getValue();
				String billNumberStr = getAdjustBillNumber(key);
				String realKey = key.replaceAll(billNumberStr, "");
				String billNumber = billNumberStr.replaceAll("billnumber_", "");
				String bgDataKeyByPeriod = bgDataKey + SysDimensionEnum.Period.getNumber() + '_' + periodNumber + "!";
				log.info("adjustCheck adjustValueMapKey " + key +  " bgDataKey " + bgDataKey + " realKey " + realKey + " bgDataKeyByPeriod " + bgDataKeyByPeriod);
				if (realKey.equals(bgDataKeyByPeriod) && value != null && billNumber.equals(controlParam.getBizNumber())) {
					// existKeys keeps an entry applied to one parameter from being applied to
					// another in the same call; the loop goes on, so a later matching entry
					// replaces the amount.
					if(!existKeys.contains(key)){
						controlParam.setAdjustCheckAmount(value);
						controlParam.setAdjustCheckAmend(value);
						existKeys.add(key);
					}
				}
			} else {
				// Non-EB: the entry's budget period must equal the parameter's budget-side period
				// before anything else is compared.
				String periodNumber = controlParam.getPeriod(true).getNumber();
				// period_BudgetPeriod!XXX_XXX
				String[] split = periodStr.split("_");
				if (split.length < 2 || !periodNumber.equals(split[1])) {
					continue;
				}
				BigDecimal value = entry.getValue();
				String billNumberStr = getAdjustBillNumber(key);
				String realKey = key.replaceAll(billNumberStr, "" ).replaceAll(periodStr + "!", "");

				String realKeyByControlDimension = getRealKeyByControlDimension(realKey, dimensions, controlParam);

				String billNumber = billNumberStr.replaceAll("billnumber_", "");
				log.info("adjustCheck adjustValueMapKey " + key +   " bgDataKey " + bgDataKey + " realKey " + realKey + " realKeyByControlDimension " + realKeyByControlDimension);
				if (realKeyByControlDimension.equals(bgDataKey) && value != null && billNumber.equals(controlParam.getBizNumber())) {
					controlParam.setAdjustCheckAmount(value);
					controlParam.setAdjustCheckAmend(value);
					// The matched entry is removed from the parameter's adjust map and the method
					// returns, so each non-EB entry is consumed by at most one parameter and the
					// first match wins.
					iterator.remove();
					return;
				}
			}

		}
	}

	/**
	 * Rebuilds a submitted key in control-dimension order so it can be compared with a parameter's
	 * data key. Segments are indexed by the text before their first underscore, and dimensions
	 * listed by BgDataUtils.getIgnDimNumbers are left out.
	 */
	private String getRealKeyByControlDimension(String realKey, List<Dimension> controlDimensions, IControlParam controlParam) {
		List<String> controlDimNumbers = controlDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());

		Long modelId = controlParam.getBizModel().getId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Member account = controlParam.getAccount(true);
		kd.epm.eb.common.cache.impl.Member cacheAccount = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), account.getNumber());
		List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(cacheAccount.getDatasetId());
		List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());

		String[] split = realKey.split("!");
		StringBuilder realKeySb = new StringBuilder();
		// key:dim,value: dim_member
		Map<String, String> existDimAndMemberMap = new HashMap<>(split.length);
		// A segment with no underscore is copied to the front of the result as it is.
		for (String dimAndMember : split) {
			String[] parts = dimAndMember.split("_");
			if (parts.length == 1) {
				realKeySb.append(parts[0]).append("!");
			}
			existDimAndMemberMap.put(parts[0], dimAndMember);
		}
		// After this, controlDimNumbers holds only the control dimensions that the account's
		// dataset lacks.
		controlDimNumbers.removeAll(dimNumbers);
		for (Dimension controlDimension : controlDimensions) {
			Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
			if(ignDimNumbers!=null && ignDimNumbers.contains(controlDimension.getNumber())){
				continue;
			}
			String controlDimensionNumber = controlDimension.getNumber();
			if (existDimAndMemberMap.containsKey(controlDimensionNumber)) {
				realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
			} else if (controlDimNumbers.contains(controlDimensionNumber)) {
				// With control dimensions Entity, Account and Project, Project not in the dataset,
				// "Account_A1!Entity_E1!" gives "Entity_E1!Account_A1!Project_Project!". A
				// dimension that is in the dataset but absent from the key is left out.
				realKeySb.append(controlDimensionNumber).append("_").append(controlDimensionNumber).append("!");
			}
		}
		return realKeySb.toString();
	}

	/**
	 * 建占预算维度组合明细金额
	 * @param bgPeriods
	 * @param bgDataKey
	 * @param isEbByModel
	 * @param submitValueMap
	 * @param controlParam
	 * @param dimensions
	 */
	private void dealAdjustCheckBudgetOccupation(List<List<String>> bgPeriods, String bgDataKey,
			boolean isEbByModel, Map<String, BigDecimal> submitValueMap, IControlParam controlParam, List<Dimension> dimensions) {
		// 建占预算维度组合金额
		for (List<String> periods : bgPeriods) {
			// Same matching as the group variant, but the amounts go to the parameter's
			// adjust-check occupation values instead of BgData rows.
			for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
				String key = entry.getKey();
				BigDecimal value = entry.getValue();
				String billNumberStr = getAdjustBillNumber(key);
				String billNumber = billNumberStr.replaceAll("billnumber_", "");
				String realKey = key.replaceAll(billNumberStr, "");
				String periodStr = getAdjustPeriodKey(key, isEbByModel);
				String[] split = periodStr.split("_");
				if (isEbByModel) {
					// period_Year_Period!XXX_XXX
					if (split.length < 4) {
						continue;
					}

					String periodKey = split[1] + '_' + split[2] + '_' + split[3];

					String fyPeriod = periods.get(0) + '_' + periods.get(1);

					if (fyPeriod.equals(periodKey)) {
						String adjustMapKey = bgDataKey + periodStr + "!";

						if (realKey.equals(adjustMapKey) && value != null) {
							boolean adjustCheckFlag = controlParam.getAdjustCheckFlag()&&billNumber.equals(controlParam.getBizNumber());
							if (adjustCheckFlag ||controlParam.getQueryBalanceAndBudOccFlag() ) {
								// Keyed by year and period, not by the submitted key, so a second
								// EB entry for the same period replaces the first.
								controlParam.getAdjustCheckBudgetOccupationValues().put(fyPeriod, value);
							}
						}
					}
				}
				else {
					// period_BudgetPeriod!XXX_XXX
					if (split.length < 2) {
						continue;
					}
					String periodKey = split[1];

					if (periodKey.equals(periods.get(1))) {
						realKey = realKey.replaceAll(periodStr + "!", "");
						String realKeyByControlDimension = getRealKeyByControlDimension(realKey, dimensions, controlParam);

						if (realKeyByControlDimension.equals(bgDataKey) && value != null) {
							boolean adjustCheckFlag = controlParam.getAdjustCheckFlag()&&billNumber.equals(controlParam.getBizNumber());
							if (adjustCheckFlag ||controlParam.getQueryBalanceAndBudOccFlag() ) {
								Map<String, BigDecimal> adjustCheckBudgetOccupationValues = controlParam.getAdjustCheckBudgetOccupationValues();
								// Non-EB: amounts for the same budget period add up, so 30 then 20
								// give 50.
								if (adjustCheckBudgetOccupationValues.containsKey(periodKey)) {
									BigDecimal bigDecimal = adjustCheckBudgetOccupationValues.get(periodKey);
									adjustCheckBudgetOccupationValues.put(periodKey, bigDecimal.add(value));
								} else {
									adjustCheckBudgetOccupationValues.put(periodKey, value);
								}
							}

						}
					}
				}


			}
		}
	}

	/**
	 * Returns the last "!"-separated segment starting with the Period number (EB) or the
	 * BudgetPeriod number, or an empty string when none does, which the callers' length checks
	 * then skip.
	 */
	private String getAdjustPeriodKey(String key, boolean isEbByModel) {
		String periodStr = "";
		String[] split = key.split("!");
		for (String s : split) {
			if (isEbByModel) {
				if (s.startsWith(SysDimensionEnum.Period.getNumber())) {
					periodStr = s;
				}

			} else {
				if (s.startsWith(SysDimensionEnum.BudgetPeriod.getNumber())) {
					periodStr = s;
				}
			}

		}
		return periodStr;
	}

	/**
	 * Returns the last segment starting with billnumber, or an empty string when there is none.
	 */
	private String getAdjustBillNumber(String key) {
		String billNumberStr = "";
		String[] split = key.split("!");
		for (String s : split) {
			if (s.startsWith("billnumber")) {
				billNumberStr = s;
			}

		}
		return billNumberStr;
	}

	/**
	 * Budget rows must match the parameter's budget change type and version exactly.
	 */
	protected boolean verifyBudget(@NotNull String changeType, @NotNull String ctrlParamChangeType, @NotNull String version,
								@NotNull String ctrlParamVersion){
		return changeType.equals(ctrlParamChangeType) && version.equals(ctrlParamVersion);
	}

	/**
	 * Actual rows ignore the parameter's change type: any of the three actual change types counts,
	 * as long as the version matches. builderMembers adds these three to the actual-side change
	 * types so such rows are fetched.
	 */
	protected boolean verifyActual(@NotNull String changeType, @NotNull String version, @NotNull String ctrlParamVersion){
		return (changeType.equals("Execute") || changeType.equals("Occupation") || changeType.equals("ActualChanges"))
				&& version.equals(ctrlParamVersion);
	}
	
	/**
	 * Delegates to the shared BgControlParamUtils after setting parameter and scheme on it; its
	 * result, null included, is returned as it is.
	 */
	protected Collection<IControlParam> builderParams(IControlParameter parameter, BgControlScheme scheme, BgControlData controlData, Map<String,String>props,List<Map<String, Object>> propsMap){
		return BgControlParamUtils.get().setParameter(parameter).setScheme(scheme).builderParams(controlData, props, propsMap);
	}
	
	/**
	 * Every actual-side member outside Version, Year and BudgetPeriod must be a leaf. Non-leaf
	 * members are grouped by dimension name in first-seen order and reported as one numbered
	 * message through notExistMember; share queries skip the report.
	 */
	protected void checkControlParams(BizModel bizModel, Collection<IControlParam> controlParams) {
		if (bizModel == null || controlParams == null || controlParams.isEmpty()) return;
		
		List<String> notLeafMemberList = null;
		Member member = null;
		Map<String, List<String>> notLeafMemberMap = Maps.newLinkedHashMap();
		
		for (IControlParam controlParam : controlParams) {
			for (Dimension dimension : bizModel.getDimensions()) {
				notLeafMemberList = null;
				// Only these three dimensions are exempt; Period is not, so a non-leaf actual-side
				// period member is reported.
				if(SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())
						|| SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())
						|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
					continue;
				}
				
				member = controlParam.getMember(false, dimension.getNumber());
				if (member != null && !member.isLeaf()) {
					notLeafMemberList = notLeafMemberMap.computeIfAbsent(dimension.getName(), f -> Lists.newLinkedList());
					notLeafMemberList.add(ControlException.memberNameAndNumberFormat(member));
				}
			}
		}
		
		// The message is a heading naming the dimensions, then one line per dimension, numbered
		// from 1, listing its members.
		if (!getParameter().isHasShareQuery() && notLeafMemberMap != null && !notLeafMemberMap.isEmpty()) {
			int i = 1;
			StringBuilder str = new StringBuilder();
			List<String> notLeafMemberDimNames = new ArrayList<>(notLeafMemberMap.keySet());
			str.append(ControlException.notLeafByMemberFirst(notLeafMemberDimNames, this.getControlData().getBizModel())).append("\r\n");
			for (Entry<String,List<String>> entry : notLeafMemberMap.entrySet()) {
				String dimName = entry.getKey();
				List<String> notLeafMembers = entry.getValue();
				str.append(ControlException.notLeafMemberByDim(i++, dimName, notLeafMembers)).append("\r\n");
			}
			str.setLength(str.length() - 1);
			ControlException.notExistMember(str.toString());
		}
	}
	
	/**
	 * Collects what to query: a budget-side and an actual-side map, from dimension number to
	 * member number to Member, merged across every parameter that queries budget. Change type,
	 * version, data type and audit trail take the parameter's members plus fixed extras, and rule
	 * groups add obo, account and user-defined members to the budget side.
	 */
	public List<Map<String, Map<String, Member>>> builderMembers(List<Dimension> dimensions, Collection<IControlParam> controlParams) {
		List<Map<String, Map<String, Member>>> members = new ArrayList<>();
		
		if (dimensions == null || dimensions.isEmpty() || controlParams == null || controlParams.isEmpty()) {
			return members;
		}
		
		Map<String, Map<String, Member>> bgMemberMap = null;
		Map<String, Map<String, Member>> acMemberMap = null;
		Map<String, Member> memberMap = null;
		Member member = null;
		kd.epm.eb.common.cache.impl.Member cacheMember = null;
		this.getControlData().getBizModel().isEBByModel();
		
		//构建预算、实际值map
		bgMemberMap = new HashMap<>();
		// Index 0 is budget and index 1 actual; callers depend on that order.
		members.add(bgMemberMap);
			
		acMemberMap = new HashMap<>();
		members.add(acMemberMap);
		// One shared member with id 0 and number BudgetOccupation, its name loaded from resource
		// CalcBalance_1; added to the budget-side audit trail members so occupation rows are
		// fetched.
		Member budgetOccupation = new Member(0L, ResManager.loadKDString("\u5728\u9014\u5360\u7528\u9884\u7b97", "CalcBalance_1", "epm-eb-business"), "BudgetOccupation");
		Set<Long> ruleIdSet = new HashSet<>(16);
		for(IControlParam param:controlParams) {
			BgControlSetting setting = param.getSetting();
			ruleIdSet.add(setting.getId());
		}
		// Loaded once for all rule ids of the run and used by the group rule block below.
		Map<Long, Map<Long, List<kd.epm.eb.common.cache.impl.Member>>> oboMemberMapByRuleIds = BgControlRuleUtils.getGroupRuleOboMemberMapByRuleIds(ruleIdSet);
		Map<Long,List<Long>>oboDimIdMap = BgControlRuleUtils.getGroupRuleOboDimIdMap(ruleIdSet);
		for (IControlParam controlParam : controlParams) {
			// Parameters that skip the budget query are logged in full and add no members.
			if (!controlParam.isQueryBudget()) {
				log.info("budget-control-log : " + SerializationUtils.toJsonString(controlParam.toMap()));
				continue;
			}

			for (Dimension dimension : dimensions) {
				// Year is handled inside the Period branch, because each period entry carries its
				// year.
				if (SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())) {
					continue; //年份随期间一起构建
				}
				
				if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
					Map<String, Member> yearMap = getMembers(SysDimensionEnum.Year.getNumber(), bgMemberMap);
					Map<String, Member> periodMap = getMembers(SysDimensionEnum.Period.getNumber(), bgMemberMap);
					List<List<String>> periods = controlParam.getBgPeriod();
					for(List<String> period : periods) {
						member = new Member(dimension);
						member.setNumber(period.get(0));
						member.setLeaf(true);
						yearMap.put(member.getNumber(), member);
						member = new Member(dimension);
						member.setNumber(period.get(1));
						// Year members are always leaves; period leafness comes from entry index 2
						// through Boolean.parseBoolean, so only the text true, in any case, gives
						// a leaf.
						member.setLeaf(Boolean.parseBoolean(period.get(2)));
						periodMap.put(member.getNumber(), member);
					}
					yearMap = getMembers(SysDimensionEnum.Year.getNumber(), acMemberMap);
					periodMap = getMembers(SysDimensionEnum.Period.getNumber(), acMemberMap);
					periods = controlParam.getAcPeriod();
					for(List<String> period : periods) {
						member = new Member(dimension);
						member.setNumber(period.get(0));
						member.setLeaf(true);
						yearMap.put(member.getNumber(), member);
						member = new Member(dimension);
						member.setNumber(period.get(1));
						member.setLeaf(Boolean.parseBoolean(period.get(2)));
						periodMap.put(member.getNumber(), member);
					}
				}
				else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
					// BudgetPeriod entries use index 1 for the number and index 2 for the leaf
					// flag; no year is collected separately.
					Map<String, Member> periodMap = getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), bgMemberMap);
					List<List<String>> periods = controlParam.getBgPeriod();
					for(List<String> period : periods) {
						member = new Member(dimension);
						member.setNumber(period.get(1));
						member.setLeaf(Boolean.parseBoolean(period.get(2)));
						periodMap.put(member.getNumber(), member);
					}
					periodMap = getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), acMemberMap);
					periods = controlParam.getAcPeriod();
					for(List<String> period : periods) {
						member = new Member(dimension);
						member.setNumber(period.get(1));
						member.setLeaf(Boolean.parseBoolean(period.get(2)));
						periodMap.put(member.getNumber(), member);
					}
				}
				else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
					memberMap = getMembers(dimension, bgMemberMap);
					member = controlParam.getMember(true, SysDimensionEnum.ChangeType.getNumber());
					memberMap.put(member.getNumber(), member);
					
					memberMap = getMembers(dimension, acMemberMap);
					member = controlParam.getMember(false, SysDimensionEnum.ChangeType.getNumber());
					memberMap.put(member.getNumber(), member);
					// The actual side always gets Execute, Occupation and ActualChanges as leaf
					// change types, the three verifyActual accepts.
					if (!memberMap.containsKey("Execute")) {
						member = new Member(null, "Execute", "Execute");
						member.setDimension(dimension);
						member.setLeaf(true);
						memberMap.put("Execute", member);
					}
					if (!memberMap.containsKey("Occupation")) {
						member = new Member(null, "Occupation", "Occupation");
						member.setDimension(dimension);
						member.setLeaf(true);
						memberMap.put("Occupation", member);
					}
					if (!memberMap.containsKey("ActualChanges")) {
						member = new Member(null, "ActualChanges", "ActualChanges");
						member.setDimension(dimension);
						member.setLeaf(true);
						memberMap.put("ActualChanges", member);
					}
				}
				else if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
					memberMap = getMembers(dimension, bgMemberMap);
					member = controlParam.getMember(true, SysDimensionEnum.Version.getNumber());
					memberMap.put(member.getNumber(), member);
					
					memberMap = getMembers(dimension, acMemberMap);
					member = controlParam.getMember(false, SysDimensionEnum.Version.getNumber());
					memberMap.put(member.getNumber(), member);
				}
				else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
					memberMap = getMembers(dimension, bgMemberMap);
					member = controlParam.getMember(true, SysDimensionEnum.DataType.getNumber());
					memberMap.put(member.getNumber(), member);
					
					memberMap = getMembers(dimension, acMemberMap);
					member = controlParam.getMember(false, SysDimensionEnum.DataType.getNumber());
					memberMap.put(member.getNumber(), member);
				}
				else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
					memberMap = getMembers(dimension, bgMemberMap);
					member = controlParam.getMember(true, SysDimensionEnum.AuditTrail.getNumber());
					memberMap.put(member.getNumber(), member);
					memberMap = getMembers(dimension, acMemberMap);
					member = controlParam.getMember(false, SysDimensionEnum.AuditTrail.getNumber());
					memberMap.put(member.getNumber(), member);
					memberMap = getMembers(dimension, bgMemberMap);
					// BudgetOccupation is added on the budget side only; no actual rows are read
					// for it.
					memberMap.put(budgetOccupation.getNumber(), budgetOccupation);
				}
				else {
					memberMap = getMembers(dimension, bgMemberMap);
					member = controlParam.getMember(true, dimension.getNumber());
					memberMap.put(member.getNumber(), member);
					
					memberMap = getMembers(dimension, acMemberMap);
					member = controlParam.getMember(false, dimension.getNumber());
					memberMap.put(member.getNumber(), member);
					
				}
			}
			
			//组合、规则添加成员
			if (!controlParam.getGroupRuleMap().isEmpty()) {
				// For a parameter in a rule group, the rules under its group number add members to
				// the budget side only.
				int groupNo = controlParam.getSetting().getGroupNo();
				List<BgControlSetting> rules = controlParam.getGroupRuleMap().get(groupNo);
				if (rules != null) {
					Long modelId = controlParam.getBizModel().getId();
					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
					String userDefined = null;
					String userDefName = null;
					String userDefNumber = null;
					String groupAccountNumber = null;
					String groupAccountName = null;
					Long userDefinedId = null;
					//组合添加OboDim
					Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap = oboMemberMapByRuleIds.get(rules.get(0).getId());
					for (Dimension dimension : dimensions) {
						if (CollectionUtils.isNotEmpty(oboMemberMap.get(dimension.getId()))) {
							for (kd.epm.eb.common.cache.impl.Member oboMember : oboMemberMap.get(dimension.getId())) {
								memberMap = getMembers(dimension.getNumber(), bgMemberMap);
								member = new Member(null, oboMember.getName(), oboMember.getNumber());
								memberMap.put(member.getNumber(), member);
							}
						}
					}
					for (BgControlSetting setting : rules) {
						//科目
						memberMap = getMembers(SysDimensionEnum.Account.getNumber(), bgMemberMap);
						// The rule's group account takes precedence; the rule's own account is
						// used when no group account number is set.
						groupAccountNumber = setting.getGroupAccountNumber();
						
						if (StringUtils.isNotEmpty(groupAccountNumber)) {
							groupAccountName = setting.getGroupAccountName();
							member = new Member(null, groupAccountName, groupAccountNumber);
						} 
						else {
							member = new Member(null, setting.getAccountName(), setting.getAccountNumber());
						}
						memberMap.put(member.getNumber(), member);
						
						// Without adjust check or the act-control rule, each dimension the scheme
						// maps to a user-defined field gets the rule's member from the setting
						// object; when the setting has none, the dimension's default member is
						// used unless the dimension is one of the rule's obo dimensions.
						if (!this.getParameter().isHasAdjustCheck() && !this.getParameter().isHasQueryActControlRule()) {
							for (Dimension dimension : dimensions) {
								userDefined = BgControlUtils.getUserDefined(controlParam.getBizModel(), controlParam.getControlScheme(), dimension);
								if (userDefined != null) {
									userDefNumber = setting.getObject().getString("dimentions."+ userDefined + ".number");
									userDefName = setting.getObject().getString("dimentions."+ userDefined + ".name");
									memberMap = getMembers(dimension.getNumber(), bgMemberMap);
									if (StringUtils.isNotEmpty(userDefNumber) && StringUtils.isNotEmpty(userDefName)) {
										member = new Member(null, userDefName, userDefNumber);	
									}else {
										List<Long> oboDimIdList=oboDimIdMap.get(setting.getId());
										//组合维度已在前面添加
										if (CollectionUtils.isNotEmpty(oboDimIdList) && oboDimIdList.contains(dimension.getId())) {									
											continue;
										}
										//匹配不到，取默认成员
										cacheMember = modelCacheHelper.getMember(dimension.getNumber(), dimension.getNumber());
										member = new Member(null, cacheMember.getName(), cacheMember.getNumber());
									}
									
									memberMap.put(member.getNumber(), member);
								}
							}
						}
						else {
							for (Dimension dimension : dimensions) {
								if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
									continue;
								}
								// Otherwise the seven userdefineddimid slots are scanned. Each
								// slot whose id is not this dimension adds the dimension's default
								// member unless it is an obo dimension of the rule, so the default
								// is added whenever fewer than seven slots point at the dimension.
								for (int i = 1; i <= 7; i++) {
									userDefinedId = setting.getObject().getLong("dimentions.userdefineddimid"+ i);
									memberMap = getMembers(dimension.getNumber(), bgMemberMap);
									if (userDefinedId != null && userDefinedId.equals(dimension.getId())) {
										userDefNumber = setting.getObject().getString("dimentions.userdefined"+i+".number");
										userDefName  = setting.getObject().getString("dimentions.userdefined"+i+".name");
										if (StringUtils.isNotEmpty(userDefNumber) && StringUtils.isNotEmpty(userDefName)) {
											member = new Member(null, userDefName, userDefNumber);
										}
									} 
									else {
										List<Long> groupRuleOboDimIdList=oboDimIdMap.get(setting.getId());
										//组合维度已在前面添加
										if (CollectionUtils.isNotEmpty(groupRuleOboDimIdList) && groupRuleOboDimIdList.contains(dimension.getId())) {									
											continue;
										}
										//匹配不到，取默认成员
										cacheMember = modelCacheHelper.getMember(dimension.getNumber(), dimension.getNumber());
										member = new Member(null, cacheMember.getName(), cacheMember.getNumber());
									}
									
									memberMap.put(member.getNumber(), member);
								}
							}
						}
					}
				}
			}
		}
		
		// The list is emptied only when both maps are empty, so the empty-list guards of aggregate
		// and queryOlap stop the query.
		if (bgMemberMap.isEmpty() && acMemberMap.isEmpty()) {
			members.clear();
		}
		
		return members;
	}
	
	private Map<String, Member> getMembers(Dimension dimenion, Map<String, Map<String, Member>> dimMembers) {
		return getMembers(dimenion.getNumber(), dimMembers);
	}
	
	/**
	 * Creates the inner map on first use; a blank dimension number or a null outer map raises a
	 * KDBizException.
	 */
	private Map<String, Member> getMembers(String dimNumber, Map<String, Map<String, Member>> dimMembers) {
		if (StringUtils.isEmpty(dimNumber) || dimMembers == null) {
			throw new KDBizException("error members parameter.");
		}
		
		return dimMembers.computeIfAbsent(dimNumber, f -> new HashMap<>());
	}

}
