/*
 * A stateless singleton used in three steps. queryPageDomain loads a case and its rule entries,
 * sorted by seq, into an ExecutePageDomain; createLogDoj makes an unsaved run record; executeCase
 * runs the rules one by one, saving the record after each so its progress and log can be read
 * while the run goes on. setRecordCancelExecute sets the stored record to cancelled, and
 * executeCase, which reloads the stored status before and after each rule, stops at its next
 * check. For each rule, executeRule builds, per dimension, leaf members from the case conditions
 * or the whole dimension, narrows them by the rule's left members, queries the computed cells and
 * saves them.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteCase;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.util.ExecuteRuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import org.apache.commons.lang3.StringUtils;

/**
 * Runs execution cases (eb_bizruledimfilter): loads a case into its page domain, keeps the run's
 * record (eb_executecaserecord: status, progress, log) and works out each rule of the case, in
 * order, over the rule's range narrowed by the case conditions, saving the values to the cube.
 */
public class ExecuteRuleServiceImpl {

    /**
     * Logs each rule failure with its stack trace; the run's own log holds only the message.
     */
    private static final Log log = LogFactory.getLog(ExecuteRuleServiceImpl.class);

    /**
     * Entity of the execution case with its ruleentity entries.
     */
    public static final String ENTITY_CASE = "eb_bizruledimfilter";
    /**
     * Entity of a run record, holding executestatus, executeprogress and executelog.
     */
    public static final String ENTITY_RECORD = "eb_executecaserecord";

    /**
     * The class has no instance fields, so one instance serves all callers.
     */
    private static final ExecuteRuleServiceImpl INSTANCE = new ExecuteRuleServiceImpl();

    public static ExecuteRuleServiceImpl getInstance() {
        return INSTANCE;
    }

    private ExecuteRuleServiceImpl() {
    }

    /** The case with its rules (in run order) and each rule's conditions. */
    public ExecutePageDomain queryPageDomain(Long caseId) {
        // An id with no stored case gives null here, which becomes a business exception naming the
        // id.
        DynamicObject caseDy = BusinessDataServiceHelper.loadSingle(caseId, ENTITY_CASE);
        if (caseDy == null) {
            throw new KDBizException(ResManager.loadResFormat("执行方案%1不存在", "ExecuteRuleServiceImpl_0", "epm-eb-formplugin", caseId));
        }
        ExecuteCase executeCase = new ExecuteCase();
        executeCase.setId(caseDy.getLong("id"));
        executeCase.setNumber(caseDy.getString("number"));
        executeCase.setName(caseDy.getString("name"));
        executeCase.setModelId(getIdLong(caseDy.get("model")));
        executeCase.setBizModelId(getIdLong(caseDy.get("businessmodel")));

        // Copied, so the sort below does not reorder the loaded entry collection.
        List<DynamicObject> entryList = new ArrayList<>(caseDy.getDynamicObjectCollection("ruleentity"));
        // Run order follows the entries' seq, with a missing seq counted as 0. List.sort is
        // stable, so entries with equal seq keep their stored order; for example, seq 2, none, 1
        // sorts as none, 1, 2.
        entryList.sort(Comparator.comparingLong(item -> ObjUtils.getLong(item.get("seq")) == null ? 0L : ObjUtils.getLong(item.get("seq"))));
        // Counts all entries, including any whose rule listRule does not return.
        executeCase.setRuleAmount((long) entryList.size());

        ExecutePageDomain pageDomain = new ExecutePageDomain();
        // A missing model or business model becomes 0, not null.
        pageDomain.setModelId(executeCase.getModelId() == null ? 0L : executeCase.getModelId());
        pageDomain.setBizModelId(executeCase.getBizModelId() == null ? 0L : executeCase.getBizModelId());
        pageDomain.setExecuteCase(executeCase);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(pageDomain.getModelId());
        pageDomain.setDimSort(ExecuteRuleUtils.getRightDimSort(modelCache, pageDomain.getBizModelId()));

        List<Long> ruleIdList = entryList.stream().map(item -> getIdLong(item.get("bizrule"))).collect(Collectors.toList());
        // One lookup covers all rules; if a rule id comes back twice, the first Dto is kept
        // instead of toMap throwing on the duplicate key.
        Map<Long, RuleDto> ruleDtoMap = RuleService.getInstance().listRule(pageDomain.getBizModelId(), Boolean.FALSE, ruleIdList)
                .stream().collect(Collectors.toMap(RuleDto::getId, item -> item, (a, b) -> a));
        List<ExecuteVo> executeVoList = new ArrayList<>(entryList.size());
        for (DynamicObject entry : entryList) {
            Long ruleId = getIdLong(entry.get("bizrule"));
            RuleDto ruleDto = ruleDtoMap.get(ruleId);
            // An entry whose rule was not found is left out of the run without notice; the rest
            // keep their order.
            if (ruleDto == null) {
                continue;
            }
            ExecuteVo executeVo = new ExecuteVo();
            executeVo.setRuleId(ruleId);
            executeVo.setRuleDto(ruleDto);
            executeVo.setSeqLong(ObjUtils.getLong(entry.get("seq")));
            // The entry's scope holds the conditions that narrow the rule's range in executeRule.
            executeVo.setConditionList(getConditionList(entry.getString("scope")));
            executeVoList.add(executeVo);
        }
        pageDomain.setExecuteVoList(executeVoList);
        return pageDomain;
    }

    /** A new (unsaved) run record of the case, waiting. */
    public DynamicObject createLogDoj(ExecutePageDomain pageDomain) {
        // Not saved here; executeCase saves it first, when it marks it running.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_RECORD);
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        Date now = new Date();
        record.set("model", pageDomain.getModelId());
        record.set("businessmodel", pageDomain.getBizModelId());
        if (executeCase != null) {
            record.set("case", executeCase.getId());
            record.set("casenumber", executeCase.getNumber());
            record.set("casename", executeCase.getName());
        }
        // Starts as waiting at 0% with an empty log.
        record.set("executestatus", ExecuteStatusEnum.WAITING.getIndex());
        record.set("executeprogress", "0%");
        record.set("executelog", "");
        record.set("createtime", now);
        record.set("modifytime", now);
        return record;
    }

    /**
     * Runs the rules of the case in order, updating the record's progress and log after each; a
     * record cancelled meanwhile stops the run before the next rule.
     */
    public void executeCase(ExecutePageDomain pageDomain, DynamicObject record) {
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList() == null ? Collections.emptyList() : pageDomain.getExecuteVoList();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(pageDomain.getModelId());
        // Seeded with the stored log, so earlier text is kept and new lines are appended after it.
        StringBuilder logBuilder = new StringBuilder(StringUtils.defaultString(record.getString("executelog")));
        record.set("executestatus", ExecuteStatusEnum.RUNNING.getIndex());
        // Saved as running before the first rule, so the record is stored and a cancel can find
        // it.
        SaveServiceHelper.save(new DynamicObject[]{record});
        int failed = 0;
        for (int i = 0; i < executeVoList.size(); i++) {
            // Checked before each rule, including the first, so a cancel made before the run
            // starts stops it with no rule run.
            if (isCancelled(record)) {
                appendLog(logBuilder, ResManager.loadKDString("执行已取消。", "ExecuteRuleServiceImpl_1", "epm-eb-formplugin"));
                record.set("executestatus", ExecuteStatusEnum.CANCEL.getIndex());
                record.set("executelog", logBuilder.toString());
                SaveServiceHelper.save(new DynamicObject[]{record});
                return;
            }
            ExecuteVo executeVo = executeVoList.get(i);
            RuleDto ruleDto = executeVo.getRuleDto();
            // A failing rule is logged and counted, and the run goes on to the next rule.
            try {
                int cellCount = executeRule(modelCache, pageDomain, executeVo);
                appendLog(logBuilder, ResManager.loadResFormat("规则%1执行成功，计算单元格%2个。", "ExecuteRuleServiceImpl_2", "epm-eb-formplugin",
                        ruleDto.getNumber(), cellCount));
            } catch (Exception e) {
                failed++;
                log.error("execute rule " + ruleDto.getNumber() + " failed", e);
                appendLog(logBuilder, ResManager.loadResFormat("规则%1执行失败：%2", "ExecuteRuleServiceImpl_3", "epm-eb-formplugin",
                        ruleDto.getNumber(), e.getMessage()));
            }
            // Integer percent of the rules done; with 3 rules it reads 33%, 66%, 100%. The loop
            // runs only with at least one rule, so the size is never zero here.
            record.set("executeprogress", ((i + 1) * 100 / executeVoList.size()) + "%");
            // Checked again after the rule, so a cancel made during a rule shows at once; this
            // also holds after the last rule, which leaves the record cancelled even though every
            // rule ran.
            if (isCancelled(record)) {
                appendLog(logBuilder, ResManager.loadKDString("执行已取消。", "ExecuteRuleServiceImpl_1", "epm-eb-formplugin"));
                record.set("executestatus", ExecuteStatusEnum.CANCEL.getIndex());
                record.set("executelog", logBuilder.toString());
                record.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{record});
                return;
            }
            record.set("executelog", logBuilder.toString());
            record.set("modifytime", new Date());
            // Saved after each rule, so readers see the progress and log as the run goes on.
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        // No failures gives success, all failed gives failed, and anything between gives partly
        // failed; with no rules, failed is 0, so an empty case ends as success.
        ExecuteStatusEnum statusEnum = failed == 0 ? ExecuteStatusEnum.SUCCESS
                : failed == executeVoList.size() ? ExecuteStatusEnum.FAILED : ExecuteStatusEnum.PARTFAILED;
        record.set("executestatus", statusEnum.getIndex());
        record.set("executeprogress", "100%");
        record.set("executelog", logBuilder.toString());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Cancels a waiting or running record; gives the reason when it cannot be cancelled, else null. */
    public String setRecordCancelExecute(Long recordId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, ENTITY_RECORD);
        if (record == null) {
            return ResManager.loadResFormat("执行记录%1不存在。", "ExecuteRuleServiceImpl_4", "epm-eb-formplugin", recordId);
        }
        String status = record.getString("executestatus");
        // Only a waiting, running or task-running record can be cancelled; any other status, such
        // as finished or already cancelled, gets a message naming the case.
        if (!StringUtils.equalsAny(status, ExecuteStatusEnum.WAITING.getIndex(), ExecuteStatusEnum.RUNNING.getIndex(), ExecuteStatusEnum.TASKRUNNING.getIndex())) {
            return ResManager.loadResFormat("方案%1不在执行中，无法取消。", "ExecuteRuleServiceImpl_5", "epm-eb-formplugin",
                    StringUtils.defaultString(record.getString("casename")));
        }
        // A running executeCase sees this stored status at its next check.
        record.set("executestatus", ExecuteStatusEnum.CANCEL.getIndex());
        record.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
        // Null means the cancel was stored.
        return null;
    }

    /** Works the rule out over its range and saves the values; gives the number of cells worked out. */
    private int executeRule(IModelCacheHelper modelCache, ExecutePageDomain pageDomain, ExecuteVo executeVo) {
        RuleDto ruleDto = executeVo.getRuleDto();
        // The rule's dataset decides which dimensions get a member set.
        Long datasetId = executeVo.ruleDataSetId();
        // Views of the business model keyed by dimension number; a dimension with no view gets a
        // null view id.
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(pageDomain.getBizModelId());
        Map<String, FormulaCondition> conditionMap = new LinkedHashMap<>(16);
        if (executeVo.getConditionList() != null) {
            // Keyed by dimension number, so a later condition on the same dimension replaces an
            // earlier one.
            executeVo.getConditionList().forEach(item -> conditionMap.put(item.getDimensionNumber(), item));
        }
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>(16);
        for (Dimension dimension : modelCache.getDimensionList(datasetId)) {
            String dimNumber = dimension.getNumber();
            Long viewId = viewMap == null ? null : viewMap.get(dimNumber);
            Set<String> members = new LinkedHashSet<>(16);
            FormulaCondition condition = conditionMap.get(dimNumber);
            if (condition != null && condition.getMemberList() != null && !condition.getMemberList().isEmpty()) {
                for (MemberCondition memberCondition : condition.getMemberList()) {
                    // The range must be all digits; anything else, including null, becomes 0.
                    int range = StringUtils.isNumeric(memberCondition.getRange()) ? Integer.parseInt(memberCondition.getRange()) : 0;
                    for (Member member : modelCache.getMember(dimNumber, viewId, memberCondition.getNumber(), range)) {
                        // Only leaf members are kept from each condition's result.
                        if (member.isLeaf()) {
                            members.add(member.getNumber());
                        }
                    }
                }
            } else {
                // 未选择范围的默认为维度下全部明细成员。
                dimension.getAllMembers(viewId).stream().filter(Member::isLeaf).forEach(member -> members.add(member.getNumber()));
            }
            Set<String> left = ruleDto.getLeftMembers() == null ? null : ruleDto.getLeftMembers().get(dimNumber);
            if (left != null && !left.isEmpty()) {
                // With a condition, the set becomes the condition's leaves that are also left
                // members. Without one, the retain and then the add leave exactly the left
                // members, leaf or not. For example, left {A, B} with no condition gives {A, B},
                // and with condition leaves {A, C} it gives {A}.
                members.retainAll(left);
                if (condition == null) {
                    members.addAll(left);
                }
            }
            // A dimension with no members means there is no cell to compute, so the rule gives 0
            // cells and no query is made.
            if (members.isEmpty()) {
                return 0;
            }
            memberInfo.put(dimNumber, members);
        }
        // One request per rule, with every dimension's members and that single rule.
        AlgoCalcRequest request = new AlgoCalcRequest(pageDomain.getModelId(), datasetId, memberInfo, Collections.singletonList(ruleDto));
        List<BGCell> values = OlapCommService.getInstance().queryByRule(request);
        // Nothing is saved when the query gives no values.
        if (values == null || values.isEmpty()) {
            return 0;
        }
        SaveBizTemplate.newInstance().doService(new SaveRequest(pageDomain.getModelId(), datasetId, values));
        // The count logged is the number of cells saved.
        return values.size();
    }

    private boolean isCancelled(DynamicObject record) {
        // A record not yet stored cannot have been cancelled by another call.
        if (record.getPkValue() == null) {
            return false;
        }
        // Reloaded from storage, since a cancel changes the stored record, not this in-memory one.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(record.getPkValue(), ENTITY_RECORD);
        return stored != null && ExecuteStatusEnum.CANCEL.getIndex().equals(stored.getString("executestatus"));
    }

    private static void appendLog(StringBuilder logBuilder, String line) {
        // Lines are separated by newlines, with none before the first.
        if (logBuilder.length() > 0) {
            logBuilder.append('\n');
        }
        logBuilder.append(line);
    }

    /** The conditions of a rule's scope string (the current format, else the older map format). */
    private static List<FormulaCondition> getConditionList(String scope) {
        List<FormulaCondition> conditionList = new ArrayList<>(8);
        // An empty or null scope gives an empty list.
        if (StringUtils.isEmpty(scope)) {
            return conditionList;
        }
        try {
            // The current format is tried first; any exception falls back to the older map, whose
            // condition0 and condition1 lists are joined in that order.
            conditionList = RuleManageJsonUtil.getConditions2(scope);
        } catch (Exception e) {
            Map<String, List<FormulaCondition>> scopes = RuleManageJsonUtil.getConditions(scope);
            if (scopes.get("condition0") != null) {
                conditionList.addAll(scopes.get("condition0"));
            }
            if (scopes.get("condition1") != null) {
                conditionList.addAll(scopes.get("condition1"));
            }
        }
        // Never returns null.
        return conditionList == null ? new ArrayList<>(8) : conditionList;
    }

    private static Long getIdLong(Object value) {
        // A reference value may be the loaded object or a raw id, and both give a Long.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return ObjUtils.getLong(value);
    }
}
