/*
 * Turns saved budget adjustment records into decomposition tasks for a decomposition scheme, and
 * checks that a scheme does not overlap another started scheme. saveTaskByScheme first loads the
 * scheme's open tasks. It then builds a filter from the scheme's business model, data type,
 * version and currency, plus audit-trail and budget-period member sets expanded through the model
 * cache. It loads the matching adjustment records ordered by entity level, converts them into new
 * tasks, and saves those tasks with the updated adjustment rows. validHasStartingScheme instead
 * compares the scheme's widened budget periods with those of other started schemes of the same
 * type.
 */
package kd.epm.eb.business.decompose.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.DecDimensionUtil;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.adjustdecompose.AdjustDeomposeStatus;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;

import org.apache.commons.collections.CollectionUtils;

public class DecomposeSchemeService {
    /**
     * Eagerly created sole instance; the private constructor keeps callers on getInstance, and the
     * class holds no mutable state of its own.
     */
    private static DecomposeSchemeService instance = new DecomposeSchemeService();

    public static DecomposeSchemeService getInstance() {
        return instance;
    }

    private DecomposeSchemeService() {
    }

    private static final Log log = LogFactory.getLog(DataDecomposeService.class);
    private static final String FORM_SCHEME = "eb_decompose_scheme";
    private static final String FORM_ADJUST = "eb_decomposeadjust";
    private static final String FORM_TASK = "eb_decompose_task";

    /**
     * 将分解调整表转为分解任务表，分解任务待初始化。
     */
    private DynamicObject[] adjustToDecomposeTask(IModelCacheHelper modelCacheContext, DynamicObject[] adjusts, DynamicObject scheme) {
        // Maps the JSON of every dimension except the entity to the entity level of the first task
        // seen for that key. A stored 0 counts as unset, so the next task with the same key
        // replaces it.
        Map<String, Integer> map = new HashMap<>(16);
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (int i = 0; i < adjusts.length; i++) {
            DynamicObject adjust = adjusts[i];
            String srcdimensionjson = adjust.getString("dimensionjson");
            List<DecDimension> list = DecDimensionUtil.getDecDimensionListFromSrc(modelCacheContext, srcdimensionjson, scheme);
            // Adjustments whose dimensions give no decomposition dimensions under this scheme
            // produce no task, and their sub-rows are left untouched.
            if (list.size() > 0) {
                DynamicObjectCollection decomposeadjustsubs = adjust.getDynamicObjectCollection("eb_decomposeadjustsub");
                // Only ADJUST sub-rows with a nonzero adjusttrial and status 0 are consumed. Their
                // adjusttrial values are summed into the task value, e.g. 100 and -30 give 70.
                List<DynamicObject> subList = decomposeadjustsubs.stream().filter(o -> AadType.ADJUST.getNumber().equals(o.getInt("type")))
                        .filter(o -> o.getBigDecimal("adjusttrial").compareTo(BigDecimal.ZERO) != 0)
                        .filter(o -> o.getInt("status") == 0)
                        .collect(Collectors.toList());
                if (subList.size() > 0) {
                    BigDecimal value = new BigDecimal(0);
                    for (DynamicObject dynamicObject : subList) {
                        value = value.add(dynamicObject.getBigDecimal("adjusttrial"));
                    }

                    DynamicObject task = BusinessDataServiceHelper.newDynamicObject("eb_decompose_task");
                    Long taskId = GlobalIdUtil.genGlobalLongId();
                    task.set("id", taskId);
                    task.set("scheme", scheme);
                    task.set("entity", adjust.get("entity"));
                    task.set("value", value);
                    // The stored srcdimensionjson is re-serialized from the parsed map, and the
                    // hashcode is that map's hashCode. Because a map hash is the sum of its entry
                    // hashes, it does not depend on key order.
                    Map<String, String> srcdimensionMap = JSON.parseObject(srcdimensionjson, HashMap.class);
                    srcdimensionjson = AdjustUtil.toJsonString(srcdimensionMap);
                    // hashcode
                    task.set("hashcode", srcdimensionMap.hashCode());
                    task.set("srcdimensionjson", srcdimensionjson);

                    // 按方案计算分解维度
                    String decdimensionjson = DecDimensionUtil.getDecDimensionFromSrc(modelCacheContext, srcdimensionjson, scheme);
                    task.set("decdimensionjson", decdimensionjson);
                    DynamicObjectUtil.init4Update(task);
                    int level = adjusts[i].getDynamicObject("entity").getInt("level");

                    // 除组织外维度相同的任务，仅首个层级的待分解，其余取消
                    Map<String, String> nonEntityDimensionMap = new HashMap<>(srcdimensionMap);
                    nonEntityDimensionMap.remove(SysDimensionEnum.Entity.getNumber());
                    String nonEntityDimensionKey = AdjustUtil.toJsonString(nonEntityDimensionMap);
                    // Example with the same non-entity dimensions: a level 2 adjustment then a
                    // level 3 one. The map stores 2, so the first task is WAIT and the second
                    // becomes CANCEL because 3 differs from 2. If the first level were 0, the next
                    // task overwrites the key and also gets WAIT.
                    if (!map.containsKey(nonEntityDimensionKey) || map.get(nonEntityDimensionKey) == 0) {
                        map.put(nonEntityDimensionKey, level);
                    }
                    // The Integer from the map is unboxed here, so the two levels are compared by
                    // value.
                    if (map.get(nonEntityDimensionKey) == level) {
                        task.set("status", TaskStatus.WAIT.getValue());
                    } else {
                        task.set("status", TaskStatus.CANCEL.getValue());
                    }
                    collection.add(task);

                    // Each consumed sub-row is linked to the new task and marked START. This
                    // happens only on the in-memory adjustment objects; saveTaskByScheme saves
                    // them afterwards, and getAdjusts only selects SAVE-status rows, so these rows
                    // are not converted twice.
                    for (DynamicObject dynamicObject : subList) {
                        dynamicObject.set("decomposetask", taskId);
                        dynamicObject.set("status", AdjustDeomposeStatus.START.getNumber());
                    }
                }
            }
        }
        return collection.toArray(new DynamicObject[collection.size()]);
    }

    /**
     * 从原始表保存分解任务表 分解任务表数据
     *
     * @param scheme
     */
    public void saveTaskByScheme(IModelCacheHelper modelCacheContext, DynamicObject scheme) {
        // Open tasks (WAIT or START) are loaded only to decide whether finding nothing new is an
        // error.
        QFilter qFilter = new QFilter("scheme", "=", scheme.getPkValue());
        List<Integer> statusList = new LinkedList<>();
        statusList.add(TaskStatus.WAIT.getValue());
        statusList.add(TaskStatus.START.getValue());
        qFilter.and("status", "in", statusList);
        DynamicObject[] tasks = BusinessDataServiceHelper.load(FORM_TASK, "status,entity.level,decdimensionjson",
                qFilter.toArray(), "entity.level");

        DynamicObject[] adjusts = getAdjusts(scheme, getSchemeBaseQfilter(scheme), modelCacheContext);

        DynamicObject[] adjustTasks = adjustToDecomposeTask(modelCacheContext, adjusts, scheme);

        // New tasks are saved before the adjustments whose sub-rows reference their ids. With no
        // new tasks, the method throws if the scheme also has no open tasks; otherwise it returns
        // without saving anything.
        if (adjustTasks.length > 0) {
            SaveServiceHelper.save(adjustTasks);
            SaveServiceHelper.save(adjusts);
        } else if (tasks.length < 1) {
            throw new KDBizException(ResManager.loadKDString("没有待分解数据。", "DecomposeSchemePlugin_9", "epm-eb-formplugin"));
        }
    }

    /**
     * Narrows the given base filter to adjustments with an ADJUST sub-row in SAVE status and a
     * nonzero adjusttrial, within the scheme's audit-trail and budget-period sets. Results are
     * ordered by entity.level, and adjustToDecomposeTask's first-level-wins rule depends on that
     * order. The sub-row conditions only choose headers, so sub-rows are filtered again in memory.
     */
    private DynamicObject[] getAdjusts(DynamicObject scheme, QFilter baseqfilter, IModelCacheHelper modelCacheContext) {
        QFilter qFilter = baseqfilter;
        qFilter.and(new QFilter("eb_decomposeadjustsub.type", "=", AadType.ADJUST.getNumber()));
        qFilter.and(new QFilter("eb_decomposeadjustsub.status", "=", AdjustDeomposeStatus.SAVE.getNumber()));
        qFilter.and(new QFilter("eb_decomposeadjustsub.adjusttrial", "!=", 0));
        qFilter.and(new QFilter("audittrail", "in", getAudittrailIdSet(scheme, modelCacheContext)));
        qFilter.and(new QFilter("budgetperiod", "in", getBudgetperiodIdSet(scheme, modelCacheContext)));
        DynamicObject[] adjusts = BusinessDataServiceHelper.load(FORM_ADJUST,
                "entity,account,budgetperiod,eb_decomposeadjustsub.adjusttrial,eb_decomposeadjustsub.type"
                        + ",eb_decomposeadjustsub.status,eb_decomposeadjustsub.decomposetask,dimensionjson",
                qFilter.toArray(), "entity.level");
        return adjusts;
    }

    public DynamicObject loadScheme(Long schemeId) {
        return BusinessDataServiceHelper.loadSingleFromCache(schemeId, FORM_SCHEME);
    }

    /**
     * The scheme's budgetperiod field holds comma-separated member ids. Each id is looked up in
     * the BudgetPeriod dimension, and every member returned by getChildren(member, true) is added.
     * A non-numeric entry makes Long.parseLong throw NumberFormatException.
     */
    public Set<Long> getBudgetperiodIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        String budgetperiod = scheme.getString("budgetperiod");
        String[] budgetperiods = budgetperiod.split(",");
        Set<Long> budgetperiodIdSet = new HashSet<>();
        for (String memberId : budgetperiods) {
            Member budgetperiodMember = modelCacheContext.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                    Long.parseLong(memberId));
            List<Member> budgetperiodMemberList = modelCacheContext.getChildren(budgetperiodMember, true);
            for (Member member : budgetperiodMemberList) {
                budgetperiodIdSet.add(member.getId());
            }
        }
        return budgetperiodIdSet;
    }

    /**
     * 构建上下文和币种
     *
     * @param scheme
     * @return
     */
    public QFilter getSchemeBaseQfilter(DynamicObject scheme) {
        // Each referenced object must be present and have a Long primary key; otherwise the
        // dereference or cast throws. The filter covers only these four context dimensions, and
        // callers add further conditions to it.
        Long bizModelId = (Long) scheme.getDynamicObject("bizmodel").getPkValue();
        Long datatypeId = (Long) scheme.getDynamicObject("datatype").getPkValue();
        Long versionId = (Long) scheme.getDynamicObject("version").getPkValue();
        Long currency = (Long) scheme.getDynamicObject("currency").getPkValue();

        QFilter qFilter = QFilter.of("bizmodel=? and datatype=? and version=? and currency=?",
                new Object[]{bizModelId, datatypeId, versionId, currency});
        return qFilter;
    }

    /**
     * Expands the scheme's single audit-trail member to the members returned by
     * getChildren(member, true), for use as an "in" filter value.
     */
    public Set<Long> getAudittrailIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        Long audittrailId = (Long) scheme.getDynamicObject("audittrail").getPkValue();
        Member audittrailMember = modelCacheContext.getMember(SysDimensionEnum.AuditTrail.getNumber(),
                audittrailId);
        List<Member> audittrailMemberList = modelCacheContext.getChildren(audittrailMember, true);

        Set<Long> audittrailIdSet = new HashSet<>(16);
        for (Member member : audittrailMemberList) {
            audittrailIdSet.add(member.getId());
        }
        return audittrailIdSet;
    }

    /**
     * Like getAudittrailIdSet, but it also adds the member's parents. Declared as Object, it still
     * returns a Set<Long> that is passed straight into an "in" filter.
     */
    public Object getAudittrailTotalIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        Long audittrailId = (Long) scheme.getDynamicObject("audittrail").getPkValue();
        Member audittrailMember = modelCacheContext.getMember(SysDimensionEnum.AuditTrail.getNumber(),
                audittrailId);
        List<Member> audittrailMemberList = modelCacheContext.getChildren(audittrailMember, true);
        List<Member> parents = modelCacheContext.getParents(audittrailMember, true);

        Set<Long> audittrailIdSet = new HashSet<>(16);
        for (Member member : audittrailMemberList) {
            audittrailIdSet.add(member.getId());
        }
        for (Member parent : parents) {
            audittrailIdSet.add(parent.getId());
        }
        return audittrailIdSet;
    }

    /**
     * Looks for other schemes with the same context, START status and type whose audit trail lies
     * in this scheme's audit-trail ancestors or descendants. Only id and budgetperiod are queried,
     * and the method returns quietly if there are none.
     */
    public void validHasStartingScheme(DynamicObject scheme) {
        Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(modelId);
        DecomposeSchemeService decomposeSchemeService = DecomposeSchemeService.getInstance();
        Set<Long> set = getBudgetperiodTotalIdSet(scheme, modelCacheContext);
        QFilter qFilter = decomposeSchemeService.getSchemeBaseQfilter(scheme);
        qFilter.and(new QFilter("status", "=", EffStatus.START.getNumber()));
        qFilter.and(new QFilter("type", "=", scheme.getString("type")));
        QFilter audittrail = new QFilter("audittrail", "in", decomposeSchemeService.getAudittrailTotalIdSet(scheme, modelCacheContext));
        DynamicObjectCollection existSchemes = QueryServiceHelper.query("eb_decompose_scheme", "id,budgetperiod", new QFilter[]{qFilter, audittrail});
        if (CollectionUtils.isEmpty(existSchemes)) {
            return;
        }
        // The other schemes' budget period ids are taken as stored, without expansion. This
        // scheme's ids are expanded to parents and children, so if a started scheme lists member C
        // and this scheme lists C's parent P, the sets intersect and an exception is thrown.
        Set<Long> budgetIds = new HashSet<>(16);
        for (DynamicObject existScheme : existSchemes) {
            String budgetperiod = existScheme.getString("budgetperiod");
            String[] split = budgetperiod.split(",");
            for (String s : split) {
                budgetIds.add(Long.valueOf(s));
            }
        }
        if (!Collections.disjoint(set, budgetIds)) {
            throw new KDBizException(ResManager.loadKDString("存在维度交叉的方案正在执行。", "DecomposeSchemePlugin_11", "epm-eb-formplugin"));
        }
    }

    /**
     * Unions the parents and children returned for each listed budget period member. Overlap
     * checks therefore catch schemes whose periods sit above or below this scheme's periods in the
     * hierarchy.
     */
    private Set<Long> getBudgetperiodTotalIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        String budgetperiod = scheme.getString("budgetperiod");
        String[] split = budgetperiod.split(",");
        Set<Long> budgetIds = new HashSet<>(16);
        for (String s : split) {
            Member member = modelCacheContext.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), Long.valueOf(s));
            List<Member> parents = modelCacheContext.getParents(member, true);
            List<Member> children = modelCacheContext.getChildren(member, true);
            budgetIds.addAll(parents.stream().map(Member::getId).collect(Collectors.toList()));
            budgetIds.addAll(children.stream().map(Member::getId).collect(Collectors.toList()));
        }
        return budgetIds;
    }
}
