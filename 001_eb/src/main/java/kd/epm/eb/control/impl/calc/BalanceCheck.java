/*
 * Checks budget balances for one business bill and records the budget occupations and executions
 * it causes. calc first gathers the ids of the bill and of its source and upstream bills, leaving
 * out write-off references, and queries their existing control records. It then passes occupation
 * parameters and execute parameters through occupationRequest, which appends new records to
 * bgControlRecords. After that it merges amounts by budget key and by control group, calls each
 * parameter's own calc, and writes PASS or BEYOND plus warning values into the parameter's result.
 * setParameter and setControlParams must be called before calc or check, and createTime and
 * changeTypes are shared by every record built in a run.
 */
package kd.epm.eb.control.impl.calc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.ChangeTypeServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.ResultCause;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.apache.commons.compress.utils.Lists;

@SuppressWarnings(value = {"unused", "rawtypes", "unchecked"})
public class BalanceCheck {

    // One logger is shared by all instances; it receives the full record dump at the start of
    // occupationRequest and the per-parameter balance log in check.
    private static Log log = LogFactory.getLog(BalanceCheck.class);

    // Collector for diagnostic lines supplied at construction; calc, occupationRequest and
    // setBillWarningStatus append to it through getStats without a null check.
    private LogStats stats = null;

    protected LogStats getStats() {
        return stats;
    }

    // Control context for the bill being checked: its id, entity number, operation, data manager,
    // control manager and the result object that calc fills in.
    private IControlParameter parameter = null;

    public BalanceCheck setParameter(final IControlParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public IControlParameter getParameter() {
        return parameter;
    }

    // Budget lines to check. calc returns false at once when this is null or empty, and several
    // steps read the first element as representative of the whole bill.
    private Collection<IControlParam> controlParams = null;

    public BalanceCheck setControlParams(final Collection<IControlParam> controlParams) {
        this.controlParams = controlParams;
        return this;
    }

    public Collection<IControlParam> getControlParams() {
        return controlParams;
    }

    // Records created during a run accumulate here. The shown methods only ever add to this list,
    // so calling calc twice on one instance keeps the first run's records.
    private Collection<BgControlRecord> bgControlRecords = new ArrayList<>();

    public Collection<BgControlRecord> getBgControlRecords() {
        return bgControlRecords;
    }

    public BalanceCheck(final LogStats stats) {
        this.stats = stats;
    }

    // Static factory; same as the constructor, so calls can be chained with setParameter and
    // setControlParams.
    public static BalanceCheck getInterface(final LogStats stats) {
        return new BalanceCheck(stats);
    }

    // Cache passed to every ChangeTypeServiceHelper.getOccupation and getExecuted lookup, so
    // repeated change-type lookups in one instance share the same map.
    private Map<Long, Map<String, Map<String, Object>>> changeTypes = new HashMap<>();

    // Timestamp stamped on every record this instance creates; calc resets it before any record is
    // built, so all records of one run carry the same time.
    private Date createTime = new Date();

    // Returns true when no parameter ends up over budget in a way that must block. It returns
    // false without touching the result when the parameter or the list is missing or empty.
    public boolean calc() {
        // 如果被占用的控制参数为空，返回
        if (getParameter() == null || getControlParams() == null || getControlParams().isEmpty()) {
            return false;
        }


        // Ids referenced by write-off parameters. They are removed from the id set below, so the
        // history of those bills is neither queried nor deducted from.
        Set<String> writeOffIds = Sets.newHashSetWithExpectedSize(getControlParams().size());
        for (IControlParam controlParam : getControlParams()) {
            if (controlParam.isWriteOffs()) {
                writeOffIds.add(controlParam.getRefBizId());
            }
        }
        // 查询历史的占用和执行
        Set<String> bizIds = Sets.newLinkedHashSet();
        bizIds.add(getParameter().getBizId());
        if (getParameter().getDataManager().getSourceBizUnit() != null) {
            for (HashSet<Long> sIds : getParameter().getDataManager().getSourceBizUnit().values()) {
                for (Long sId : sIds) {
                    bizIds.add(String.valueOf(sId));
                }
            }
        }

        // Source bill ids found on the bill object itself; empty strings are skipped.
        Map<String, Set<String>> sources = EntityUtils.getSourceIds(getParameter().getBizObj());
        for (Set<String> ids : sources.values()) {
            for (String id : ids) {
                if (StringUtils.isNotEmpty(id)) {
                    bizIds.add(id);
                }
            }
        }

        // In each mapped row a non-empty sourceid takes precedence; only when it is empty are the
        // ids listed under sourceamount added.
        List<Map<String, Object>> objMaps = getParameter().getBizObjMaps();
        if (objMaps != null) {
            List<Map<String, Object>> _sourceAmounts = null;
            for (Map<String, Object> entry : objMaps) {
                String _sourceId = (String) entry.get("sourceid");
                if (StringUtils.isNotEmpty(_sourceId)) {
                    bizIds.add(_sourceId);
                    continue;
                }
                _sourceAmounts = (List<Map<String, Object>>) entry.get("sourceamount");
                if (_sourceAmounts != null && !_sourceAmounts.isEmpty()) {
                    for (Map<String, Object> subMap : _sourceAmounts) {
                        if (subMap.get("id") != null) {
                            bizIds.add(String.valueOf(subMap.get("id")));
                        }
                    }
                }
            }
        }

        if (StringUtils.isNotEmpty(getParameter().getDataManager().getUpstreamId())) {
            bizIds.add(getParameter().getDataManager().getUpstreamId());
        }

        // Write-off references win over every other source, even if the same id was also added as
        // a source above.
        if (!writeOffIds.isEmpty()) {
            bizIds.removeAll(writeOffIds);
        }

        //查询场景下所有预算占用/执行
        getStats().addInfo("bizIds = " + JSON.toJSONString(bizIds));
        // Loads every existing occupation and execution record of these bills in the model; an
        // empty or null result sends occupationRequest straight to plain initial occupation or
        // execution.
        List<BgControlRecord> records = BgControlRecordUtils.query(bizIds, getParameter().getDataManager().getModel(), true);
        if (records != null && !records.isEmpty()) {
            getStats().addInfo("recordsSize = " + records.size());
        }

        // 操作时间
        createTime = new Date();
        // 对控制参数按照操作分组
        List<IControlParam> occupations = new ArrayList<>();
        List<IControlParam> executes = new ArrayList<>();
        for (IControlParam controlParam : getControlParams()) {
            if (controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
                occupations.add(controlParam);
            } else if (controlParam.getControlType() == ControlTypeEnum.EXECUTE) {
                executes.add(controlParam);
            } else if (controlParam.getControlType() == ControlTypeEnum.NOTCONTROL) {
            }
        }

        // The control id set is rebuilt by calcControlBizIds from the same sources, merged with
        // bizIds, and cleared of write-off ids again; occupationRequest walks it in this order
        // when deducting.
        LinkedHashSet<String> controlBizIds = calcControlBizIds();
        controlBizIds.addAll(bizIds);
        controlBizIds.removeAll(writeOffIds);
        getStats().addInfo("controlBizIds = " + JSONUtils.toString(controlBizIds));

        // Filled only in execute mode, by the negative records that reference this bill's own
        // earlier occupation; they are folded into the merged amounts below.
        List<BgControlRecord> currRecords = new ArrayList<>(); // 本单据新增的记录

        // 处理占用
        if (!occupations.isEmpty()) {
            // Occupations are handled before executions, and both calls share the same history
            // list and append to the same bgControlRecords.
            occupationRequest(occupations, controlBizIds, records,false,currRecords);
        }

        // 执行执行数流程
        if (!executes.isEmpty()) {
            occupationRequest(executes, controlBizIds, records,true,currRecords);
        }

        //校验余额

        Map<String, BigDecimal> mergeAmends = new TreeMap<>(String::compareTo);
        Map<String, BigDecimal> mergeAdjustCheckAmends = new TreeMap<>(String::compareTo);
        // groupAmends and groupAdjustCheckAmends use control-group keys instead; controlParamMap
        // and groupParamMap list the parameters behind each key, and recordMap the current-run
        // records.
        Map<String, BigDecimal> groupAmends = Maps.newHashMapWithExpectedSize(getControlParams().size());
        Map<String, BigDecimal> groupAdjustCheckAmends = Maps.newHashMapWithExpectedSize(getControlParams().size());
        Map<String, List<IControlParam>> controlParamMap = Maps.newHashMapWithExpectedSize(getControlParams().size());

        Map<String, List<BgControlRecord>> recordMap = Maps.newHashMapWithExpectedSize(getControlParams().size());
        Map<String, List<IControlParam>> groupParamMap = Maps.newHashMapWithExpectedSize(getControlParams().size());
        String groupNoKey = null;

        //按预算编制分组（场景-组织-版本-期间-预算流程-币别-审批节点-数据类型-变动类型）汇总
        Map<String, BigDecimal> totalAdjustAmendMap = new HashMap<>(16);

        // 增加提交的数据
        Member vMember = null;
        Member cMember = null;
        Member dMember = null;

        // Version, change type and data type are taken from the first parameter only, and they are
        // stamped on every current-run record so those records land under the same budget keys as
        // the parameters.
        if (!getControlParams().isEmpty()) {
            IControlParam controlParam = getControlParams().iterator().next();

            cMember = controlParam.getChangeType(true);
            vMember = controlParam.getVersion(true);
            dMember = controlParam.getMember(true, SysDimensionEnum.DataType.getNumber()); //数据类型
        }


        if (vMember != null && cMember != null && dMember != null) {
            for (BgControlRecord record : currRecords) {
                // A clone is changed so the record already held in bgControlRecords keeps its own
                // members.
                record = record.getClone();
                record.setMember(vMember);
                record.setMember(cMember);
                record.setMember(dMember);

                // The back-reference records carry negative amounts, so they lower the merged
                // change. For example, an earlier own occupation of 800 gives a record of -800,
                // and the key starts at -800 before any parameter amend is added.
                String dataKey = record.getMemberKey(false);
                BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                amend = amend.add(record.getAmount());
                mergeAmends.put(dataKey, amend);

                //占用/执行单据
                if (!recordMap.containsKey(dataKey)) {
                    recordMap.put(dataKey, new ArrayList<>(10));
                }
                recordMap.get(dataKey).add(record);
            }
        }


        //根据（新）规则，查询组织，期间的父级计算
        Set<Long> ruleIdSet = new HashSet<>(16);
        for (IControlParam controlParam : getControlParams()) {
            ruleIdSet.add(controlParam.getSetting().getId());

            ruleIdSet.addAll(controlParam.getActParentGroupSetting().stream().map(BgControlSetting::getId).collect(Collectors.toSet()));
        }
        Map<Long, Map<Long, List<kd.epm.eb.common.cache.impl.Member>>> oboMemberMapByRuleIds = BgControlRuleUtils.getGroupRuleOboMemberMapByRuleIds(ruleIdSet);
        Map<Long, List<Long>> oboDimIdMap = BgControlRuleUtils.getGroupRuleOboDimIdMap(ruleIdSet);

        for (IControlParam controlParam : getControlParams()) {
            // Amends of parameters that share a budget key are summed; for example, two lines on
            // the same key with amends 100 and 50 give 150.
            String dataKey = controlParam.getMemberKeyByBudget();
            BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
            amend = amend.add(controlParam.getAmend());
            mergeAmends.put(dataKey, amend);
            // Adjust-check amounts go into both maps with the same sum. mergeAdjustCheckAmends is
            // later expanded by the period utilities, while totalAdjustAmendMap is written back
            // onto the parameters.
            if (controlParam.getAdjustCheckFlag()) {
                BigDecimal adjustCheckAmend = mergeAdjustCheckAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                mergeAdjustCheckAmends.put(dataKey, adjustCheckAmend);

                BigDecimal totalAdjustAmend = totalAdjustAmendMap.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                totalAdjustAmend = totalAdjustAmend.add(controlParam.getAdjustCheckAmend());
                totalAdjustAmendMap.put(dataKey, totalAdjustAmend);
            }

            List<IControlParam> params = controlParamMap.computeIfAbsent(dataKey, f -> Lists.newArrayList());
            params.add(controlParam);

            // A group number above zero puts the parameter into a control group whose key is built
            // from the rule's member and dimension maps; otherwise groupNoKey stays null.
            int groupNo = controlParam.getSetting().getGroupNo();
            groupNoKey = null;
            if (groupNo > 0) {
                Long ruleId = controlParam.getSetting().getId();
                Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap = oboMemberMapByRuleIds.get(ruleId);
                List<Long> oboDims = oboDimIdMap.get(ruleId);
                groupNoKey = controlParam.getGroupKey(controlParam, oboMemberMap, oboDims);
                amend = groupAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                groupAmends.put(groupNoKey, amend);
                boolean addToGroup = true;
                // This decision is kept in step with the parent-group loop below, which uses
                // continue for the same condition and so also skips groupParamMap.
                if (controlParam.getAdjustCheckFlag()) {
                    // Under total adjust-check, a group key that has no user dimension takes no
                    // adjust amount. The parameter is also left out of groupParamMap
                    // for this group.
                    if (controlParam.getAdjustCheckTotalFlag() && !controlParam.getGroupKeyHasUserDimFlag()) {
                        addToGroup = false;
                    } else {
                        BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                        adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());

                        groupAdjustCheckAmends.put(groupNoKey, adjustCheckAmend);
                    }
                }

                if (addToGroup) {
                    params = groupParamMap.computeIfAbsent(groupNoKey, f -> Lists.newArrayList());
                    params.add(controlParam);
                }
            }

            // Each parent group rule also receives the amend. A parent key equal to the
            // parameter's own group key is skipped, so the same amount is not counted twice under
            // one key.
            for (BgControlSetting setting : controlParam.getActParentGroupSetting()) {
                Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap = oboMemberMapByRuleIds.get(setting.getId());
                List<Long> oboDims = oboDimIdMap.get(setting.getId());
                String _groupNoKey = controlParam.getGroupKey(setting, controlParam, oboMemberMap, oboDims);
                if (StringUtils.equals(groupNoKey,_groupNoKey)){
                    continue;
                }
                amend = groupAmends.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                groupAmends.put(_groupNoKey, amend);
                if (controlParam.getAdjustCheckFlag()) {
                    if (controlParam.getAdjustCheckTotalFlag() && !controlParam.getGroupKeyHasUserDimFlag()) {
                        continue;
                    }
                    BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                    adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                    groupAdjustCheckAmends.put(_groupNoKey, adjustCheckAmend);
                }

                params = groupParamMap.computeIfAbsent(_groupNoKey, f -> Lists.newArrayList());
                params.add(controlParam);
            }
        }

        // Scratch caches shared by the calcParentAmount and calcSumPeriodAmount calls below; the
        // key comment says the first one is keyed by scenario plus number.
        Map<String, Boolean> isEbModelMap = new HashMap<>();//key场景+number
        Map<Long, Set<String>> members = new HashMap<>();

        // Parent totals are built from the parameters first; the second call receives that result
        // and adds the current-run records into it.
        Map<String, BigDecimal> parentAmends = BalanceCheckUtils.calcParentAmount(mergeAmends, (Map) controlParamMap, isEbModelMap, null, members);
        parentAmends = BalanceCheckUtils.calcParentAmount(mergeAmends, (Map) recordMap, isEbModelMap, parentAmends, members);

        // 加上占用、执行数 年度、期间汇总计算
        BalanceCheckUtils.calcSumPeriodAmount(mergeAmends, parentAmends, controlParamMap, isEbModelMap);

        // 加上占用、执行数 年度、期间汇总计算，记录分组的预算维度金额
        BalanceCheckUtils.calcSumPeriodGroupAmount(groupAmends, groupParamMap);

        // Under adjust-check, each parameter first receives its key's total adjust amount, and
        // then the period and group sums are built from the adjust-check maps.
        if (getParameter().isHasAdjustCheck()) {
            handleControlParamMapBySameBgDataKey(controlParamMap, totalAdjustAmendMap);
            BalanceCheckUtils.calcSumAdjustCheckPeriodAmount(mergeAdjustCheckAmends, controlParamMap);
            //计算调整模式下的汇总值
            BalanceCheckUtils.calcSumAdjustCheckPeriodPeriodGroupAmount(groupAdjustCheckAmends, groupParamMap);
        }

        // Each parameter computes its own balance from the map set that matches its adjust-check
        // flag, together with its rule's group maps.
        for (IControlParam controlParam : getControlParams()) {

            // 计算(年度,期间,预算组合)
            Long ruleId = controlParam.getSetting().getId();
            if (controlParam.getAdjustCheckFlag()) {
                controlParam.calc(mergeAdjustCheckAmends, groupAdjustCheckAmends, oboMemberMapByRuleIds.get(ruleId), oboDimIdMap.get(ruleId));
            } else {
                controlParam.calc(mergeAmends, groupAmends, oboMemberMapByRuleIds.get(ruleId), oboDimIdMap.get(ruleId));
            }

            // 只计算余额，不能处理的超预算
            if (controlParam.isBeyondBudget() && (!getParameter().getControlManager().isCalcBalance() || controlParam.getControlType().getIndex() == ControlTypeEnum.NOTCONTROL.getIndex() || controlParam.isWriteOffs())) {
                controlParam.setBeyondBudget(false);
            }
        }

        // 更新检查结果,不存在需拦截的超预算参数时为通过
        Boolean isPass = !getControlParams().stream().anyMatch(param -> param.isBeyondBudget() && (getParameter().getControlManager().isValidBalance() || param.getSetting() != null && !param.getSetting().isBeyond()));

        //当只校验余额时，需加入超标警告
        if (getControlParams().stream().anyMatch(param -> param.getSetting() != null && !param.getSetting().isBeyond() && param.isBeyondBudget())) {
            List<IControlParam> collect = getControlParams().stream().filter(param -> param.getSetting() != null && !param.getSetting().isBeyond() && param.isBeyondBudget()).collect(Collectors.toList());
            getParameter().getResult().setResult(ControlResultEnum.BEYOND);
            for (IControlParam iControlParam : collect) {
                getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam, iControlParam.getSetting().isBeyond()));
            }
        } else if (getControlParams().stream().anyMatch(param -> getParameter().getControlManager().isValidBalance() && param.isBeyondBudget())) {
            getParameter().getResult().setResult(ControlResultEnum.BEYOND);
            List<IControlParam> collect = getControlParams().stream().filter(param -> getParameter().getControlManager().isValidBalance() && param.isBeyondBudget()).collect(Collectors.toList());
            for (IControlParam iControlParam : collect) {
                getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam, iControlParam.getSetting().isBeyond()));
            }
        } else {
            getParameter().getResult().setCode("success");
            getParameter().getResult().setResult(ControlResultEnum.PASS);
        }

        // For standard control, the first parameter with a warning supplies the bill id and the
        // flag is set to "1"; with no warnings, the first parameter's bill id is used and the flag
        // is cleared to "0".
        if (getParameter().getControlManager().isStandard()) {
            //如果存在超预算预警，新增超预算标签,否则清除超预算标签
            if (getControlParams().stream().anyMatch(param -> param.isBeyondWarning())) {
                IControlParam controlParam = getControlParams().stream().filter(param -> param.isBeyondWarning()).findFirst().get();
                String billId = controlParam.getBizId();
                String formId = getParameter().getEntityNumber();
                if (StringUtils.isNotEmpty(billId)) {
                    setBillWarningStatus(Long.parseLong(billId), formId, getParameter().getBizObj(), "1");
                }
            } else {
                IControlParam controlParam = getControlParams().iterator().next();
                if (StringUtils.isNotEmpty(controlParam.getBizId())) {
                    setBillWarningStatus(IDUtils.toLong(controlParam.getBizId()), getParameter().getEntityNumber(), getParameter().getBizObj(), "0");
                }
            }
        }
        return isPass;
    }

    // Every parameter under a budget key that has an adjust-check total is given that total. For
    // example, lines with 40 and 60 on one key both end up with 100, while keys without a total
    // are left unchanged.
    private void handleControlParamMapBySameBgDataKey(Map<String, List<IControlParam>> controlParamMap, Map<String, BigDecimal> totalAdjustAmendMap) {
        for (Map.Entry<String, List<IControlParam>> entry : controlParamMap.entrySet()) {
            String key = entry.getKey();
            List<IControlParam> controlParams = entry.getValue();
            for (IControlParam controlParam : controlParams) {
                if (totalAdjustAmendMap.containsKey(key)) {
                    controlParam.setAdjustCheckAmend(totalAdjustAmendMap.get(key));
                }
            }
        }
    }

    // 计算需要参与控制计算的biz_id
    private LinkedHashSet<String> calcControlBizIds() {
        LinkedHashSet<String> bizIds = Sets.newLinkedHashSet();
        bizIds.add(getParameter().getBizId());
        if (getParameter().getDataManager().getSourceBizUnit() != null) {
            for (HashSet<Long> sIds : getParameter().getDataManager().getSourceBizUnit().values()) {
                for (Long sId : sIds) {
                    bizIds.add(String.valueOf(sId));
                }
            }
        }

        Map<String, Set<String>> sources = EntityUtils.getSourceIds(getParameter().getBizObj());
        for (Set<String> ids : sources.values()) {
            for (String id : ids) {
                if (StringUtils.isNotEmpty(id)) {
                    bizIds.add(id);
                }
            }
        }

        List<Map<String, Object>> objMaps = getParameter().getBizObjMaps();
        if (objMaps != null) {
            List<Map<String, Object>> _sourceAmounts = null;
            for (Map<String, Object> entry : objMaps) {
                String _sourceId = (String) entry.get("sourceid");
                if (StringUtils.isNotEmpty(_sourceId)) {
                    bizIds.add(_sourceId);
                    continue;
                }
                _sourceAmounts = (List<Map<String, Object>>) entry.get("sourceamount");
                if (_sourceAmounts != null && !_sourceAmounts.isEmpty()) {
                    for (Map<String, Object> subMap : _sourceAmounts) {
                        if (subMap.get("id") != null) {
                            bizIds.add(String.valueOf(subMap.get("id")));
                        }
                    }
                }
            }
        }

        if (StringUtils.isNotEmpty(getParameter().getDataManager().getUpstreamId())) {
            bizIds.add(getParameter().getDataManager().getUpstreamId());
        }
        return bizIds;
    }

    //计算控制维度，控制分组使用： 年度,预算维度组合,期间
    private String getCtrlGroupKey(IControlParam controlParam) {
        if (controlParam == null) {
            return null;
        }


        BizModel model = controlParam.getBizModel();
        BgControlSetting setting = controlParam.getSetting();
        Set<Long> ruleIdSet = new HashSet<>(16);
        ruleIdSet.add(setting.getId());
        Map<Long, Map<Long, List<kd.epm.eb.common.cache.impl.Member>>> oboMemberMapByRuleIds = BgControlRuleUtils.getGroupRuleOboMemberMapByRuleIds(ruleIdSet);

        StringBuilder ctrlGroupKey = new StringBuilder();
        // The key reads shortNumber_member segments joined by '@'; for example, it takes the form
        // E_x@Y_y@P_z, then @D_m for a user dimension, then @groupNo.
        ctrlGroupKey.append(SysDimensionEnum.Entity.getShortNumber()).append('_');
        ctrlGroupKey.append(controlParam.getMember(true, SysDimensionEnum.Entity.getNumber()).getNumber()).append('@');

        if (controlParam.getBizModel().isEBByModel()) {    // EB 模型，年度,期间
            ctrlGroupKey.append(SysDimensionEnum.Year.getShortNumber()).append('_');
            ctrlGroupKey.append(controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber()).append('@');

            ctrlGroupKey.append(SysDimensionEnum.Period.getShortNumber()).append('_');
            ctrlGroupKey.append(controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber());
        } else {     // EPM 模型，期间版本
            ctrlGroupKey.append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('_');
            ctrlGroupKey.append(controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber());
        }

        for (Dimension dimension : model.getDimensions()) {

            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap = oboMemberMapByRuleIds.get(dimension.getId());
                String memberNum = setting.getMemberNumber(model, controlParam.getControlScheme(), dimension, controlParam, oboMemberMap);
                if (StringUtils.isEmpty(memberNum)) {
                    Member member = controlParam.getMember(true, dimension.getNumber());
                    if (member != null) {
                        ctrlGroupKey.append('@').append(dimension.getShortNumber()).append('_').append(member.getNumber());
                    }
                }
            }
        }

        ctrlGroupKey.append('@').append(setting.getGroupNo());

        return ctrlGroupKey.toString();
    }

    // Does not write the bill. It looks up the warning field registered for the form, checks that
    // the bill's type has that field as a boolean property, and puts the value into the result's
    // warning map under the field name; fid is only logged.
    private void setBillWarningStatus(Long fid, String formId, DynamicObject bizBill, String value) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("type", "=", BillFieldTypeEmum.WARNING.getNumber())); //预警
        filters.add(new QFilter("fieldtable", "=", formId));
        DynamicObject regDy = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "number", filters.toArray(new QFilter[0]));
        // Returns without a warning entry when no warning field is registered for this form, when
        // there is no bill object, or when the field is missing or not boolean.
        if (regDy == null) {
            return;
        }
        if (bizBill == null) {
            return;
        }

        String fieldName = regDy.getString("number");
        getStats().addInfo("setBillWarningStatusFieldName : " + String.format("fieldName = %s,fid = %s,formid = %s", fieldName, fid, formId));
        Boolean isContainKey = bizBill.getDataEntityType().getProperties().containsKey(fieldName);

        if (!isContainKey) {
            getStats().addInfo(ResManager.loadResFormat("setBillWarningStatusFieldValue : 不存在属性:%1", "BalanceCheck_1", "epm-eb-business", fieldName));
            return;
        }

        DynamicProperty fieldType = bizBill.getDynamicObjectType().getProperty(fieldName);
        if (!(fieldType instanceof BooleanProp)) {
            getStats().addInfo(ResManager.loadResFormat("setBillWarningStatusFieldValue : 非布尔类型:%1", "BalanceCheck_0", "epm-eb-business", fieldName));
            return;
        }

        getParameter().getResult().getWarningResult().put(fieldName, value);
    }


    /**
     * 对需要查询预算的控制参数计算余额
     */
    public void check() {
        for (IControlParam controlParam : getControlParams()) {
            if (!controlParam.isQueryBudget()) {
                continue;
            }

            controlParam.calc(null, null, new HashMap<>(16), new ArrayList<>(16));
            BgControlLogUtils.info(log, controlParam.isNeedLog(), "budget-control-log : queryBalance ControlParam.toMap:" + JSONUtils.toString(controlParam.toMap()));
        }
    }

    /**
     * 生成初始占用记录
     *
     * @param occupations 申请的预算项目及数额
     */
    protected void occupation(Collection<IControlParam> occupations) {
        if (occupations == null || createTime == null) {
            return;
        }

        BgControlRecord record = null;
        //计算同一条单据件申请的总价
        Map<String, BigDecimal> sumApplyValues = getSumApplyValue(occupations);

        for (IControlParam occupation : occupations) {
            String ctrlKey = occupation.getMemberKey(false, occupation.getBizModel().getDimensions());
            BigDecimal applyValue = sumApplyValues.get(ctrlKey);
            if (occupation.isWriteOffs() || applyValue.compareTo(BigDecimal.ZERO) >= 0) {
                record = createBgControlRecord(occupation);

                if (record != null) {
                    record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(record.getBizModel(), changeTypes)));
                    record.setOccType(BgControlRecord.OccupationType.INITOCC.getNumber());
                    getBgControlRecords().add(record);
                }
            }
        }
    }

    // Sums getAmount per member key without the period, skipping write-offs; keys of write-off
    // lines alone are therefore absent from the result.
    protected Map<String, BigDecimal> getSumApplyValue(Collection<IControlParam> controlParams) {
        Map<String, BigDecimal> applyValues = Maps.newHashMapWithExpectedSize(controlParams.size());
        for (IControlParam controlParam : controlParams) {
            if (controlParam.isWriteOffs()) {
                continue;
            }
            String actualKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
            BigDecimal sumValue = applyValues.computeIfAbsent(actualKey, f -> BigDecimal.ZERO);
            sumValue = sumValue.add(controlParam.getAmount());
            applyValues.put(actualKey, sumValue);
        }
        return applyValues;
    }



    //如果不是审核执行状态，则为初始占用；审核执行状态，如果存在占用记录，则为反向占用，否则为初始占用
    protected BgControlRecord createBgControlRecord(IControlParam controlParam, Collection<BgControlRecord> records) {
        BgControlRecord record = null;
        //判断是否已初始占用
        if (isReviewOcc(controlParam, records)) {
            // History is grouped by the record member key with its flag true; the line's key is
            // built with the matching flag, so both sides produce comparable keys.
            Map<String, List<BgControlRecord>> grpRecords = records.stream().collect(Collectors.groupingBy(k -> k.getMemberKey(true)));
            String memberKey = controlParam.getMemberKey(false, true, controlParam.getBizModel().getDimensions());
            if (grpRecords.containsKey(memberKey)) {
                List<BgControlRecord> bgControlRecords = grpRecords.get(memberKey);
                //key为原始单据，refbizid为占用单据
                List<BgControlRecord> selfRecords = bgControlRecords.stream().filter(k -> k.getBizId().equals(controlParam.getBizId()) && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Occupation") && StringUtils.isEmpty(k.getRefBizId())).collect(Collectors.toList());

                //关闭单据，不允许重新占用/双向占用
                if (selfRecords.stream().anyMatch(k -> BgControlRecord.OccupationType.CLSOCC.getNumber().equals(k.getOccType()))) {
                    throw new KDBizException(ResManager.loadKDString("单据已关闭，不允许重新占用，请先重启预算。", "BalanceCheck_3", "epm-eb-business"));
                }
                // Records that reference this bill are its deductions. For example, a new amount
                // of 500 with deductions totalling -600 gives -100, which is below zero and is
                // rejected.
                List<BgControlRecord> refRecords = bgControlRecords.stream().filter(k -> controlParam.getBizId().equals(k.getRefBizId())).collect(Collectors.toList());
                BigDecimal refAmount = refRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);

                //当补录占用金额小于已被冲减金额时，提示报错
                if (controlParam.getAmount().add(refAmount).compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(ResManager.loadKDString("补充占用金额小于已被冲减金额，请检查。", "BalanceCheck_4", "epm-eb-business"));
                }

                //本次正向单据的记录金额总和
                BigDecimal amount = selfRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);

                //正向占用的金额不等时(包含了原始单据已被冲减的情况--此时正向占用金额累计小于0)
                if (amount.compareTo(controlParam.getAmount()) != 0) {
                    // amend=合同占用额/执行额 - 合同已反向占用/执行额
                    BigDecimal subVal = controlParam.getAmount().subtract(amount);
                    //反向计算amend
                    record = createBgControlRecord(controlParam);
                    record.setAmount(subVal);
                    record.setOccType(BgControlRecord.OccupationType.REVOCC.getNumber());
                    controlParam.setAmend(subVal);
                } else {
                    controlParam.setAmend(BigDecimal.ZERO);
                }
            } else {
                // The key has no earlier occupation, so the full amount is recorded as REVOCC;
                // amend is left as it was.
                record = createBgControlRecord(controlParam);
                //不以明细行回写的单据，只会在主表回写一次/负数就是正向执行，正数就是正向占用
                record.setAmount(controlParam.getAmount());
                record.setOccType(BgControlRecord.OccupationType.REVOCC.getNumber());
            }
        } else {
            record = createBgControlRecord(controlParam);
            record.setOccType(BgControlRecord.OccupationType.INITOCC.getNumber());
        }
        return record;
    }

    //判断是是否有原始占用，决定是正向占用还是反向占用
    private Boolean isReviewOcc(IControlParam controlParam, Collection<BgControlRecord> records) {
        return controlParam.getControlType() == ControlTypeEnum.OCCUPATION && records.stream().anyMatch(k -> k.getBizId().equals(controlParam.getBizId()) && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Occupation"));
    }


    // Builds a record from the line with this run's entity number, operation and createTime; the
    // caller sets the change type and occupation type.
    protected BgControlRecord createBgControlRecord(IControlParam controlParam) {
        if (controlParam == null) {
            return null;
        }
        return BgControlRecord.createFromControlParam(controlParam, getParameter().getEntityNumber(), controlParam.getBizModel().getDimensions(), createTime, getParameter().getOperation());
    }

    // Used when there is no history in execute mode; every line gets an EXECUTE record with the
    // Executed change type.
    protected void request(Collection<IControlParam> executes) {
        if (executes == null || createTime == null) {
            return;
        }
        for (IControlParam execute : executes) {
            BgControlRecord record = createBgControlRecord(execute);
            if (record != null) {
                Map<String, Object> changeType = ChangeTypeServiceHelper.getExecuted(execute.getBizModel(), changeTypes);
                record.setMember(ChangeTypeServiceHelper.loadChangeType(changeType));
                record.setOccType(BgControlRecord.OccupationType.EXECUTE.getNumber());
                getBgControlRecords().add(record);
            }
        }
    }

    /**
     * 处理原始单据和下游已执行单据的冲减执行金额
     * 场景: 单据A有账单B，然后账单A下推生成对公支出申请单C，对公支出申请单C下推生成薪酬单D。
     *
     * @param controlParams
     * @param bizIds
     * @param records
     * @param isRequest
     * @param currRecords
     */
    protected void occupationRequest(Collection<IControlParam> controlParams, Collection<String> bizIds, Collection<BgControlRecord> records, boolean isRequest, List<BgControlRecord> currRecords) {
        if (controlParams == null || controlParams.isEmpty()) {
            return;
        }
        // 操作时间
        if (createTime == null) {
            createTime = new Date();
        }
        // With no history there is nothing to deduct, so only the plain records are created.
        if (records == null || records.isEmpty()) {
            if (isRequest) {
                request(controlParams);
            } else {
                occupation(controlParams);
            }
            return;
        }
        getStats().addInfo("start-occupationRequest-records-size = " + records.size());
        log.info("start-occupationRequest-records = " + JSON.toJSONString(records));

        // Checked against the original history before any record is added, so it reflects only
        // earlier own occupations.
        boolean hasCurr = hasCurrOccupation(records);
        Map<String, BgControlRecord> addNewOccupationRecordMap = Maps.newHashMapWithExpectedSize(controlParams.size());

        // The model type of the first line decides whether the Period or the BudgetPeriod number
        // is used for sorting all the lines.
        String periodNumberKey = controlParams.iterator().next().getBizModel().isEBByModel()
                ? SysDimensionEnum.Period.getNumber()
                : SysDimensionEnum.BudgetPeriod.getNumber();

        //先依据期间排序，优先处理早期间的超占/超执
        List<IControlParam> sortParams = controlParams.stream()
                .sorted(Comparator.comparing(x -> x.getMember(false, periodNumberKey) != null ? x.getMember(false, periodNumberKey).getNumber() : ""))
                .collect(Collectors.toList());

        BigDecimal requestValue = null;
        BigDecimal thisRequestValue = null;
        BigDecimal occValue = null;
        BigDecimal deductValue = null; //超占超执时，下游影响原始单据额度
        BigDecimal value = null;
        String memberKey = null;

        Map<String, Member> periodMemberMap = getPeriodMemberMap(records);
        Map<String, Map<String, Map<String, BigDecimal>>> periodMap = null;


        //考虑当前单据和之前单据送审、驳回等到情况，计算调整后金额---start---
        // 按维度组合汇总本单的申请值
        Map<String, BigDecimal> sumApplyValues = Maps.newHashMapWithExpectedSize(controlParams.size());
        // Totals per member key without the period, used to decide whether a key is a positive
        // request or a negative correction.
        for (IControlParam controlParam : controlParams) {
            // 反写控制数不求和
            if (controlParam.isWriteOffs()) {
                continue;
            }

            if (controlParam.getBizModel() != null) {
                memberKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
                value = sumApplyValues.computeIfAbsent(memberKey, f -> BigDecimal.ZERO);
                value = value.add(controlParam.getAmount());
                sumApplyValues.put(memberKey, value);
            }
        }

        //考虑当前单据和之前单据送审、驳回等到情况，计算调整后金额---end---

        Map<String, BigDecimal> sourceamounts = new HashMap<>(10);
        for (int i = 0; i < sortParams.size(); i++) {
            IControlParam controlParam = sortParams.get(i);
            // 关联对象为空，跳过此条
            if (controlParam.getBizModel() == null) {
                continue;
            }

            //不是下推生成的情况，编辑操作，不论正负都不做处理
            if (!isRequest && controlParam.isWriteOffs()) {
                continue;
            }

            // memberKey 考虑期间
            memberKey = controlParam.getMemberKey(false, false, controlParam.getBizModel().getDimensions());
            // A negative key total in occupation mode means a correction, and those lines get no
            // record and no deduction in this loop.
            value = sumApplyValues.get(memberKey);
            // 下推生成的记录直接处理，占用/执行单据补录的暂时不处理 value < 0;occupation 表示是占用/执行单据补录
            if (isRequest || value.compareTo(BigDecimal.ZERO) >= 0) { //控制总额不大于0,补录或者下推执行的金额，先暂时不处理，已占用的，要反向占用(如果过程中出现金额为正数的，需要发生正向占用了还是？不管哪种情况，当做反向占用处理)
                //下推生成时为正向执行，补充占用时为反向占用
                if (isRequest || controlParam.getAmount().compareTo(BigDecimal.ZERO) >= 0) {//不管是反向占用，还是正向执行，负数的朝前扣减，正向判断是否大于0（正向执行或正向占用）
                    // Negative line amounts only create a record in execute mode. The record type
                    // chosen by createBgControlRecord stays unless this is an execution, which
                    // forces EXECUTE.
                    BgControlRecord record = createBgControlRecord(controlParam, records);
                    if (null == record) {
                        continue;
                    }
                    if (isRequest) {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
                        record.setOccType(BgControlRecord.OccupationType.EXECUTE.getNumber());
                    } else {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                    }
                    getBgControlRecords().add(record);
                }

                //补录时占用期间为自身期间（占用期间仅用于反向计算），执行时，无需处理
                if (!controlParam.isWriteOffs() && !isReviewOcc(controlParam, records)) {
                    // 统计此单据中所有需要处理的(年度, 预算组织， 预算维度组合), 期间的预算执行单据，理论上有预算执行单据存在， 就有预算占用单据存在
                    if (periodMap == null) {
                        periodMap = BgControlUtils.getRecordPeriod(records, addNewOccupationRecordMap, false, bizIds, getParameter().getBizId(), periodMap);
                    } else {
                        periodMap = BgControlUtils.getRecordPeriod(null, addNewOccupationRecordMap, false, bizIds, getParameter().getBizId(), periodMap);
                    }

                    addNewOccupationRecordMap.clear();
                    // The line's own period comes first, then its other budget periods in
                    // ascending order.
                    List<String> ctrlPeriodRange = calcPeriodRange(controlParam);
                    //考虑多币别+新增的场景
                    //本次的额度
                    requestValue = controlParam.getAmount();
                    try {

                        sourceamounts.clear();
                        // 控制对象是bill才能根据多本位币提取不同币别的占用/执行单据
                        if (!getParameter().getControlManager().isStandard()) {
                            if (controlParam.getPropValueMap().get("sourceamount") instanceof List && StringUtils.isEmpty((String) controlParam.getPropValueMap().get("sourceid"))) {
                                List<Map<String, Object>> _sourceAmounts = (List<Map<String, Object>>) controlParam.getPropValueMap().get("sourceamount");
                                String bizId = null;
                                BigDecimal amount = null;

                                for (Map<String, Object> subMap : _sourceAmounts) {
                                    if (!subMap.containsKey("amount")) { //隐藏的情况无实际金额，此次以额度为准
                                        amount = null;
                                    } else {
                                        amount = new BigDecimal(String.valueOf(subMap.get("amount")));
                                    }
                                    bizId = String.valueOf(subMap.get("id"));
                                    sourceamounts.put(bizId, amount);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        sourceamounts.clear();
                        log.info("FIELD_SOURCE_AMOUNTS_ERROR", e);
                        ControlException.erorrOther(e);
                    }

                    try {
                        BgControlLogUtils.info(log, controlParam.isNeedLog(), "budget-control-log :  ctrlPeriodRange=" + JSONUtils.toString(ctrlPeriodRange) + " bizIds=" + JSONUtils.toString(bizIds) + " occupationRequest=" + JSONUtils.toString(periodMap));
                    } catch (Throwable e) {
                        //do nothing
                    }
                    //判断下游是否需要扣减上游额度，bizId为预算占用/执行记录引用单据/本单
                    for (String bizId : bizIds) {
                        // Stops once the line's amount is used up; a line of zero or less deducts
                        // nothing.
                        if (BigDecimal.ZERO.compareTo(requestValue) >= 0) {
                            break;
                        }
                        //不以明细行回写时，当有关联单据时，金额为空
                        if (bizId.equals(getParameter().getBizId()) || sourceamounts.isEmpty() || sourceamounts.containsKey(bizId)) {
                            //控制额度大于源单额度时，占用源单所有额度，否则占用全部控制额度
                            if (!bizId.equals(getParameter().getBizId()) && sourceamounts.get(bizId) != null && requestValue.compareTo(sourceamounts.get(bizId)) > 0) {
                                thisRequestValue = sourceamounts.get(bizId);
                            } else {
                                thisRequestValue = requestValue;
                            }

                            //判断当前期间及其之后的期间是否发生过预算占用/执行
                            for (String period : ctrlPeriodRange) {
                                if (BigDecimal.ZERO.compareTo(thisRequestValue) >= 0) {
                                    break;
                                }
                                // Positive occupation of this bill under the line's key in this
                                // period; zero or less is skipped.
                                occValue = calcOccValue(controlParam, bizId, period, periodMap);
                                //如果当前期间存在预算占用/执行，则进行反向占用/执行，直到把本期间的占用/执行额度控制到0，然后从当前期间+1期间继续
                                if (BigDecimal.ZERO.compareTo(occValue) >= 0) {
                                    continue;
                                }

                                //此次需要反向占用/执行的额度
                                deductValue = occValue.min(thisRequestValue);
                                getStats().addInfo("has occupation period = " + period + " bizid = " + bizId + " value = " + deductValue);

                                // One record per key, bill and period; a second line on the same
                                // key deepens the same negative record instead of adding another.
                                String occKey = memberKey + "!" + bizId + "!" + period;
                                if (addNewOccupationRecordMap.containsKey(occKey)) {
                                    addNewOccupationRecordMap.get(occKey).setAmount(addNewOccupationRecordMap.get(occKey).getAmount().subtract(deductValue));
                                } else {
                                    BgControlRecord record = createBgControlRecord(controlParam);
                                    record.setAmount(deductValue.negate());
                                    record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                                    record.setRefBizId(bizId);
                                    record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                                    // 设置占用期间
                                    String periodKey = record.getBizModel().getId() + "!" + period;
                                    if (periodMemberMap.containsKey(periodKey)) {
                                        record.setOccPeriod(periodMemberMap.get(periodKey));
                                    } else {
                                        getStats().addInfo("no found period = " + periodKey);
                                    }
                                    getBgControlRecords().add(record);

                                    addNewOccupationRecordMap.put(occKey, record);
                                }
                                //剩余需要反向占用/执行额度
                                requestValue = requestValue.subtract(deductValue);
                                thisRequestValue = thisRequestValue.subtract(deductValue);
                            }
                        }
                    }

                    //超出控制参数初始额度的剩余额度
                    controlParam.setAmend(requestValue);
                }
            }
        }

        // In occupation mode every write-off line with a non-zero amount is recorded as WOOCC with
        // the Occupation change type and keeps its own amount.
        if (!isRequest) {
            for (IControlParam controlParam : controlParams) {
                // 考虑重复冲减执行
                if (!controlParam.isWriteOffs() || controlParam.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BgControlRecord record = createBgControlRecord(controlParam);
                if (record != null) {
                    record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                    record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                    getBgControlRecords().add(record);
                }
            }
        } else if (hasCurr) {
            //存在本单下游之前占用的数时，添加一条引用本单的记录，占用月=当前月  分组方式-年度_期间_其他预算维度
            Map<String, List<BgControlRecord>> occRecordMap = new HashMap<>(records.size());
            for (BgControlRecord _record : records) {
                if (getParameter().getBizId().equals(_record.getBizId()) && StringUtils.isEmpty(_record.getRefBizId()) && "Occupation".equals(_record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                    // The occupied period, when set, replaces the record's own period in the
                    // grouping key.
                    String periodNumber = getPeriodNumberByBgControlRecord(_record);
                    String occMemberKey = _record.getMemberKey(true) + periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey, f -> Lists.newArrayList());
                    occRecords.add(_record);
                }
            }

            //通过本次正向占用的记录
            for (BgControlRecord record : bgControlRecords) {
                if (getParameter().getBizId().equals(record.getBizId()) && StringUtils.equals(record.getBizId(), record.getRefBizId()) && "Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                    String periodNumber = getPeriodNumberByBgControlRecord(record);
                    String occMemberKey = record.getMemberKey(true) + periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey, f -> Lists.newArrayList());
                    occRecords.add(record);
                }
            }


            //上游正向执行单据做汇总 分组方式-年度_期间_其他预算维度 value预算组合/年度、期间，占用记录，
            Map<String, BigDecimal> occRecordValueMap = new HashMap<>(occRecordMap.size());
            for (Map.Entry<String, List<BgControlRecord>> entry : occRecordMap.entrySet()) {
                String key = entry.getKey();
                List<BgControlRecord> recordValue = entry.getValue();
                BigDecimal occSumValue = occRecordValueMap.computeIfAbsent(key, f -> BigDecimal.ZERO);
                for (BgControlRecord record : recordValue) {
                    occSumValue = occSumValue.add(record.getAmount());
                }
                occRecordValueMap.put(key, occSumValue);
            }

            //生成引用本的单据
            //单据A、单据A的账单、单据A的账单被单据B引用，生成额外单据B审核下推单据B1，是不应该回写的
            //因为上面已经处理  单据A的账单被单据B引用,单据B关联账单C，生成额外单据C被下推生成单据C1，此时正向执行账单C的金额，这里冲减上游即单据B
            for (Map.Entry<String, BigDecimal> entry : occRecordValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal occSum = entry.getValue();
                // Only a positive total is reversed. For example, 800 occupied less 300 already
                // deducted gives 500, so a record of -500 is added to both lists.
                if (occSum.compareTo(BigDecimal.ZERO) > 0 && null != occRecordMap.get(key)) {
                    BgControlRecord record = occRecordMap.get(key).get(0);
                    // The new record copies the first record of the group, gets a fresh global id,
                    // references this bill, and takes that record's own Period or BudgetPeriod
                    // member as its occupied period.
                    BgControlRecord tmpRecord = BgControlRecord.createFromControlParam(record, createTime, getParameter().getOperation());
                    tmpRecord.setId(DBServiceHelper.genGlobalLongId());
                    tmpRecord.setRefBizId(getParameter().getBizId());
                    tmpRecord.setAmount(occSum.negate());
                    if (record.getBizModel().isEBByModel()) {//预占期间=占用记录期间
                        tmpRecord.setOccPeriod(record.getMember(SysDimensionEnum.Period.getNumber()));
                    } else {
                        tmpRecord.setOccPeriod(record.getMember(SysDimensionEnum.BudgetPeriod.getNumber()));
                    }
                    if (null != currRecords) {
                        currRecords.add(tmpRecord);
                    }
                    getBgControlRecords().add(tmpRecord);
                }
            }
        }
    }

    // Returns the Period number for EB models and the BudgetPeriod number otherwise; the occupied
    // period number replaces it whenever the record has one.
    private String getPeriodNumberByBgControlRecord(BgControlRecord _record) {
        //计算所占期间匹配
        String periodNumber;
        if (_record.getBizModel().isEBByModel()) {//预占期间=占用记录期间
            periodNumber = _record.getMemberNumber(SysDimensionEnum.Period.getNumber());
        } else {
            periodNumber = _record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        //如果存在偏移期间，就取偏移期间
        if (_record.getOccPeriod() != null) {
            periodNumber = _record.getOccPeriodNumber();
        }
        return periodNumber;
    }

    // Maps model id plus "!" plus period number to the period member, so deduction records can be
    // given their occupied period; a later record with the same key overwrites an earlier one.
    private Map<String, Member> getPeriodMemberMap(Collection<BgControlRecord> records) {
        Map<String, Member> periodMemberMap = new HashMap<>(records.size());
        if (records != null) {
            for (BgControlRecord record : records) {
                String periodNumberKey = record.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
                Member member = record.getMember(periodNumberKey);
                if (member != null) {
                    periodMemberMap.put(record.getBizModel().getId() + "!" + member.getNumber(), member);
                }
            }
        }
        return periodMemberMap;
    }


    /**
     * 获取源业务单据对应期间的预算占用执行额度
     *
     * @param param
     * @param bizId
     * @param period
     * @param periodMap
     * @return
     */
    private BigDecimal calcOccValue(IControlParam param, String bizId, String period, Map<String, Map<String, Map<String, BigDecimal>>> periodMap) {
        BigDecimal occValue = BigDecimal.ZERO;
        if (param == null || periodMap == null || periodMap.get(bizId) == null || period == null) {
            return occValue;
        }
        Map<String, Map<String, BigDecimal>> memberValueMap = periodMap.get(bizId);
        String memberKey = param.getMemberKey(false, true, param.getBizModel().getDimensions());
        //将执行的key值转换成占用的key值
        String exeKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Execute").toString();

        String occKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Occupation").toString();

        // The key of an execute line is rewritten to the occupation key, so executions are matched
        // against the occupation totals they consume.
        memberKey = memberKey.replaceAll(exeKey, occKey);

        if (memberKey != null && memberValueMap.get(memberKey) != null) {
            Map<String, BigDecimal> periodValues = memberValueMap.get(memberKey);

            if (periodValues.get(period) != null) {
                occValue = occValue.add(periodValues.get(period));
            }
        }

        return occValue;
    }

    /**
     * 计算执行或占用的起止期间
     *
     * @param controlParam
     * @return
     */
    private List<String> calcPeriodRange(IControlParam controlParam) {
        Set<String> periodRange = new HashSet<>();

        if (controlParam == null) {
            return new ArrayList<>();
        }

        if (controlParam.getBgPeriod() != null) {
            for (List<String> periods : controlParam.getBgPeriod()) {
                periodRange.add(periods.get(1));
            }
        }

        String currperiod = controlParam.getPeriod(false) != null ? controlParam.getPeriod(false).getNumber() : null;

        if (currperiod != null) {
            periodRange.remove(currperiod);
        }

        //对年内的期间编码升序排列
        List<String> sortPeriodRange = new ArrayList<>(periodRange);
        Collections.sort(sortPeriodRange);
        sortPeriodRange.add(0, currperiod);

        return sortPeriodRange;
    }

    // True when any record references a bill other than the one being checked.
    protected boolean hasUpstreamRecord(Collection<BgControlRecord> records) {
        if (records == null || records.isEmpty()) {
            return false;
        }
        for (BgControlRecord record : records) {
            if (StringUtils.isNotEmpty(record.getRefBizId()) && !record.getRefBizId().equals(getParameter().getBizId())) {
                return true;
            }
        }
        return false;
    }

    // True when any record of this bill has the Occupation change type, whether or not it
    // references another bill.
    protected boolean hasCurrOccupation(Collection<BgControlRecord> records) {
        if (records == null || records.isEmpty()) {
            return false;
        }
        for (BgControlRecord record : records) {
            if (getParameter().getBizId().equals(record.getBizId()) && "Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否包含新增(审核或执行审核时新增)，剔除开始了占用或执行
     *
     * @param controlParams
     * @param records
     * @return
     */
    private Boolean isContainInitOcc(List<IControlParam> controlParams, Collection<BgControlRecord> records) {
        Map<String, List<BgControlRecord>> grpRecords = records.stream().collect(Collectors.groupingBy(k -> k.getMemberKey(true)));
        for (Map.Entry<String, List<BgControlRecord>> entry : grpRecords.entrySet()) {
            if (controlParams.stream().noneMatch(k -> k.getMemberKey(false, true, k.getBizModel().getDimensions()).equals(entry.getKey()))) {
                return true;
            }
        }
        return false;
    }
}
