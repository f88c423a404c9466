/*
 * Turns the write-off rows of the current bill into negative control params charged against the
 * earlier source bills those rows reference. builderParams reads each write-off configuration and
 * gets the remaining balance per source bill and member key from the control record table through
 * getControlBizIds. It queries the referenced source rows under each control scheme of the source
 * entity and builds params for them through BgControlParamUtils. It then moves each param onto the
 * current bill, caps its amount by that balance and reduces the balance as it goes. Both
 * getMemberkey overloads must yield the same key format, because balances read from records are
 * matched to params by that string.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * @Description 核销数据Utils
 */
public class WriteOffsUtils {

    /**
     * Comma-separated query field list: the bill's id, number and name, plus each writeoffinfo
     * entry's bill, type, source bill, entry, value and source bill entry, with the number of each
     * referenced object.
     */
    public static final String WRITEOFF_FIELDS = "id, number, name, " +
            "writeoffinfo.id, writeoffinfo.writeoffbill, writeoffinfo.writeoffbill.number, " +
            "writeoffinfo.writeofftype, writeoffinfo.writeoffsourcebill, writeoffinfo.writeoffsourcebill.number, " +
            "writeoffinfo.writeoffentry, writeoffinfo.writeoffentry.number, " +
            "writeoffinfo.writeoffvalue, writeoffinfo.writeoffvalue.number, " +
            "writeoffinfo.writeoffsourcebillentry, writeoffinfo.writeoffsourcebillentry.number";

    private final static Log log = LogFactory.getLog(WriteOffsUtils.class);

    /**
     * Returns a new instance on each call; instances hold no fields, since the only field, the
     * logger, is static.
     */
    public static WriteOffsUtils get() {
        return new WriteOffsUtils();
    }

    /**
     * True only when a parameter is given, its control manager is in execute or occupation mode,
     * and its data manager carries a write-off configuration.
     */
    public static boolean verifyWriteOffs(IControlParameter parameter) {
        return parameter != null
                && (parameter.getControlManager().isExecute() || parameter.getControlManager().isOccupation())
                && parameter.getDataManager().getWriteOff() != null;
    }

    /**
     * 创建核销数据
     *
     * @param parameter 参数
     * @param controlData 数据
     * @param executes 控制数据
     * @return 核销控制数据
     */
    public Collection<IControlParam> builderParams(IControlParameter parameter, BgControlData controlData,
            Collection<IControlParam> executes) {
        // Collects diagnostic text: the configurations it skips, the source balances it finds and
        // the member keys it matches.
        LogStats writeLog = new LogStats("control-write-log : ");

        List<IControlParam> controlParams = new LinkedList<>();
        // Returns an empty list when there is no bill, no control data or no execute params; the
        // execute params are used only in the final scheme-count check.
        if (parameter == null || parameter.getBizObj() == null
                || controlData == null || executes == null || executes.isEmpty()) {
            return controlParams;
        }
        DynamicObject bizObj = parameter.getBizObj();
        // _controlParams, propsMap, oqlBuilder and memberKey are reused as buffers across
        // configurations and schemes, and each is reset before it is filled.
        List<IControlParam> _controlParams = new LinkedList<>();
        List<Map<String, Object>> propsMap = new LinkedList<>();
        OQLBuilder oqlBuilder = new OQLBuilder();
        StringBuilder memberKey = new StringBuilder();
        // Maps a dimension number to its column in the control record table; getMemberkey uses it
        // to read member ids from a row.
        Map<String, String> _fields = BgControlRecordUtils.getCommFields(controlData.getBizModel());

        if (parameter != null && parameter.getDataManager() != null
                && parameter.getDataManager().getWriteOff() != null
                && parameter.getDataManager().getWriteOff().getBills() != null) {
            // Source bill ids that this bill's own control records already reference through
            // frefbizid; a configuration whose source ids are all in this set is skipped.
            Set<String> refBizIds = queryRefBizIds(parameter, controlData);
            for (String[] writeInfo : parameter.getDataManager().getWriteOff().getBills().values()) {
                // 0 源单编码, 1 实体单据id, 2 实体明细id, 3 单据类型 4 控制金额字段 5 申请单据的编码
                String sourceEntityNumber = writeInfo[0];
                // Each configuration is a positional array: 0 source entity number, 1 source id
                // property, 2 entry id property, 3 write-off type, 4 amount property, 5 apply
                // entry property.
                String sourceIdProp = writeInfo[1];
                String entryIdProp = writeInfo[2];
                String valueProp = writeInfo[4];

                // Only the type value "occupationwriteoff" makes the params occupation; any other
                // type gives execute params.
                boolean hasOccupation = "occupationwriteoff".equals(writeInfo[3]);
                String _targetApplyProp = writeInfo[5]; //申请单据的编码
                // The apply entry property must end in ".id" because it is used both in the query
                // filter and as the key read back from each param's value map; "entry.src" becomes
                // "entry.src.id".
                if (!_targetApplyProp.endsWith(".id")) {
                    _targetApplyProp = _targetApplyProp + ".id";
                }
                // The amount property must be entry-qualified, such as "entries.amount"; the part
                // before the last dot names the entry collection, and a property with no dot skips
                // the configuration.
                int index = valueProp.lastIndexOf('.');
                if (index == -1) {
                    writeLog.add("error-prop:" + valueProp);
                    continue;
                }

                // With entryProp "entries", "entries.amount" becomes "amount"; a property that
                // does not contain the entry name gives null and skips the configuration.
                String entryProp = valueProp.substring(0, index);
                String _sourceIdProp = transEntryProp(entryProp, sourceIdProp);
                String _entryIdProp = transEntryProp(entryProp, entryIdProp);
                String _valueProp = transEntryProp(entryProp, valueProp);
                if (StringUtils.isEmpty(_sourceIdProp)) {
                    writeLog.addInfo("error-entry-prop:" + sourceIdProp);
                    continue;
                }

                if (StringUtils.isEmpty(_entryIdProp)) {
                    writeLog.addInfo("error-entry-prop:" + entryIdProp);
                    continue;
                }

                if (StringUtils.isEmpty(_valueProp)) {
                    writeLog.addInfo("error-entry-prop:" + valueProp);
                    continue;
                }

                // If the bill has no collection under that entry name, the configuration is
                // skipped without a log entry.
                Object entryObj = bizObj.get(entryProp);
                if (entryObj instanceof DynamicObjectCollection) {
                    DynamicObjectCollection _entries = (DynamicObjectCollection) entryObj;
                    // Source bill id mapped to member key mapped to remaining balance; these
                    // balances are consumed as amounts are capped below.
                    Map<String, Map<String, BigDecimal>> sourceKeys = getControlBizIds(parameter, _sourceIdProp, _entries, controlData, hasOccupation, sourceEntityNumber);
                    if (sourceKeys != null) {
                        writeLog.addInfo("writeOff-sourceKeys:" + JSONUtils.toString(sourceKeys));
                    }else {
                        writeLog.addInfo("writeOff-sourceKeys: is empty");
                    }


                    // Skipped when no source bill has a balance, or when every source bill already
                    // appears as a reference of this bill.
                    if (sourceKeys == null || sourceKeys.isEmpty() || refBizIds.containsAll(sourceKeys.keySet())) {
                        continue;
                    }
                    writeLog.addInfo("writeOff-bizIds:" + JSONUtils.toString(sourceKeys));


                    // Control schemes of the source entity for this model; with none,
                    // ControlException.notDimensionMappingByLoanBill is called and the params
                    // gathered so far are returned.
                    Map<String, Collection<BgControlScheme>> schemas = BgControlSchemeUtils.query(controlData, sourceEntityNumber);
                    if (schemas == null || schemas.isEmpty()) {
                        ControlException.notDimensionMappingByLoanBill(sourceEntityNumber,
                                controlData.getBizModel(), controlData.getBizOrgUnit());
                        return controlParams;
                    }

                    // Ids of the apply entries referenced by this bill's rows whose source bill
                    // has a balance; they narrow the source query to those entries only.
                    Set<Long> sourceEntryIds = getControlBizEntryIds(_sourceIdProp, _entryIdProp, _entries, sourceKeys.keySet());

                    _controlParams.clear();
                    for (Collection<BgControlScheme> _schemas : schemas.values()) {
                        for (BgControlScheme schema : _schemas) {
                            propsMap.clear();// 清空
                            // The builder supplies the query fields and property map for the
                            // scheme; its filter is then cleared and replaced by the source id and
                            // apply entry filters.
                            oqlBuilder.builder(parameter, sourceEntityNumber, controlData, schema, false);
                            oqlBuilder.getBuilder().clear();
                            // Source bill ids are held as strings and converted to longs for the
                            // id filter.
                            oqlBuilder.getBuilder().add(new QFilter("id", "in", IDUtils.toLongs(sourceKeys.keySet())));
                            if(sourceEntryIds != null && _targetApplyProp != null) {
                                oqlBuilder.getBuilder().add(new QFilter(_targetApplyProp, "in", sourceEntryIds));
                            }
                            // The apply entry property is appended to the fields so that each row,
                            // and each param built from it, carries the entry id that cpMap is
                            // keyed by.
                            try(DataSet ds = QueryServiceHelper.queryDataSet("queryBizBill", sourceEntityNumber,
                                    oqlBuilder.getFields() + "," + _targetApplyProp, oqlBuilder.getBuilder().toArrays(), null)) {
                                propsMap.addAll(CommonServiceHelper.transDataSet(ds));
                            }
                            log.info(JSONUtils.toString(propsMap));
                            if (StringUtils.isNotEmpty(schema.getCondition())) {
                                writeLog.addInfo(schema.getCondition());
                                // Rows that fail the scheme's condition are dropped before params
                                // are built; with no condition, all queried rows are kept.
                                List<Map<String, Object>> _filterProps = Lists.newArrayListWithCapacity(propsMap.size());
                                ConditionUtils utils = ConditionUtils.get();
                                ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
                                for (Map<String, Object> variable : propsMap) {
                                    evaluator.setValues(variable);
                                    if (utils.run(schema.getFilter(), evaluator)) {
                                        _filterProps.add(variable);
                                    }
                                }
                                propsMap.clear();
                                propsMap.addAll(_filterProps);
                            }
                            if (propsMap.isEmpty()) {
                                continue;
                            }

                            // 加载源单的控制维度映射关系
                            if (schema.hasMapping(controlData.getBizModel())) {
                                // Loads the scheme's dimension mapping for this model before
                                // params are built from the source rows.
                                schema.loadMapping(controlData.getBizModel());
                            }
                            // Within one scheme group, the first scheme that gives a non-null
                            // result wins, and break leaves only the inner loop; the next group is
                            // still tried.
                            Collection<IControlParam> _params = builderParams(parameter, schema, controlData, oqlBuilder.getProps(), propsMap);
                            if (_params != null){
                                _controlParams.addAll(_params);
                                break;
                            }
                        }
                    }

                    // Apply entry id mapped to scheme key mapped to param; a later param with the
                    // same entry and scheme key replaces the earlier one.
                    Map<Long, Map<String, IControlParam>> cpMap = Maps.newHashMapWithExpectedSize(_controlParams.size());
                    for (IControlParam _controlParam : _controlParams) {
                        if (_controlParam != null) {
                            cpMap.computeIfAbsent((Long) _controlParam.getPropValueMap().get(_targetApplyProp), f -> new HashMap<>(10))
                                    .put(_controlParam.getControlScheme().getSchemeKey(), _controlParam);
                        }
                    }

                    // Each row of this bill is matched to the params built for the apply entry it
                    // references.
                    for (DynamicObject _entry : _entries) {
                        String sourceId = _entry.getString(_sourceIdProp);
                        Long entryId = _entry.getLong(_entryIdProp);
                        BigDecimal value = _entry.getBigDecimal(_valueProp);
                        // Only rows with a positive amount and a source bill that still has a
                        // balance are written off.
                        if (value == null || BigDecimal.ZERO.compareTo(value) >= 0 || !sourceKeys.containsKey(sourceId)) {
                            continue;
                        }

                        // This map is updated in place, so every row after this one sees the
                        // balance that is left.
                        Map<String, BigDecimal> memberKeys = sourceKeys.get(sourceId);

                        //过滤entryId
                        Map<String, IControlParam> subMap = cpMap.get(entryId);
                        // No param was built for this apply entry, for example when the scheme
                        // condition filtered it out, so the row adds nothing.
                        if(subMap != null) {
                            for (IControlParam controlParam : subMap.values()) {
                                if (controlParam == null) {
                                    continue;
                                }
                                memberKey.setLength(0);
                                // Builds the key from the param's members in the same format as
                                // the keys of the record balances, so it can be looked up in
                                // memberKeys.
                                getMemberkey(controlData, memberKey, _fields, controlParam);
                                // The param now belongs to this bill: the source bill id moves to
                                // refBizId, and bizId and number become this bill's, so
                                // queryRefBizIds can find it on a later run.
                                // Two entries of this bill may reference the same applied entry and
                                // so reach the same param; its earlier amount is kept and summed.
                                BigDecimal prior = controlParam.isWriteOffs() ? controlParam.getAmount() : BigDecimal.ZERO;
                                // refBizId takes the source bill id only on the first match; on a
                                // later match bizId already holds this bill's id.
                                if (!controlParam.isWriteOffs()) {
                                    controlParam.setRefBizId(controlParam.getBizId());
                                }
                                controlParam.setBizId(parameter.getBizId());
                                controlParam.setBizNumber(parameter.getBizNo());
                                controlParam.setControlType(hasOccupation ? ControlTypeEnum.OCCUPATION : ControlTypeEnum.EXECUTE);
                                // Amend is set again after capping and summing below, so it ends
                                // equal to the final amount.
                                controlParam.setAmend(controlParam.getAmount());
                                controlParam.setWriteOffs(true);
                                // The write-off amount is the row amount with its sign flipped;
                                // value cannot be null here because of the earlier check.
                                controlParam.setAmount(value == null ? BigDecimal.ZERO : value.negate());
                                // 防止出现关联的核销单后，应用金额大于核销金额时，出现借款金额为负数
                                writeLog.addInfo("writeOff-memberKey: " + memberKey);
                                // Cap example: balance 300 and row 500 give amount -500; 300 <
                                // 500, so the amount becomes -300 and the balance becomes 0, and a
                                // later row on that key is capped to 0.
                                if (memberKeys.containsKey(memberKey.toString())) {
                                    if (memberKeys.get(memberKey.toString()).compareTo(controlParam.getAmount().negate()) < 0) {
                                        controlParam.setAmount(memberKeys.get(memberKey.toString()).negate());
                                    }
                                    memberKeys.put(memberKey.toString(), memberKeys.get(memberKey.toString()).add(controlParam.getAmount()));
                                } else {
                                    // With no balance recorded under this key, the row writes off
                                    // nothing and the param is taken out of this configuration's
                                    // result.
                                    controlParam.setAmount(BigDecimal.ZERO);
                                    _controlParams.remove(controlParam);
                                }
                                // Example: rows of 200 and 100 on the same param, with balance
                                // 1000, give -200 and then -100 + -200 = -300, leaving a balance
                                // of 700.
                                controlParam.setAmount(controlParam.getAmount().add(prior));
                                controlParam.setAmend(controlParam.getAmount());
                            }
                        }
                    }

                    // Only the params left after the removals above are added to the result for
                    // this configuration.
                    if (!_controlParams.isEmpty()) {
                        controlParams.addAll(_controlParams);
                    }

                }
            }
        }

        // Params built from source rows but never matched to a row of this bill remain
        // non-write-off and are dropped here.
        List<IControlParam> removes = Lists.newArrayListWithExpectedSize(controlParams.size());
        for(IControlParam _controlParam : controlParams) {
            if (!_controlParam.isWriteOffs()){
                removes.add(_controlParam);
            }
        }
        if (!removes.isEmpty()) {
            controlParams.removeAll(removes);
        }

        // If the write-offs use more distinct scheme keys than the execute params, for example two
        // against one, errorWriteOffMulti is called; if no execute param has a scheme, the check
        // is skipped.
        Set<String> exeNumbers = getUseControlShemeNumbers(executes);
        Set<String> writeNumbers = getUseControlShemeNumbers(controlParams);
        if (!exeNumbers.isEmpty() && !controlParams.isEmpty() && exeNumbers.size() < writeNumbers.size()) {
            ControlException.errorWriteOffMulti();
        }
        return controlParams;
    }

    /**
     * Distinct scheme keys of the given params, ignoring null params and params without a scheme;
     * a null collection gives an empty set.
     */
    private Set<String> getUseControlShemeNumbers(Collection<IControlParam> controlParams) {
        Set<String> numbers = new HashSet<>(10);
        if (controlParams == null) {
            return numbers;
        }
        for (IControlParam controlparam : controlParams) {
            if (controlparam != null && controlparam.getControlScheme() != null) {
                numbers.add(controlparam.getControlScheme().getSchemeKey());
            }
        }
        return numbers;
    }

    /**
     * 查询开启引用控制的源单id
     */
    protected Set<String> queryRefBizIds(IControlParameter parameter, BgControlData controlData) {
        // Reads the model's control record table with the bill id bound as a parameter; only
        // records that carry a reference are returned, in insertion order.
        if (parameter == null) {
            return Collections.emptySet();
        }
        Set<String> refBizIds = Sets.newLinkedHashSet();
        String sql = "select frefbizid from " + controlData.getBizModel().getBgControlRecordTable() + " where fbizid = ? and frefbizid is not null";
        try (DataSet ds = DB.queryDataSet("queryRefBizIds", BgBaseConstant.epm, sql, new Object[]{parameter.getBizId()})) {
            if (ds != null) {
                for (Row row : ds) {
                    refBizIds.add(row.getString("frefbizid"));
                }
            }
        }
        return refBizIds;
    }

    /**
     * 处理实体属性
     *
     * @param entryProp       entries
     * @param entryDirectProp entries.amount  以entries为例
     * @return amount
     */
    protected String transEntryProp(String entryProp, String entryDirectProp) {
        // Returns null when either argument is null or the qualified property does not contain the
        // entry name; callers treat null as a misconfigured property.
        if (entryProp == null || entryDirectProp == null) {
            return null;
        }
        int index = entryDirectProp.indexOf(entryProp);
        if (index == -1) {
            return null;
        }
        // The first "entries" plus the next character is removed, so "entries.srcbill" becomes
        // "srcbill".
        return entryDirectProp.replaceFirst(entryProp + '.', "");
    }

    protected Collection<IControlParam> builderParams(IControlParameter parameter, BgControlScheme scheme,
            BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap) {
        // Delegates to BgControlParamUtils with this parameter and scheme, building params from
        // the queried rows and the scheme's property map.
        return BgControlParamUtils.get().setParameter(parameter).setScheme(scheme).builderParams(controlData, props, propsMap);
    }

    /**
     * 发生核销的源单业务数据
     *
     * @param sourceIdProp entry.source
     * @param entries entry
     * @return 控制业务主键集合
     */
    protected Map<String, Map<String, BigDecimal>> getControlBizIds(IControlParameter parameter, String sourceIdProp, DynamicObjectCollection entries,
                                                                       BgControlData controlData, boolean hasOccupation, String sourceEntityNumber) {
        // Returns an empty map for missing input, for a bill whose entries have no source id, or
        // when the model has no Execute change type member.
        if (parameter == null || sourceIdProp == null || entries == null || entries.isEmpty() || controlData == null) {
            return Collections.emptyMap();
        }
        Set<String> bizIds = new HashSet<>();
        for (DynamicObject entry : entries) {
            String sourceId = entry.getString(sourceIdProp);
            if (StringUtils.isNotEmpty(sourceId)) {
                bizIds.add(sourceId);
            }
        }
        if (bizIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 执行变动类型 id
        QFBuilder builder = new QFBuilder();
        // Looks up the id of the Execute member of the change type dimension in this model;
        // records with that change type are execution records.
        builder.add(new QFilter("model", "=", controlData.getBizModel().getId()));
        builder.add(new QFilter("number", "=", "Execute"));
        DynamicObject execute = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.ChangeType.getMemberTreemodel(), "id, number", builder.toArrays());
        if (execute == null) {
            log.warn("budget-control-log : write-offs error. execute is null.");
            return Collections.emptyMap();
        }
        Long executeId = execute.getLong("id");
        // Selects records whose own id or whose reference is one of the source ids, so both the
        // source bill's records and later bills' write-offs against it are read.
        SqlBuilder sql = new SqlBuilder();
        sql.append(BgControlRecordUtils.getSql(controlData.getBizModel()).toString(), new Object[0]);
        sql.append(" where (", new Object[0]);
        sql.appendIn("fbizid", bizIds.toArray());
        sql.appendIn(" or frefbizid ", bizIds.toArray());
        sql.append(")", (Object[]) null);
        // Execute write-off counts only execution records; occupation write-off reads records of
        // every change type.
        if (!hasOccupation) {
            sql.append(" and fctid = ?", new Object[]{executeId});
        }
        // 源单分录的数据(用于匹配的数据)
        Map<String, Map<String, BigDecimal>> sourceIdKeys = Maps.newLinkedHashMap();
        //源单实体id集合（用来校验有引用的源单id 在实体中任然存在）
        Set<String> isEntityBizIds = new HashSet<>(10);
        // Rows are summed by their effective source id: a row with frefbizid 100 and amount -400
        // reduces the 1000 of bill 100's own row to a balance of 600.
        try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                // Key format per dimension: short number, '@', member number, '!'; for example
                // "E@ORG1!A@ACC1!".
                StringBuilder key = new StringBuilder(); // 维度简码@成员编码!
                Map<String, String> _fields = BgControlRecordUtils.getCommFields(controlData.getBizModel());
                Map<String, BigDecimal> memberKeys = null;
                BigDecimal value = null;
                // In occupation mode, a source bill with any execution record is removed from the
                // result entirely.
                Set<String> removeIds = new HashSet<>(); // 已有执行记录的源单id
                IModelCacheHelper modelCacheHelper =  controlData.getBizModel().getModelCache();
                // isEntityBizIds records the raw fbizid, before any swap to the reference, of rows
                // that belong to the source entity.
                for (Row row : ds) {
                    String _bizId = row.getString("fbizid");
                    String _refBizId = row.getString("frefbizid");
                    String _entityNumber = row.getString("fentitynumber");
                    if(sourceEntityNumber != null && sourceEntityNumber.equals(_entityNumber)) {
                        isEntityBizIds.add(_bizId);
                    }
                    // A row that references another bill counts toward that bill's balance and not
                    // toward its own.
                    if (StringUtils.isNotEmpty(_refBizId)) {
                        _bizId = _refBizId;
                    }

                    memberKeys = sourceIdKeys.computeIfAbsent(_bizId, f -> Maps.newLinkedHashMap());
                    getMemberkey(controlData, key, _fields, modelCacheHelper, row);
                    // The key is created with zero even when famount is null, so a record without
                    // an amount still yields a key with a balance of zero.
                    value = memberKeys.computeIfAbsent(key.toString(), f -> BigDecimal.ZERO);
                    if (row.getBigDecimal("famount") != null) {
                        value = value.add(row.getBigDecimal("famount"));
                        memberKeys.put(key.toString(), value);
                    }
                    if (hasOccupation && executeId.compareTo(row.getLong("fctid")) == 0) {
                        removeIds.add(_bizId);
                    }
                }

                if (!removeIds.isEmpty()) {
                    for (String removeId : removeIds) {
                        sourceIdKeys.remove(removeId);
                    }
                }

            }
        }



        //最终需要源单实体上有的单据才能被核销，
        // 因为所有有占用或者执行的都在上面sourceIdKeys记录上去了，
        // 但是如果源单实体被删除了这些不在源单实体里的前面记录的引用单据ids能核销是不符合实际的
        if(sourceEntityNumber != null) {
            // Keeps only source ids that have a record of their own under the source entity;
            // references to ids without such a record are dropped.
            Iterator<Map.Entry<String, Map<String, BigDecimal>>> it = sourceIdKeys.entrySet().iterator();
            while (it.hasNext()) {
                if(!isEntityBizIds.contains(it.next().getKey())){
                    it.remove();
                }
            }
        }

        return sourceIdKeys;
    }

    /**
     * Builds the key from the param's members, skipping the change type dimension; the dimensions
     * are walked in model order, as in the row overload, so equal members give equal keys.
     */
    private void getMemberkey(BgControlData controlData, StringBuilder key, Map<String, String> _fields, IControlParam controlParam) {
        key.setLength(0);
        for (Dimension dimension : controlData.getBizModel().getDimensions()) {
            if (dimension.getNumber().equals(SysDimensionEnum.ChangeType.getNumber())) {
                continue;
            }
            String _field;
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                _field = BgControlUtils.getUserDefinedIdField(dimension);
            } else {
                _field = _fields.get(dimension.getNumber());
            }

            // A dimension without a member calls ControlException.notExistByMember1 and returns,
            // leaving the key unfinished.
            Member _member = controlParam.getMember(false, dimension.getNumber());
            if (_member == null) {
                ControlException.notExistByMember1(dimension, controlData.getBizModel(), dimension.getId());
                return;
            }
            key.append(dimension.getShortNumber()).append('@').append(_member.getNumber()).append('!');
        }
    }

    /**
     * Builds the same key from a record row: reads each member id from the row's column for its
     * dimension and resolves it to its number through the model cache.
     */
    private void getMemberkey(BgControlData controlData, StringBuilder key, Map<String, String> _fields, IModelCacheHelper modelCacheHelper, Row row) {
        key.setLength(0);
        for (Dimension dimension : controlData.getBizModel().getDimensions()) {
            if (dimension.getNumber().equals(SysDimensionEnum.ChangeType.getNumber())) {
                continue;
            }
            String _field;
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                _field = BgControlUtils.getUserDefinedIdField(dimension);
            } else {
                _field = _fields.get(dimension.getNumber());
            }
            Long _memberId = row.getLong(_field);
            // For the period and budget period dimensions, a non-null, non-zero foccperiodid
            // replaces the column's member id.
            if(SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())){
                Long occperiodid = row.getLong("foccperiodid");
                if(occperiodid != null && occperiodid != 0){
                    _memberId = occperiodid;
                }
            }
            // The row holds member ids, so the member is resolved through the model cache; an id
            // missing from the cache ends the key build through ControlException.
            kd.epm.eb.common.cache.impl.Member _member = modelCacheHelper.getMember(dimension.getNumber(), _memberId);
            if (_member == null) {
                ControlException.notExistMember(ControlException.notExistByMember1(dimension, controlData.getBizModel(), _memberId));
                return;
            }
            key.append(dimension.getShortNumber()).append('@').append(_member.getNumber()).append('!');
        }
    }

    /**
     * Returns null when any argument is null, and the caller then adds no apply entry filter;
     * otherwise returns the set, which may be empty.
     */
    protected Set<Long> getControlBizEntryIds(String sourceIdProp, String sourceEntryIdProp, DynamicObjectCollection entries, Set<String> sourceIds) {
        if (sourceIdProp == null || entries == null || sourceIds == null) {
            return null;
        }
        if (sourceEntryIdProp == null) {
            return null;
        }
        Set<Long> entryIds = new HashSet<>();
        int in = entries.size();
        for (int i = 0; i < in; i++) {
            DynamicObject entry = entries.get(i);
            String sourceId = entry.getString(sourceIdProp);
            // Zero and null entry ids are skipped; duplicates collapse because the result is a
            // set.
            if (StringUtils.isNotEmpty(sourceId) && sourceIds.contains(sourceId)) {
                Long entryId = entry.getLong(sourceEntryIdProp);
                if (entryId != null && entryId != 0) {
                    entryIds.add(entryId);
                }
            }
        }

        return entryIds;
    }

}
