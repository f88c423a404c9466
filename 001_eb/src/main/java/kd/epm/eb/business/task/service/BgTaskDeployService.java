/*
 * Reads and checks the sub-tasks of a task package and the templates linked to them. Sub-task
 * queries share one field list and the package and model filter built by packFilters. Linked
 * templates come either from the link rows of saved sub-tasks or from a given list of template
 * ids. Both paths look the templates up in one batch, attach the text from getTemplateVariable and
 * build RelTemplateDto objects through toDto. The class holds no mutable state, so its single
 * shared instance can be called in any order.
 */
package kd.epm.eb.business.task.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.task.entity.RelTemplateDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 任务包编辑（任务包下的子任务 eb_task 及其关联模板 t_eb_taskreftemplate）用到的读取与校验。
 */
public class BgTaskDeployService {

    private static final BgTaskDeployService INSTANCE = new BgTaskDeployService();

    private static final String TASK = "eb_task";

    /**
     * Field list shared by both getSubTaskData overloads, so a single sub-task and a package's
     * sub-tasks carry the same properties.
     */
    private static final String TASK_FIELDS = "id,number,name,tasklist,model,org,begintime,time,deadline,approvaltype,"
            + "isclosed,relytasks,tasktemplate,description,taskseq,creater,createdate,modifier,modifydate";

    public static BgTaskDeployService getInstance() {
        return INSTANCE;
    }

    public boolean existCurSubTask(Long subTaskId) {
        return subTaskId != null && QueryServiceHelper.exists(TASK, new QFilter("id", "=", subTaskId).toArray());
    }

    /** 任务包下子任务最大的次序，没有子任务时为 0。 */
    public Integer getSubMaxSeq(Long modelId, Long taskPackageId) {
        // Sorting by taskseq descending and loading one row gives the maximum; for sequences 1, 3
        // and 2 the first row holds 3.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(TASK, "taskseq", packFilters(modelId, taskPackageId), "taskseq desc", 1);
        return tasks.length == 0 ? 0 : tasks[0].getInt("taskseq");
    }

    /** 任务包下的子任务，按次序。 */
    public DynamicObject[] getSubTaskData(Long modelId, Long taskPackageId) {
        return BusinessDataServiceHelper.load(TASK, TASK_FIELDS, packFilters(modelId, taskPackageId), "taskseq");
    }

    /** 一个子任务；不存在时为 null。 */
    public DynamicObject getSubTaskData(Long subTaskId) {
        return BusinessDataServiceHelper.loadSingle(TASK, TASK_FIELDS, new QFilter("id", "=", subTaskId).toArray());
    }

    /** 子任务id - 子任务。 */
    public Map<Object, DynamicObject> getSubTaskDataMap(Long modelId, Long taskPackageId) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>(16);
        for (DynamicObject task : getSubTaskData(modelId, taskPackageId)) {
            // Keys are Long ids, and insertion order keeps the taskseq order returned by
            // getSubTaskData.
            map.put(task.getLong("id"), task);
        }
        return map;
    }

    /** 同一任务包下是否已有同名的其它子任务。 */
    public boolean existSameSubTaskName(Long modelId, Long taskPackageId, String name, Long subTaskId) {
        // A blank name cannot clash, so no query runs; otherwise the name is trimmed before it is
        // compared.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("tasklist", "=", taskPackageId);
        filter.and(new QFilter("name", "=", name.trim()));
        // Excludes the sub-task being edited, so keeping a task's own name is not a clash.
        filter.and(new QFilter("id", "!=", subTaskId));
        if (modelId != null) {
            filter.and(new QFilter("model", "=", modelId));
        }
        return QueryServiceHelper.exists(TASK, filter.toArray());
    }

    /** 已保存的开始日期。 */
    public Date getOldBeginTime(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(TASK, "begintime", new QFilter("id", "=", taskId).toArray());
        // Null both when the task does not exist and when its begin time is empty.
        return task == null ? null : task.getDate("begintime");
    }

    /**
     * 从当前任务的前置任务出发沿依赖走下去，能回到当前任务即为循环依赖。
     *
     * @param relMap 任务id - 它依赖的任务id
     * @param relys  当前任务的前置任务
     */
    public boolean checkCircle(long curTaskId, Map<Object, Set<Object>> relMap, Set<Object> relys) {
        if (relys == null || relys.isEmpty()) {
            return false;
        }
        // Breadth-first walk; the visited set stops a task reached twice from being expanded
        // again, so a cycle that does not pass through the current task cannot loop forever.
        Set<Object> visited = new HashSet<>(16);
        LinkedList<Object> queue = new LinkedList<>(relys);
        while (!queue.isEmpty()) {
            Object id = queue.poll();
            // The target test runs before the visited check, and only Number ids can match.
            // Example: current task 1, relys {2}, relMap 2->{3} and 3->{1}: the queue yields 2,
            // then 3, then 1, which returns true.
            if (id instanceof Number && ((Number) id).longValue() == curTaskId) {
                return true;
            }
            if (!visited.add(id)) {
                continue;
            }
            Set<Object> next = relMap.get(id);
            if (next != null) {
                queue.addAll(next);
            }
        }
        return false;
    }

    /**
     * 各子任务关联的模板（按次序）：子任务id - 模板id - 模板。
     */
    public Map<Long, Map<Long, RelTemplateDto>> getSubTaskRelTemplates(List<Long> subTaskIds, Long modelId) {
        Map<Long, Map<Long, RelTemplateDto>> result = new LinkedHashMap<>(16);
        // Null or empty input returns an empty map without any query.
        if (subTaskIds == null || subTaskIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, ftemplateid, ftemplatetype from t_eb_taskreftemplate where ");
        sql.appendIn("fid", subTaskIds);
        // Ordering by fid and then fseq keeps each sub-task's templates in their saved sequence in
        // the inner LinkedHashMap.
        sql.append(" order by fid, fseq");
        List<Object[]> rows = DB.query(BgBaseConstant.epm, sql, rs -> {
            List<Object[]> list = new ArrayList<>(16);
            while (rs.next()) {
                list.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getString(3)});
            }
            return list;
        });
        Set<Long> templateIds = new HashSet<>(16);
        rows.forEach(r -> templateIds.add((Long) r[1]));
        Map<Long, DynamicObject> templates = queryTemplates(templateIds);
        // Without a model id there is no cache, and getTemplateVariable then shows dimension keys
        // instead of dimension names.
        IModelCacheHelper modelCache = modelId == null ? null : kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
        Map<Long, Map<String, List<String>>> varInfo = TemplateVarCommonUtil.getTemplateVarInfo(templateIds);
        for (Long subTaskId : subTaskIds) {
            // Every requested sub-task gets an entry, which stays empty when it has no links; the
            // fid values come from the same id list, so the later get finds an entry.
            result.put(subTaskId, new LinkedHashMap<>(8));
        }
        for (Object[] row : rows) {
            Long templateId = (Long) row[1];
            DynamicObject template = templates.get(templateId);
            // Links to templates that are no longer found in eb_templateentity are dropped.
            if (template == null) {
                continue;
            }
            RelTemplateDto dto = toDto(template, (Long) row[0], getTemplateVariable(modelCache, varInfo.get(templateId)));
            // The link row's type overrides the template's own type only when it is set.
            if (row[2] != null) {
                dto.setType((String) row[2]);
            }
            result.get((Long) row[0]).put(templateId, dto);
        }
        return result;
    }

    /**
     * 给定模板（如任务模板带出的）作为子任务的关联模板，按给定的次序；不存在的模板略去。
     */
    public Map<Long, RelTemplateDto> getSubTaskRelTemplates(IModelCacheHelper modelCache, Long modelId, List<Long> tempIds, Long subTaskId) {
        Map<Long, RelTemplateDto> result = new LinkedHashMap<>(16);
        if (tempIds == null || tempIds.isEmpty()) {
            return result;
        }
        // One batched lookup. Duplicate ids in tempIds keep their first position, because putting
        // a key again into a LinkedHashMap does not move it.
        Map<Long, DynamicObject> templates = queryTemplates(tempIds);
        Map<Long, Map<String, List<String>>> varInfo = TemplateVarCommonUtil.getTemplateVarInfo(tempIds);
        for (Long templateId : tempIds) {
            DynamicObject template = templates.get(templateId);
            // A template is kept when no model is given, when its model is 0, or when its model
            // equals modelId; templates that are not found are skipped.
            if (template != null && (modelId == null || template.getLong("model") == 0L || template.getLong("model") == modelId)) {
                result.put(templateId, toDto(template, subTaskId, getTemplateVariable(modelCache, varInfo.get(templateId))));
            }
        }
        return result;
    }

    /**
     * 模板用到的变量，显示为“维度名称：变量1,变量2”，多个维度以“；”隔开；没有变量时为空串。
     */
    public String getTemplateVariable(IModelCacheHelper modelCache, Map<String, List<String>> varInfo) {
        if (varInfo == null || varInfo.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : varInfo.entrySet()) {
            // Falls back to the raw dimension key when there is no cache or the dimension is
            // unknown.
            Dimension dimension = modelCache == null ? null : modelCache.getDimension(entry.getKey());
            if (text.length() > 0) {
                text.append("；");
            }
            // Example: {K1: [a, b], K2: [c]} with dimension names N1 and N2 gives "N1：a,b；N2：c";
            // the order follows the map's iteration order.
            text.append(dimension == null ? entry.getKey() : dimension.getName()).append("：")
                    .append(String.join(",", entry.getValue()));
        }
        return text.toString();
    }

    /** 已生成任务处理的模板。 */
    public Set<Long> getTaskProcessTemplateIds(Long taskId) {
        Set<Long> templateIds = new HashSet<>(16);
        for (DynamicObject process : QueryServiceHelper.query("eb_taskprocess", "template",
                new QFilter("task", "=", taskId).toArray())) {
            // A set, so processes that share a template yield that template once.
            templateIds.add(process.getLong("template"));
        }
        return templateIds;
    }

    private QFilter[] packFilters(Long modelId, Long taskPackageId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("tasklist", "=", taskPackageId));
        // Without a model id, sub-tasks are matched by package alone.
        if (modelId != null) {
            filters.add(new QFilter("model", "=", modelId));
        }
        return filters.toArray(new QFilter[0]);
    }

    private Map<Long, DynamicObject> queryTemplates(Collection<Long> templateIds) {
        Map<Long, DynamicObject> templates = new HashMap<>(16);
        // An empty id set returns at once instead of querying with an empty in-list.
        if (templateIds.isEmpty()) {
            return templates;
        }
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,number,name,templatetype,model",
                new QFilter("id", "in", new ArrayList<>(templateIds)).toArray())) {
            templates.put(template.getLong("id"), template);
        }
        return templates;
    }

    private RelTemplateDto toDto(DynamicObject template, Long subTaskId, String templateVar) {
        RelTemplateDto dto = new RelTemplateDto();
        dto.setId(template.getLong("id"));
        dto.setNumber(template.getString("number"));
        dto.setName(template.getString("name"));
        // The type comes from the template here; the saved-link path may overwrite it afterwards.
        dto.setType(template.getString("templatetype"));
        dto.setTaskId(subTaskId);
        dto.setTemplateVar(templateVar);
        return dto;
    }
}
