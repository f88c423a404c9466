/*
 * Builds, for each template record, a map from dimension number to the member numbers the template
 * covers. When asked, it also adds one entry for each task list that uses the template.
 * getTemplateOrTaskScope calls getTemplateScope once per template. getTemplateScope parses the
 * template's stored JSON, finds the model id and expands each quoted member through the model
 * cache by its range. If one template fails, the error is logged and that template gets an empty
 * scope. Task entries come from one eb_task query over the collected template ids and pass on the
 * template's own scope map rather than a copy.
 */
package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 模板（及引用模板的任务清单）的维度成员范围。
 */
public class TemplateTaskService {

    private static final Log log = LogFactory.getLog(TemplateTaskService.class);

    /**
     * No instance fields, so one shared instance serves every caller.
     */
    private static final TemplateTaskService INSTANCE = new TemplateTaskService();

    public static TemplateTaskService getInstance() {
        return INSTANCE;
    }

    /**
     * 每个模板一项：维度编码 -> 模板所取的成员编码（按取数范围展开，只含业务模型下的维度）；
     * withTask 为真时，引用该模板的每个任务清单再各得一项（带任务清单ID，范围同模板）。
     */
    public List<TemplateTaskDto> getTemplateOrTaskScope(Collection<DynamicObject> templates, Long bizModelId, boolean withTask) {
        // Null or empty input returns an empty list without touching the model cache or running
        // the task query.
        List<TemplateTaskDto> result = new ArrayList<>();
        if (templates == null || templates.isEmpty()) {
            return result;
        }
        // Keyed by template id. With duplicate ids in the input, both dtos stay in the result, but
        // the later one wins here and is the one task entries copy.
        Map<Long, TemplateTaskDto> templateDtos = new LinkedHashMap<>();
        for (DynamicObject template : templates) {
            if (template == null) {
                continue;
            }
            Long templateId = template.getLong("id");
            // Starts empty so a template whose scope throws still gets a dto with an empty map
            // instead of null.
            Map<String, Set<String>> scope = new LinkedHashMap<>();
            try {
                scope = getTemplateScope(template, bizModelId);
            } catch (Exception e) {
                log.warn("getTemplateScope-error: template " + templateId, e);
            }
            TemplateTaskDto dto = new TemplateTaskDto(templateId, template.getString("name"), scope);
            templateDtos.put(templateId, dto);
            result.add(dto);
        }
        if (withTask) {
            // Holds "tasklistId|templateId" keys so each pair is added once. Rows (7,100),
            // (7,100), (7,200) give two task entries: 7|100 and 7|200.
            Set<String> added = new HashSet<>();
            // One row comes back per task entry row whose template id is among the templates
            // collected above.
            for (DynamicObject task : QueryServiceHelper.query("eb_task", "tasklist.id, entryentity.templateid",
                    new QFilter("entryentity.templateid", "in", templateDtos.keySet()).toArray())) {
                Long tasklistId = task.getLong("tasklist.id");
                TemplateTaskDto templateDto = templateDtos.get(task.getLong("entryentity.templateid"));
                // Skips rows whose template is not in the map, rows without a task list id, and
                // pairs already added.
                if (templateDto == null || IDUtils.isNull(tasklistId) || !added.add(tasklistId + "|" + templateDto.getTemplateId())) {
                    continue;
                }
                // Passes the template dto's scope map object, so a change made through one dto's
                // getDimScope shows in every entry built from the same template. Rule ids stay
                // separate per dto.
                TemplateTaskDto dto = new TemplateTaskDto(templateDto.getTemplateId(), templateDto.getTemplateName(), templateDto.getDimScope());
                dto.setTasklistId(tasklistId);
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Returns an empty map when the template has no data or no model id can be found. It may throw
     * if the JSON cannot be parsed; the caller catches and logs that.
     */
    private Map<String, Set<String>> getTemplateScope(DynamicObject template, Long bizModelId) {
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        String data = template.getString("data");
        if (StringUtils.isEmpty(data)) {
            return scope;
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        Long modelId = templateModel.getModelId();
        // The model stored in the template JSON comes first; the template record's model field is
        // only the fallback.
        if (IDUtils.isNull(modelId) && template.getDynamicObject("model") != null) {
            modelId = template.getDynamicObject("model").getLong("id");
        }
        if (IDUtils.isNull(modelId)) {
            return scope;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Stays null when no business model is given, which turns off dimension filtering below.
        Set<String> bizModelDims = null;
        if (IDUtils.isNotNull(bizModelId)) {
            bizModelDims = new HashSet<>();
            for (Dimension dimension : modelCache.getDimensionListByBusModel(bizModelId)) {
                bizModelDims.add(dimension.getNumber());
            }
        }
        for (Map.Entry<String, Collection<Member>> entry : templateModel.retrieveQuoteMembersWithScope().entrySet()) {
            String dimNumber = entry.getKey();
            if (bizModelDims != null && !bizModelDims.contains(dimNumber)) {
                continue;
            }
            // The dimension is added before its members are checked, so a dimension whose members
            // all lack a number maps to an empty set.
            Set<String> numbers = scope.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>());
            for (Member member : entry.getValue()) {
                if (StringUtils.isEmpty(member.getNumber())) {
                    continue;
                }
                // The member's own view wins; otherwise the template's view for that dimension is
                // used, which may be null.
                Long viewId = member.getViewId() != null ? member.getViewId() : templateModel.getDimemsionViews().get(dimNumber);
                List<kd.epm.eb.common.cache.impl.Member> members = modelCache.getMember(dimNumber, viewId, member.getNumber(), member.getRange());
                // When the cache expands nothing, the quoted number itself is kept. Member A whose
                // range yields A1 and A2 adds those two; if it yields nothing, "A" is added.
                if (members == null || members.isEmpty()) {
                    numbers.add(member.getNumber());
                } else {
                    members.forEach(m -> numbers.add(m.getNumber()));
                }
            }
        }
        return scope;
    }
}
