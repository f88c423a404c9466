/*
 * Picks the control process that applies to a bill and turns bill fields into control amounts.
 * queryProcessSet queries process entries for the given orgs and bill entity, keeps the entries of
 * the nearest org on the business unit's long-number path, sorts them by priority and stores the
 * first one whose filter matches in controlData. Along the way it adds value fields to the data
 * manager's apply set and may change the parameter's operation, control flags and write-off
 * scheme. buildProcess then reads that shared state: it checks that a process was set, gives each
 * control param its control type and change-type member, and takes its amount from the single
 * apply field or, for vouchers, from debit minus credit.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.ChangeTypeServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.WriteOff;

import org.apache.commons.compress.utils.Lists;

public class BgControlProcessUtils {

	private static final LogUtils log = LogUtils.getInstance(BgControlProcessUtils.class);

	/**
	 * queryProcessSet reads each returned row by these exact keys, so a renamed column here must
	 * also be renamed in the map lookups below.
	 */
	private static final String FIELD ="id, org.id, org.number, "
			+ "controlprocess.number,"
			+ "controlprocess.entryentity.runoperation, controlprocess.entryentity.runvalue, "
			+ "controlprocess.entryentity.takeoperation, controlprocess.entryentity.takevalue, "
			+ "controlprocess.entryentity.writeoffscheme,"
			+ "controlprocess.entryentity.serqfilter,controlprocess.entryentity.condition,"
			+ "controlprocess.entryentity.priority" ;

	/**
	 * Returns early when a required argument is null or no process row is found; otherwise its
	 * results are left in controlData's process, the apply field set, the operation, the control
	 * manager flags and the write-off info.
	 */
	public static void queryProcessSet(IControlParameter parameter, BgControlData controlData,
			Set<Long> orgIds, LogStats logStats) {
		if (parameter == null || StringUtils.isEmpty(parameter.getEntityNumber())
                || controlData == null || orgIds == null) {
			return;
		}

		// Keeps process rows for the given orgs whose entries are bound to this bill entity and
		// whose process is enabled.
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("org", QCP.in, orgIds));
		builder.add(new QFilter("controlprocess.entryentity.bill.fieldtable", QCP.equals, parameter.getEntityNumber()));
		builder.add(new QFilter("controlprocess.enable", QCP.equals, '1'));

		// 获取结果集 处理 字段值
		Collection<Map<String, Object>> processes = null;
		// The DataSet is closed by try-with-resources once its rows have been copied into maps.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryProcessFields", "eb_bgcontrolprocessorg", FIELD, builder.toArrays(), null)) {
			processes = CommonServiceHelper.transDataSet(ds);
		}
		if (processes == null || processes.isEmpty()) {
			return;
		}

		Set<String> applyFields = parameter.getDataManager().getApplyFields();
		String operation = parameter.getOperation() != null ? parameter.getOperation().trim() : "";
		// The unit's long number is split on '!', e.g. "A!B!C" gives ["A","B","C"], and the loop
		// below tries C first, then B, then A.
		String[] orgNumbers = controlData.getBizOrgUnit().getLongNumber().split("!");
		if (orgNumbers == null || orgNumbers.length == 0) {
			return;
		}


		// Grouping by org number lets each path segment be looked up directly; rows without that
		// key fall under "default".
		Map<Object, List<Map<String, Object>>> orgProcessMap = processes.stream()
				.collect(Collectors.groupingBy(k -> k.getOrDefault("org.number", "default")));
		List<Map<String, Object>> currentProcessList = Lists.newArrayList();
		// Stops at the first segment, from the end, that has process rows, so the nearest org's
		// entries are used and the other orgs on the path are ignored.
		for (int i = orgNumbers.length - 1; i>= 0 && (currentProcessList== null || currentProcessList.isEmpty()); i --) {
			String orgNumber = orgNumbers[i];
			currentProcessList = orgProcessMap.get(orgNumber);
			if (currentProcessList != null && !currentProcessList.isEmpty()) {
				logStats.addInfo(
						"processschema.number" + currentProcessList.get(0).get("controlprocess.number"));
				// Priority "0", "" or a missing priority sorts last; other values sort in
				// descending numeric order, e.g. "3", "0", "5" ends as 5, 3, 0.
				currentProcessList.sort((o1, o2) -> {
					Object priority1 = o1.getOrDefault("controlprocess.entryentity.priority", "0");
					Object priority2 = o2.getOrDefault("controlprocess.entryentity.priority", "0");
					if (priority1.equals(priority2)) {
						return 0;
					} else if ("0".equals(priority1) || "".equals(priority1)) {
						return 1;
					} else if ("0".equals(priority2) || "".equals(priority2)) {
						return -1;
					}else {
						return Integer.parseInt(priority2.toString())- Integer.parseInt(priority1.toString());
					}
				});

				for (Map<String, Object> process : currentProcessList) {
					String occOperation = (String) process.get("controlprocess.entryentity.takeoperation");
					String occValueField = (String) process.get("controlprocess.entryentity.takevalue");
					String exeOperation = (String) process.get("controlprocess.entryentity.runoperation");
					String exeValueField = (String) process.get("controlprocess.entryentity.runvalue");
					String serqfilter = (String) process.get("controlprocess.entryentity.serqfilter");
					String condition = (String) process.get("controlprocess.entryentity.condition");
					// Once an entry has been stored, the remaining entries are skipped, so only
					// the first matching entry in priority order is used; if controlData already
					// held a process before this call, none is stored.
					if (controlData.getProcess()!=null && !controlData.getProcess().isEmpty()){
						break;
					}
					// An entry with an empty filter matches every bill; an entry with a filter is
					// skipped unless the bill satisfies it.
					if (!StringUtils.isEmpty(serqfilter) && !ispattern(serqfilter, parameter)) {
						continue;
					}
					logStats.addInfo("get control  process " + condition);
					controlData.setProcess(process);

					// 预占、执行都需要数据映射
					if (parameter.isNeedMappingData()) {
						if (StringUtils.isNotEmpty(occOperation) && StringUtils.isNotEmpty(occValueField)) {
							parameter.getDataManager().getOccApplyFields().add(occValueField);
							parameter.setOperation(occOperation);
							applyFields.add(occValueField);
						}

						if (StringUtils.isNotEmpty(exeOperation) && StringUtils.isNotEmpty(exeValueField)) {
							parameter.getDataManager().getExeApplyFields().add(exeValueField);
							if (applyFields.isEmpty()) {
								parameter.setOperation(exeOperation);
								applyFields.add(exeValueField);
							}
						}
						continue;
					}

					// Standard control checks execute first: if the bill's operation is in the run
					// operation list, e.g. "audit" in "submit，audit", execute is set and the run
					// value field is used. Occupation is only tried when execute added no field.
					if (parameter.getControlManager().isStandard()) {
						// 是否需要执行
						if (applyFields.isEmpty() && StringUtils.isNotEmpty(exeOperation) && StringUtils.isNotEmpty(exeValueField)) {
							Set<String> operations = getOperations(exeOperation);
							if (operations.contains(operation)) {
								parameter.getControlManager().setExecute(true);
								applyFields.add(exeValueField);
								setWriteOffInfo(parameter, process);
							}
						}
						// 是否需要预占
						if (applyFields.isEmpty() && StringUtils.isNotEmpty(occOperation) && StringUtils.isNotEmpty(occValueField)) {
							Set<String> operations = getOperations(occOperation);
							if (operations.contains(operation)) {
								parameter.getControlManager().setOccupation(true);
								applyFields.add(occValueField);
								setWriteOffInfo(parameter, process);
							}
						}
						// 如果处理方案未设置,则取单据上的值
						if (applyFields.isEmpty()) {
							if(StringUtils.isNotEmpty(exeValueField) && exeValueField.contains(".")){
								applyFields.add(exeValueField);
							}else if(StringUtils.isNotEmpty(occValueField) && occValueField.contains(".")){
								applyFields.add(occValueField);
							}
						}
						continue;
					}

					// Otherwise the control manager's current occupation or execute flag chooses
					// the pair, and a non-empty parameter operation overrides the entry's
					// operation.
					String valueProp = null;
					String operationProp = null;
					if (parameter.getControlManager().isOccupation()) {
						operationProp = StringUtils.isEmpty(parameter.getOperation()) ? occOperation
								: parameter.getOperation();
						valueProp = occValueField;
					} else if (parameter.getControlManager().isExecute()) {
						operationProp = StringUtils.isEmpty(parameter.getOperation()) ? exeOperation
								: parameter.getOperation();
						valueProp = exeValueField;
					}

					// 如果非以上条件执行,则进行后续处理
					// 处理预算操作与金额
					if (StringUtils.isNotEmpty(operationProp) && StringUtils.isNotEmpty(valueProp)) {
						parameter.setOperation(operationProp);
						applyFields.add(valueProp);
						setWriteOffInfo(parameter, process);
					}

				}
			}
		}

		// 针对不同科目处理
		if ("gl_voucher".equals(parameter.getEntityNumber())) {
			if (applyFields.contains("entries.debitlocal")) {
				applyFields.add("entries.creditlocal");
			} else if (applyFields.contains("entries.creditlocal")){
                applyFields.add("entries.debitlocal");
            }else if (applyFields.contains("entries.debitori")){
                applyFields.add("entries.creditori");
            }else if (applyFields.contains("entries.creditori")){
            	applyFields.add("entries.debitori");
			}
		}
	}

	/**
	 * Loads the write-off scheme only when the entry holds a nonzero Long id; any other value,
	 * including null, leaves the data manager's write-off untouched.
	 */
	private static void setWriteOffInfo(IControlParameter parameter, Map<String, Object> process) {
		if (parameter == null || process == null) {
			return;
		}
		Object writeOffId = process.get("controlprocess.entryentity.writeoffscheme");
		if (writeOffId instanceof Long) {
			Long writeOffKey = (Long) writeOffId;
			if (writeOffKey != 0) {
				DynamicObject writeOff = BusinessDataServiceHelper.loadSingleFromCache(writeOffKey,
						"eb_writeoffscheme_pro",
						"id, number, name, writeoffinfo.id, writeoffinfo.writeoffbill, writeoffinfo.writeoffbill.number, writeoffinfo.writeofftype, writeoffinfo.writeoffsourcebill, writeoffinfo.writeoffsourcebill.number, writeoffinfo.writeoffentry, writeoffinfo.writeoffentry.number, writeoffinfo.writeoffvalue, writeoffinfo.writeoffvalue.number, writeoffinfo.writeoffsourcebillentry, writeoffinfo.writeoffsourcebillentry.number");
				parameter.getDataManager().setWriteOff(WriteOff.of(writeOff));
			}
		}
	}

	/**
	 * 构建控制参数中的值
	 * @param parameter
	 * @param controlData
	 * @param controlParams
	 */
	@SuppressWarnings("unchecked")
	public static void buildProcess(IControlParameter parameter, BgControlData controlData,
			Collection<IControlParam> controlParams) {
		// Null arguments or a missing entity number are reported through
		// ControlException.errorControlParameter before returning.
		if (parameter == null || StringUtils.isEmpty(parameter.getEntityNumber())
                || controlData == null || controlParams == null) {
			ControlException.errorControlParameter();
			return;
		}
		if (controlParams.isEmpty()) {
			return;
		}

		//无需处理执行数
		if (parameter.getControlManager().isQueryBalance() && !parameter.isNeedMappingData()) {
			return;
		}
		
		// 标准预算控制且操作为空时不处理
		if (parameter.getControlManager().isStandard() && StringUtils.isEmpty(parameter.getOperation())) {
			return;
		}

		Map<Long, Map<String, Map<String, Object>>> changeTypeMap = new HashMap<>();
		Map<String, Dimension> dimensionMap = controlData.getBizModel().getDimensionMap();
		// A process must have been stored by queryProcessSet; if not, this is reported with the
		// model name and the unit number.
		if (controlData.getProcess() == null) {
			ControlException.notProcessSet(controlData.getBizModel().getName(), controlData.getBizOrgUnit().getNumber());
		}

		String defApplyField = null;
		String borrow = "";
		String lend = "";
		String accountDc = null;
		String entryDc = null;

		Set<String> applyFields = parameter.getDataManager().getApplyFields();
		// A single apply field becomes every param's apply field; with zero or several it stays
		// null, which leads to errorProcessSet for ordinary bills and to the debit/credit pair for
		// vouchers.
		if (applyFields.size() == 1) {
			defApplyField = parameter.getDataManager().getApplyFields().iterator().next();
		}

		boolean hasVoucher = "gl_voucher".equals(parameter.getEntityNumber());
		// Picks the voucher debit/credit column pair, local currency before original currency;
		// both stay empty if the apply set holds neither.
		if (hasVoucher) {
			if (applyFields.contains("entries.debitlocal") || applyFields.contains("entries.creditlocal")){
                borrow = "entries.debitlocal";
                lend = "entries.creditlocal";
            }else if (applyFields.contains("entries.debitori") || applyFields.contains("entries.creditori")){
				borrow = "entries.debitori";
				lend = "entries.creditori";
			}
		}

		

		// 设置控制参数中的成员维度,方案中设置的是名称，需要进行转换。根据id看看是否有缓存值，进行快速转换
		Dimension ctDimension = dimensionMap.get(SysDimensionEnum.ChangeType.getNumber());
		// Each param gets the OCCUPATION type and the "Occupation" change-type row from the data
		// manager's members for its model id, falling back to ChangeTypeServiceHelper.getOccupy
		// when that row is absent.
		if (parameter.getControlManager().isOccupation()) {
			for (IControlParam controlParam : controlParams) {
				controlParam.setControlType(ControlTypeEnum.OCCUPATION);
				controlParam.setApplyField(defApplyField);
				Map<String, Map<String, Object>> changeTypes = changeTypeMap.computeIfAbsent(controlParam.getBizModel().getId(),
						f -> new HashMap<>());
				Map<String, Object> ct = changeTypes.get("Occupation");
				if (ct == null) {
					ct = parameter.getDataManager()
							.getModelMembers().get(controlParam.getBizModel().getId()).get(SysDimensionEnum.ChangeType.getNumber())
									.get("Occupation");
					if (ct == null) {
                        ct = ChangeTypeServiceHelper.getOccupy(controlParam.getBizModel());
                    }
				}
				// The row is turned into a Member tied to the model's change type dimension before
				// it is set on the param.
				Member member = Member.loadFromDynamicObject(ct);
				member.setDimension(ctDimension);
				controlParam.setMember(false, member);
			}
		} else {
			// Every mode other than occupation is treated as execution and gets the "Execute"
			// change-type row, falling back to ChangeTypeServiceHelper.getExecuted.
			for (IControlParam controlParam : controlParams) {
				controlParam.setControlType(ControlTypeEnum.EXECUTE);
				controlParam.setApplyField(defApplyField);
				Map<String, Map<String, Object>> changeTypes = changeTypeMap.computeIfAbsent(controlParam.getBizModel().getId(),
						f -> Maps.newHashMap());
				changeTypeMap.put(controlParam.getBizModel().getId(), changeTypes);
				Map<String, Object> ct = changeTypes.get("Execute");
				if (ct == null) {
					ct = parameter.getDataManager()
							.getModelMembers().get(controlParam.getBizModel().getId()).get(SysDimensionEnum.ChangeType.getNumber())
									.get("Execute");
					if (ct == null) {
                        ct = ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel());
                    }
				}
				Member member = Member.loadFromDynamicObject(ct);
				member.setDimension(ctDimension);
				controlParam.setMember(false, member);
			}
		}
		
		
		// Reads each param's amount from its own property map; the entry direction and the account
		// direction are only used for vouchers.
		for (IControlParam controlParam : controlParams) {
			accountDc = (String) controlParam.getPropValueMap().get("entries.account.dc");
			entryDc = (String) controlParam.getPropValueMap().get("entries.entrydc");

			BigDecimal applyValue = null;
			if (hasVoucher) {
				// A voucher needs either a single apply field or a full debit/credit pair, and
				// also an entry direction; otherwise the matching ControlException is raised.
				if (StringUtils.isEmpty(defApplyField) && (StringUtils.isEmpty(borrow) || StringUtils.isEmpty(lend))) {
					ControlException.errorProcessSet();
				} else if (StringUtils.isEmpty(entryDc)) {
					ControlException.errorEntryDc();
				} else {
					if (StringUtils.isNotEmpty(defApplyField)) {
						Object value = controlParam.getPropValueMap().get(defApplyField);
						if (value != null) {
							applyValue = ConvertUtils.toDecimal(value);
						}
					} else {
						// When the exact key is missing, the lower-cased key is tried, so either
						// spelling of the column is found.
						Object bValueObj = controlParam.getPropValueMap().get(borrow);
						if(bValueObj == null){
							bValueObj = controlParam.getPropValueMap().get(borrow.toLowerCase());
						}
						Object lValueObj = controlParam.getPropValueMap().get(lend);
						if(lValueObj == null){
							lValueObj = controlParam.getPropValueMap().get(lend.toLowerCase());
						}
						
						BigDecimal bValue = ConvertUtils.toDecimal(bValueObj);
						BigDecimal lValue = ConvertUtils.toDecimal(lValueObj);
						applyValue = getVoucherValue(entryDc, accountDc, bValue, lValue);
					}
				}
			} else {
				if (StringUtils.isNotEmpty(controlParam.getApplyField())) {
					Object value = controlParam.getPropValueMap().get(controlParam.getApplyField());
					if (value == null) {
						value = controlParam.getPropValueMap().get(controlParam.getApplyField().toLowerCase());
					}
					// A missing value is only logged outside balance queries; the null result
					// becomes zero below.
					if(value == null){
						if (!parameter.getControlManager().isQueryBalance()) {
							log.warn("budget-control-log : ", "appley value is null(" + controlParam.getApplyField() + ").");
						}
					}
					applyValue = ConvertUtils.toDecimal(value);
				} else {
					ControlException.errorProcessSet();
				}
			}

			// A missing or non-convertible amount becomes zero, so amount and amend are never null
			// and always equal.
			if (applyValue == null) {
				applyValue = BigDecimal.ZERO;
			}
			controlParam.setAmount(applyValue);
			controlParam.setAmend(applyValue);
		}
	}
	
	

	/**
	 * 从参数中计算凭证值
	 * @param entryDc
	 * @param accountDc
	 * @param bValue
	 * @param lValue
	 * @return
	 */
	private static BigDecimal getVoucherValue(String entryDc, String accountDc, BigDecimal bValue, BigDecimal lValue) {
		// Any null input returns null, which buildProcess then turns into zero.
		if (entryDc == null || accountDc == null || bValue == null || lValue == null) {
			return null;
		}

		// 借方减贷方，科目方向为贷方时取反
		BigDecimal applyValue = bValue.subtract(lValue);
		if ("-1".equals(accountDc)) {
			applyValue = applyValue.multiply(BgBaseConstant.NEG_ONE);
		}
		return applyValue;
	}

	/**
	 * 获取处理操作集
	 * @param finalOperation
	 * @return
	 */
	public static Set<String> getOperations(final String finalOperation) {
		// Null or empty input gives an empty set that must not be modified.
		if (StringUtils.isEmpty(finalOperation)) {
			return Collections.emptySet();
		}
		Set<String> operations = new HashSet<>();
		
		// Full-width commas count as separators, so "save，submit" and "save, submit" both give
		// {save, submit}; an empty item such as the middle one in "a,,b" adds "".
		String operation = finalOperation.replaceAll("，", ",");
		String[] opArray = operation.split(",");
		if (opArray != null) {
			for (String opItem : opArray) {
				operations.add(opItem.trim());
			}
		}
		return operations;
	}

	/**
	 * 获取业务单据关联的过滤条件(数据)
	 * @param qFilter
	 * @return
	 */
	private static Set<String> getCondProperty(QFilter qFilter) {
		// The linked set keeps the top-level property first and drops duplicates among the nested
		// filter properties.
		Set<String> properties = Sets.newLinkedHashSet();
		properties.add(qFilter.getProperty());
		for (QFilter.QFilterNest qfn : qFilter.getNests(true)) {
			properties.add(qfn.getFilter().getProperty());
		}
		return properties;
	}

	/**
	 * 获取属性对应的key值
	 * @param parameter
	 * @param fields
	 * @return
	 */
	private static List<Map<String, Object>> getPropsMap(IControlParameter parameter, Set<String> fields) {
		// Returns the bill's values for the given fields, either queried from the entity by id or
		// taken from the in-memory bill object; no match gives an empty list.
		List<Map<String, Object>> propsMap = new LinkedList<>();
		DynamicObject model = null;

		// Standard control filters on the id as a long; if the id does not parse, the string
		// filter is kept.
		QFilter[] qFilter = new QFilter[] { new QFilter("id", QCP.equals, parameter.getBizId()) };
		if (parameter.getControlManager().isStandard()) {
			try {
				qFilter = new QFilter[] { new QFilter("id", QCP.equals, Long.parseLong(parameter.getBizId())) };
			} catch (Exception ex) {
			}
		}

		// Without an in-memory bill the entity is queried, and each returned row is checked
		// against the filter.
		if (parameter.getBizObj() == null) {
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryBizBill",parameter.getEntityNumber(), StringUtils.join(fields, ","),qFilter, null)) {
				propsMap.addAll(CommonServiceHelper.transDataSet(ds));
			}
		} else {
			model = ObjectUtils.filterObject(parameter.getBizObj(), qFilter, true);
			if (model != null) {
				// 获取属性集的值
				propsMap = ObjectUtils.toMap(model, fields.toArray(new String[] {}));
			}
		}
		return propsMap;
	}

	/**
	 * 判断单据是否在过滤条件之内
	 * @param serqfilter
	 * @param parameter
	 * @return
	 */
	private static Boolean ispattern(String serqfilter, IControlParameter parameter) {
		// Deserializes the stored condition and builds a QFilter for the bill entity; a null
		// filter counts as no match, so the entry is skipped.
		FlexBDValueCondition flexBDValueCondition = SerializationUtils.fromJsonString(serqfilter,
				FlexBDValueCondition.class);
		FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder( parameter.getEntityNumber(),
				flexBDValueCondition.getFilterCondition());
        QFilter qFilter = filterBuilder.getFilterObject().getFilterResult().getQFilter();
        if (qFilter == null) {
            return Boolean.FALSE;
        }
        Set<String> fields = getCondProperty(qFilter);

		// 非实际发生 不进行过滤
		if (!parameter.getControlManager().isStandard()) {
			return Boolean.TRUE;
		}

		// 获取属性集的值
		List<Map<String, Object>> propsMap = getPropsMap(parameter, fields);
        ConditionUtils utils = ConditionUtils.get();
        ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
        for (Map<String, Object> variable : propsMap) {
            evaluator.setValues(variable);
			if (utils.run(qFilter, evaluator)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
