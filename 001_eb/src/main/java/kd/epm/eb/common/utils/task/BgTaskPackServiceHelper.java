/*
 * Creates, reshapes and removes task processes, and lists task packs. distributionTaskProcess
 * builds one process per dispatched org and per template of a subtask, skipping org-template pairs
 * already stored. Both executor and assigner come from the executor on the org's dispatch record,
 * and supervisors come from that record's entry rows. unDistOrgTask deletes a subtask's processes
 * per org. distributionProcessNew lets an assigner reshape its own processes for each org and
 * subtask: kept executors get the new supervisors, dropped ones are deleted, and new ones get a
 * copy. References are loaded by id through ref, and fall back to the raw id when nothing is
 * found.
 */
package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.model.Pair;

/**
 * 任务包（eb_tasklist）的下达服务：按组织生成、撤销任务处理（eb_taskprocess），分配人把处理再分配给执行人，
 * 以及任务包的查询与选择树。
 * <p>
 * 一条任务处理是 子任务 × 组织 × 模板 × 执行人；下达时执行人与分配人都是组织的执行人（eb_taskorg.executor），
 * 分配人再分配时为每个新执行人复制一份自己的处理。
 */
public class BgTaskPackServiceHelper {

    private static final Log log = LogFactory.getLog(BgTaskPackServiceHelper.class);

    /**
     * The entity that every query, delete and save in this class works on.
     */
    private static final String TASK_PROCESS = "eb_taskprocess";

    private BgTaskPackServiceHelper() {
    }

    /**
     * 取消下达：删除子任务在这些组织上的全部任务处理。
     */
    public static void unDistOrgTask(IFormView view, Long modelId, long taskId, Long[] orgIds) {
        // Without orgs nothing is deleted and nothing is logged.
        if (orgIds == null || orgIds.length == 0) {
            return;
        }
        // Removes every process of the subtask on these orgs, whatever its template, executor or
        // assigner.
        int count = DeleteServiceHelper.delete(TASK_PROCESS, new QFilter[]{
                new QFilter("task", "=", taskId), new QFilter("org", "in", orgIds)});
        log.info("undistribute task " + taskId + " of model " + modelId + " from orgs " + Arrays.toString(orgIds)
                + ": " + count + " task processes deleted");
    }

    /**
     * 下达：为子任务关联的每个模板、每个下达组织生成一条任务处理（已有的不重复生成）。
     *
     * @param distOrgs    下达的组织：{组织id, 范围}
     * @param orgUnitMap  组织id - 对应的业务单元（仅用于日志说明未对应业务单元的组织）
     * @param templateIds 只下达这些模板；null 为子任务关联的全部模板
     * @param taskOrgMap  “任务包id_组织id” - 下达记录（eb_taskorg：执行人、监督人）
     */
    public static void distributionTaskProcess(Long modelId, long taskId, List<Object[]> distOrgs,
                                               Map<Long, DynamicObject> orgUnitMap, Set<Long> templateIds,
                                               Map<String, DynamicObject> taskOrgMap) {
        if (distOrgs == null || distOrgs.isEmpty()) {
            return;
        }
        // A subtask that cannot be loaded raises a business exception instead of quietly
        // dispatching nothing.
        DynamicObject task = ref("eb_task", taskId);
        if (task == null) {
            throw new kd.bos.exception.KDBizException(ResManager.loadKDString("当前选中子任务不存在", "BgTaskPackServiceHelper_0", "epm-eb-common"));
        }
        // The task pack id is the first half of the taskOrgMap keys looked up below.
        long taskPackId = task.getLong("tasklist");
        List<Object[]> templates = getTaskTemplates(taskId);
        // An empty templateIds set removes every template, so the method returns without saving.
        if (templateIds != null) {
            templates.removeIf(t -> !templateIds.contains((Long) t[0]));
        }
        if (templates.isEmpty()) {
            return;
        }
        Set<Long> orgIds = new HashSet<>(distOrgs.size());
        // Ids are parsed from their string form, so Long, Integer or String org ids all become one
        // Long; duplicate orgs collapse into one.
        distOrgs.forEach(o -> orgIds.add(Long.valueOf(o[0].toString())));
        // Starts with the org-template pairs already stored. The add below both checks a pair and
        // marks it, so each pair gets at most one new process.
        Set<String> existing = new HashSet<>(16);
        for (DynamicObject process : QueryServiceHelper.query(TASK_PROCESS, "org,template",
                new QFilter[]{new QFilter("task", "=", taskId), new QFilter("org", "in", orgIds)})) {
            existing.add(process.getLong("org") + "_" + process.getLong("template"));
        }
        // All new processes share one creator, one modifier and one timestamp.
        Long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        Date now = new Date();
        // Template references are cached across orgs, so each template is loaded once per call.
        Map<Long, DynamicObject> templateRefs = new HashMap<>(16);
        List<DynamicObject> news = new ArrayList<>(16);
        for (Long orgId : orgIds) {
            // An org without a dispatch record under this task pack gets no processes.
            DynamicObject taskOrg = taskOrgMap == null ? null : taskOrgMap.get(taskPackId + "_" + orgId);
            if (taskOrg == null) {
                continue;
            }
            // This is only logged; the org still gets its processes.
            if (orgUnitMap != null && !orgUnitMap.containsKey(orgId)) {
                log.info("task " + taskId + ": org " + orgId + " has no business unit");
            }
            Long executor = taskOrg.getLong("executor");
            DynamicObject org = ref("epm_entitymembertree", orgId);
            for (Object[] template : templates) {
                Long templateId = (Long) template[0];
                if (!existing.add(orgId + "_" + templateId)) {
                    continue;
                }
                DynamicObject process = BusinessDataServiceHelper.newDynamicObject(TASK_PROCESS);
                process.set("id", DB.genGlobalLongId());
                process.set("task", task);
                // If the org member is not found, the raw org id is stored.
                process.set("org", org == null ? orgId : org);
                DynamicObject templateRef = templateRefs.computeIfAbsent(templateId, id -> ref("eb_templateentity", id));
                process.set("template", templateRef == null ? templateId : templateRef);
                // the process's template type is the entity its template is of, as the task pages filter them
                process.set("templatetype", "eb_templateentity");
                process.set("tempseq", template[2]);
                // The executor is also made the assigner. distributionProcessNew filters on
                // assigner, so this user can later redistribute these processes.
                process.set("executor", userRef(executor));
                process.set("assigner", userRef(executor));
                process.set("state", BgTaskStateEnum.UNSTARTED.getNumber());
                process.set("creater", userId);
                process.set("createdate", now);
                process.set("modifier", userId);
                process.set("modifydate", now);
                // Supervisors come from the dispatch record's entry rows, with zero ids dropped.
                setSupervisors(process, supervisorsOf(taskOrg));
                news.add(process);
            }
        }
        if (!news.isEmpty()) {
            // All new processes are saved in one call; nothing is saved when every pair already
            // existed.
            SaveServiceHelper.save(news.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 分配人（userId）把任务处理分配给执行人：key 为 “组织id_子任务id”，值为 执行人（含分配人自己）与监督人。
     * 分配人名下该组织、子任务的每个模板，为新执行人复制一份处理，删去不再分配的执行人的处理，监督人按给定的重设。
     */
    public static void distributionProcessNew(Long modelId, Map<String, Pair<Set<Long>, Set<Long>>> distMap, Long userId) {
        // Nothing is loaded or written for a null or empty map.
        if (distMap == null || distMap.isEmpty()) {
            return;
        }
        Date now = new Date();
        List<DynamicObject> saves = new ArrayList<>(16);
        List<Object> deletes = new ArrayList<>(16);
        for (Map.Entry<String, Pair<Set<Long>, Set<Long>>> entry : distMap.entrySet()) {
            // A key must split into exactly two parts, for example "1001_2002" gives org 1001 and
            // subtask 2002. Other shapes are skipped, and a non-numeric part makes Long.valueOf
            // throw.
            String[] keys = entry.getKey().split("_");
            if (keys.length != 2) {
                continue;
            }
            Long orgId = Long.valueOf(keys[0]);
            Long taskId = Long.valueOf(keys[1]);
            // A null executor set counts as empty, so every process of this assigner for the org
            // and subtask ends up in deletes.
            Set<Long> executors = entry.getValue().getKey() == null ? new HashSet<>(0) : entry.getValue().getKey();
            Set<Long> supervisors = entry.getValue().getValue() == null ? new HashSet<>(0) : entry.getValue().getValue();
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(new QFilter("task", "=", taskId));
            filters.add(new QFilter("org", "=", orgId));
            // Only processes whose assigner is userId are touched; other assigners' copies stay as
            // they are.
            filters.add(new QFilter("assigner", "=", userId));
            if (modelId != null) {
                filters.add(new QFilter("task.model", "=", modelId));
            }
            // Sorting by tempseq makes byTemplate follow the templates' order.
            DynamicObject[] processes = BusinessDataServiceHelper.load(TASK_PROCESS,
                    "id,task,org,template,templatetype,tempseq,executor,assigner,state,entryentity.supervisor",
                    filters.toArray(new QFilter[0]), "tempseq");
            // 每个模板：执行人 - 处理
            Map<Long, Map<Long, DynamicObject>> byTemplate = new LinkedHashMap<>(16);
            // When two processes share a template and an executor, the later one replaces the
            // earlier in the map, and only that one is updated or deleted.
            for (DynamicObject process : processes) {
                byTemplate.computeIfAbsent(process.getLong("template"), k -> new LinkedHashMap<>(4))
                        .put(process.getLong("executor"), process);
            }
            for (Map<Long, DynamicObject> byExecutor : byTemplate.values()) {
                // Copies are based on the assigner's own process for the template, or else the
                // first one loaded. byExecutor always has at least one value, because it is built
                // from loaded processes.
                DynamicObject base = byExecutor.containsKey(userId) ? byExecutor.get(userId) : byExecutor.values().iterator().next();
                for (Map.Entry<Long, DynamicObject> exist : byExecutor.entrySet()) {
                    // For a kept executor, the supervisors are replaced, not merged.
                    if (executors.contains(exist.getKey())) {
                        DynamicObject process = exist.getValue();
                        setSupervisors(process, supervisors);
                        process.set("modifier", userId);
                        process.set("modifydate", now);
                        saves.add(process);
                    } else {
                        // The assigner's own process is also deleted when userId is not among the
                        // executors.
                        deletes.add(exist.getValue().getPkValue());
                    }
                }
                for (Long executor : executors) {
                    // Null or zero ids are skipped, and so are executors that already hold a
                    // process for this template.
                    if (executor == null || executor == 0L || byExecutor.containsKey(executor)) {
                        continue;
                    }
                    DynamicObject process = BusinessDataServiceHelper.newDynamicObject(TASK_PROCESS);
                    process.set("id", DB.genGlobalLongId());
                    // The assigner is copied from base, which the filter above fixes to userId.
                    for (String field : new String[]{"task", "org", "template", "templatetype", "tempseq", "assigner"}) {
                        process.set(field, base.get(field));
                    }
                    process.set("executor", userRef(executor));
                    // A copy starts unstarted, whatever state base is in.
                    process.set("state", BgTaskStateEnum.UNSTARTED.getNumber());
                    process.set("creater", userId);
                    process.set("createdate", now);
                    process.set("modifier", userId);
                    process.set("modifydate", now);
                    setSupervisors(process, supervisors);
                    saves.add(process);
                }
            }
        }
        // Deletes run before saves, and each is one batch across all keys. For example, executors
        // {A, B} with existing processes for A and C: C is deleted, A is updated and B is copied.
        if (!deletes.isEmpty()) {
            DeleteServiceHelper.delete(TASK_PROCESS, new QFilter("id", "in", deletes).toArray());
        }
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 体系下满足条件的任务包，按编码排序。
     */
    public static DynamicObjectCollection queryByQfilters(Long modelId, List<QFilter> qFilters) {
        // The model filter always comes first; the result is sorted by number.
        List<QFilter> filters = new ArrayList<>(qFilters == null ? 1 : qFilters.size() + 1);
        filters.add(new QFilter("model", "=", modelId));
        if (qFilters != null) {
            filters.addAll(qFilters);
        }
        return QueryServiceHelper.query("eb_tasklist", "id,number,name,model,description",
                filters.toArray(new QFilter[0]), "number");
    }

    /**
     * 任务包选择树：根节点（id 为 0）下每个任务包一个节点。
     */
    public static TreeNode getSelTree(DynamicObjectCollection taskPacks) {
        // The root has id "0" and an empty parent id. Each child's id is the task pack id as a
        // string, and its long number is the pack's number.
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("全部任务包", "BgTaskPackServiceHelper_1", "epm-eb-common"));
        root.setIsOpened(true);
        if (taskPacks != null) {
            for (DynamicObject taskPack : taskPacks) {
                TreeNode node = new TreeNode(root.getId(), taskPack.getString("id"), taskPack.getString("name"));
                node.setLongNumber(taskPack.getString("number"));
                root.addChild(node);
            }
        }
        return root;
    }

    /** 子任务关联的模板：{模板id, 模板类型, 次序}，按次序。 */
    private static List<Object[]> getTaskTemplates(long taskId) {
        // Rows are returned in fseq order, and distributionTaskProcess stores the third element as
        // tempseq.
        return DB.query(BgBaseConstant.epm,
                "select ftemplateid, ftemplatetype, fseq from t_eb_taskreftemplate where fid = ? order by fseq",
                new Object[]{taskId}, rs -> {
                    List<Object[]> list = new ArrayList<>(8);
                    while (rs.next()) {
                        list.add(new Object[]{rs.getLong(1), rs.getString(2), rs.getInt(3)});
                    }
                    return list;
                });
    }

    /**
     * A HashSet merges duplicate supervisors and does not keep row order; zero ids are skipped.
     */
    private static Set<Long> supervisorsOf(DynamicObject taskOrg) {
        Set<Long> supervisors = new HashSet<>(4);
        DynamicObjectCollection rows = taskOrg.getDynamicObjectCollection("entryentity");
        if (rows != null) {
            for (DynamicObject row : rows) {
                long supervisor = row.getLong("supervisor");
                if (supervisor != 0L) {
                    supervisors.add(supervisor);
                }
            }
        }
        return supervisors;
    }

    /**
     * Existing rows are cleared first, so the given set replaces them; an empty set leaves the
     * process with no supervisor rows.
     */
    private static void setSupervisors(DynamicObject process, Set<Long> supervisors) {
        DynamicObjectCollection rows = process.getDynamicObjectCollection("entryentity");
        rows.clear();
        for (Long supervisor : supervisors) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("supervisor", userRef(supervisor));
            rows.add(row);
        }
    }

    /**
     * Gives the user reference when it can be loaded, otherwise the raw id.
     */
    private static Object userRef(Long userId) {
        DynamicObject user = ref("bos_user", userId);
        return user == null ? userId : user;
    }

    /** The stored record as a reference value, or null when the store has none. */
    private static DynamicObject ref(String entity, Object id) {
        // Only the id field is loaded.
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("id", "=", id)});
    }
}
