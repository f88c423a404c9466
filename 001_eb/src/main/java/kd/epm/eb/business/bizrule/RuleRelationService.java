/*
 * Links business rules to report templates by dimension scope, keeps that link in
 * t_eb_leafbizruletempdis, and upgrades stored rule data. Templates are gathered by business
 * model, task list or id and turned into TemplateTaskDto scopes by TemplateTaskService. Those
 * scopes are compared with each cached rule's left members through checkRelate, and the matches
 * overwrite the template's relation rows. listRuleByTemplateId and listRuleChainByTemplate read
 * those rows back to build a layered order from RuleGraphService. isRuleSuccessor and
 * rebuildRightMember compare one rule's right-side references with another rule's left side,
 * optionally shifting budget periods. updateOldData runs three table upgrades in one transaction,
 * and the singleton keeps accGroupMap and indexMap between calls.
 */
package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.template.TemplateTaskService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 装配规则和模板的关系
 */
public class RuleRelationService {
    private static final Log log = LogFactory.getLog(RuleRelationService.class);

    /**
     * Holder-class idiom: the JVM creates the instance when getInstance first touches InnerClass,
     * and class initialisation makes that creation thread-safe without locking.
     */
    private static class InnerClass {
        private static RuleRelationService instance = new RuleRelationService();
    }

    public static RuleRelationService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to reach the shared instance and its two maps.
     */
    private RuleRelationService() {
    }

    /**
     * 根据规则分组所在的业务模型，把规则重新分配到模板；出错时发送通知
     */
    public void reassignRuleToTemplate(long modelId, long groupId) {
        // The whole body is guarded so that any failure is logged and sent to users as a message
        // instead of reaching the caller.
        try {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("groupid","=",groupId);
            qfBuilder.add("model","=",modelId);
            // Only the business model of the first matching non-type-1 rule is needed; the group
            // itself is not used after this query.
            qfBuilder.add("ruletype","!=","1");
            DynamicObject ruleOne = QueryServiceHelper.queryOne("eb_bizruleset", "bizctrlrange.id", qfBuilder.toArrays());
            // A group with no qualifying rule gives no business model, so nothing is reassigned
            // and no message is sent.
            if (null == ruleOne){
                log.info("查询不到启用中的业务规则");
                return;
            }
            long bizctrlrangeid = ruleOne.getLong("bizctrlrange.id");
            // Relinks every template of the whole business model, not only the templates touched
            // by this group.
            reassignRuleToTemplateByBizctrlrange(bizctrlrangeid);
        } catch (Exception e) {
            log.error("规则重新分配到模板出错", e);
            // The error message names the model by shownumber; if the model row cannot be found,
            // an empty string is put into the %1 slot.
            String title = ResManager.loadKDString("规则重新分配到模板出错通知", "RuleExecutionService_4", "epm-eb-business", new Object[0]);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber", new QFilter("id", "=", modelId).toArray());
            String shownumber = "";
            if (null != dynamicObject){
                shownumber = dynamicObject.getString("shownumber");
            }
            String messageDate = ResManager.loadResFormat("体系：%1,规则重新分配到模板出错,请重新保存规则或升级规则依赖", "RuleExecutionService_5", "epm-eb-business", new Object[]{shownumber});
            RuleExecutionService.getInstance().sendMessage(modelId,e,title,messageDate);
        }

    }

    public void reassignRuleToTemplateByBizctrlrange(long bizctrlrangeid) {
        log.info("规则重新分配到模板start:" + bizctrlrangeid);
        // Business model leads to its datasets, and the datasets lead to their templates; the same
        // chain is used by getRuleMatchedTemplateTaskDtoList.
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizctrlrangeid);
        List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);
        // Returning here, before bindRuleToTemplate, leaves the existing relation rows of this
        // model untouched.
        if (templateList.isEmpty()) { //没有模板时无需分配
            return;
        }
        bindRuleToTemplate(templateList, bizctrlrangeid);
        log.info("规则重新分配到模板end:" + bizctrlrangeid);
    }

    /**
     * 任务表下达，根据任务关联的模板重新分配规则
     */
    public void reassignRuleToTemplateByTasklist(long modelId, long tasklistId, long bizmodelId) {
        // Finds the tasks of the task list first; with no task the method returns before building
        // an empty IN list.
        QFilter qf = new QFilter("tasklist.id", "=", tasklistId);
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", "id", new QFilter[]{qf});
        if (tasks.isEmpty()) {
            return;
        }
        Set<Long> taskIds = tasks.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Task ids are Longs, so the IN list holds only digits and commas; tasks 11 and 12 give
        // "fid in (11,12)". fid here is the task id, and ftemplateid is the template that task
        // refers to.
        String sql = "select ftemplateid  from t_eb_taskreftemplate where fid in (" + taskIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        Set<Long> templateIds = new HashSet<>(16);
        // try-with-resources closes the DataSet even if reading fails; the set removes templates
        // shared by several tasks.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                templateIds.add(r.getLong("ftemplateid"));
            }
        }
        reassignRuleToTemplateIds(modelId, templateIds, bizmodelId);
    }

    /**
     * bizmodelId is taken as given rather than read from the templates, and failures are reported
     * the same way as in reassignRuleToTemplate.
     */
    public void reassignRuleToTemplateIds(Long modelId, Set<Long> templateIds, long bizmodelId) {
        try {
            List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplateByIds(templateIds);
            bindRuleToTemplate(templateList, bizmodelId);
        } catch (Exception e) {
            log.error("任务下达及编制方案规则重新分配到模板出错", e);
            String title = ResManager.loadKDString("规则重新分配到模板出错通知", "RuleExecutionService_4", "epm-eb-business", new Object[0]);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber", new QFilter("id", "=", modelId).toArray());
            String shownumber = "";
            if (null != dynamicObject){
                shownumber = dynamicObject.getString("shownumber");
            }
            String messageDate = ResManager.loadResFormat("体系：%1,规则重新分配到模板出错,请重新保存规则或升级规则依赖", "RuleExecutionService_5", "epm-eb-business", new Object[]{shownumber});
            RuleExecutionService.getInstance().sendMessage(modelId,e,title,messageDate);
        }
    }

    public void bindRuleToTemplate (long templateId) {
        // Loads the full template so that bindRuleToTemplateObject can reach its dataset and
        // business model.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        bindRuleToTemplateObject(template);
    }

    /**
     * 获取模板对应的所有无变量规则键
     * @param templateId 模板id
     * @return 规则id列表
     */
    public List<Long> getTemplateRelationRuleWithNoVar(long templateId) {
        // The template must exist and have a dataset; the business model of that dataset decides
        // which cached rules are checked.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        DynamicObject dataset = template.getDynamicObject("dataset");
        long bizmodelId = dataset.getLong("businessmodel.id");
        // Passes false as the third argument, while the binding paths pass true; the scopes built
        // here may therefore differ from the ones written to the relation table.
        List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template), bizmodelId, false);
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRuleFromCache2(bizmodelId);
        // Scopes with an empty dimension map are skipped. A rule that relates to several scopes is
        // added once per scope, so the list can hold duplicates. Nothing is written to the
        // database.
        List<TemplateTaskDto> notEmpList = templateTaskDtos.stream().filter(e -> MapUtils.isNotEmpty(e.getDimScope())).collect(Collectors.toList());
        List<Long> relationRuleId = Lists.newLinkedList();
        for (TemplateTaskDto dto : notEmpList) {
            for (RuleDto ruleDto : ruleDtoList) {
                boolean relate = checkRelate(dto.getDimScope(), ruleDto.getLeftMembers());
                if (relate) {
                    relationRuleId.add(ruleDto.getId());
                }
            }
        }
        return relationRuleId;
    }
    /**
     * 为单个模板重新绑定规则
     *
     * @param template 模板
     */
    private void bindRuleToTemplateObject(@NotNull DynamicObject template) {
        // Single-template form of bindRuleToTemplate(List, long); the business model comes from
        // the template's own dataset.
        DynamicObject dataset = template.getDynamicObject("dataset");
        long bizmodelId = dataset.getLong("businessmodel.id");
        List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template), bizmodelId, true);
        List<RuleDto> ruleDtos = RuleService.getInstance().listRuleFromCache2(bizmodelId);
        updateRuleTemplateRelation(templateTaskDtos, ruleDtos);
    }

    /**
     * Entry point for bulk rebinding; a null or empty list returns before any query, so existing
     * relation rows stay as they are.
     */
    public void bindRuleToTemplate(List<DynamicObject> templateList, long bizmodelId) {
        if (CollectionUtils.isEmpty(templateList)) {
            return;
        }
        List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(templateList, bizmodelId, true);
        List<RuleDto> ruleDtos = RuleService.getInstance().listRuleFromCache2(bizmodelId);
        updateRuleTemplateRelation(templateTaskDtos, ruleDtos);
    }

    /**
     * 计算单个模板关联的规则，并设置到入参对象中
     * @param templateTaskDto 模板任务关系
     * @param datasetId 数据集
     * @param containsLeaf 是否包含叶子规则
     */
    public void bindRuleToOneTemplate (TemplateTaskDto templateTaskDto,long datasetId,boolean containsLeaf) {
        // Only fills templateTaskDto.getRuleIds() in memory; unlike updateRuleTemplateRelation it
        // writes nothing to the relation table.
        Long bizModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRuleFromCache2(bizModelId);
        for (RuleDto ruleDto:ruleDtoList) {

            // 注意：containsLeaf为false时，不需要执行叶子规则
            if (!containsLeaf && ruleDto.getNewLeafFeature() == LeafFeature.LEAF ) continue;

            // Empty dimension scopes are not filtered out here. With an empty scope, checkRelate
            // treats every rule dimension as open on the template side, so any rule whose member
            // sets are all non-empty is added.
            boolean relate = checkRelate(templateTaskDto.getDimScope(),ruleDto.getLeftMembers());
            if (relate) {
                templateTaskDto.getRuleIds().add(ruleDto.getId());
            }
        }
    }

    /**
     * 重新计算模板与规则的关系，并覆盖写入关系表
     */
    private void updateRuleTemplateRelation(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList) {
        // Null or empty input returns before the delete, so no template loses its rows.
        if (CollectionUtils.isEmpty(templateTaskDtos)) {
            return;
        }
        // Scopes with no dimensions take no part in matching, but their template ids are still in
        // the delete below, so such templates end up with no relation rows.
        List<TemplateTaskDto> notEmpList = templateTaskDtos.stream().filter(e -> MapUtils.isNotEmpty(e.getDimScope())).collect(Collectors.toList());
        for (TemplateTaskDto dto : notEmpList) {
            // Each scope is guarded on its own: an error while matching one template is logged
            // with the scope as JSON and the loop moves on. Rule ids added to that scope before
            // the error are still written.
            try {
                for (RuleDto ruleDto : ruleDtoList) {
                    boolean relate = checkRelate(dto.getDimScope(), ruleDto.getLeftMembers());
                    if (relate) {
                        dto.getRuleIds().add(ruleDto.getId());
                    }
                }
            } catch (Exception igr) {
                log.warn("模板绑定规则报错：" + JSON.toJSONString(dto), igr);
            }
        }
        // Every row of these templates is deleted, including task-list rows, before the new rows
        // are inserted. The table is therefore replaced per template, not merged.
        Set<Long> templateIds = templateTaskDtos.stream().map(TemplateTaskDto::getTemplateId).collect(Collectors.toSet());
        String inSql = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        String delSql = "delete from t_eb_leafbizruletempdis where ftemplate in " + inSql;
        DB.execute(BgBaseConstant.epm, delSql);
        // Scopes that matched no rule add no rows; their templates are left with no relations
        // after the delete.
        List<TemplateTaskDto> ruleDtos = notEmpList.stream().filter(e -> !e.getRuleIds().isEmpty()).collect(Collectors.toList());
        String templateSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule) values(?,?,?)";
        String tasklistSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule,ftasklist) values(?,?,?,?)";
        List<Object[]> templateParams = new ArrayList<>(10);
        List<Object[]> taskParams = new ArrayList<>(10);
        // One row is written per (scope, rule). For example, template 100 with task list 7 and
        // rules {1,2} gives (id,100,1,7) and (id,100,2,7), each with a new global id. Scopes
        // without a task list use the three-column insert instead.
        for (TemplateTaskDto dto : ruleDtos) {
            for (Long ruleId : dto.getRuleIds()) {
                Long tasklistId = dto.getTasklistId();
                if (tasklistId == null) {
                    templateParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId});
                    continue;
                }
                taskParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId, tasklistId});
            }
        }
        // Each batch runs only when it has rows, so a batch is never sent with an empty parameter
        // list.
        if (!templateParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);
        }
        if (!taskParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, tasklistSql, taskParams);
        }
    }

    /**
     * 查出模板上下游规则, 通过模板查出规则后返回规则的拓扑排序
     *
     * @param templateIdLong 模板
     * @return 拓扑排序
     */
    public List<GraphNode> listRuleChainByTemplate(Long templateIdLong) {
        // Only enabled rules linked to the template come back; with none, an empty list is
        // returned before any graph work.
        List<Long> ruleIdLongList = listRuleByTemplateId(templateIdLong);
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return Collections.emptyList();
        }
        // The business model is read from the first rule only, and that model's graph is used for
        // every rule id in the list.
        long bizmodelIdLong = getBusinessmodelId(ruleIdLongList.get(0));
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(bizmodelIdLong);
        MutableGraph<GraphNode> subGraph = RuleGraphService.getInstance().getSubExecutionGraph(ruleIdLongList, graph);
        // Layered ordering: all nodes returned by getZeroNodes in one round get the same sequence
        // number and are removed before the next round. If round 1 gives {A} and round 2 gives
        // {B,C}, the result is A:1, B:2, C:2. The loop ends only when the sub-graph is empty, so
        // every round must return at least one node.
        List<GraphNode> list = new ArrayList<>(subGraph.nodes().size());
        int currSeq = 1;
        while (!subGraph.nodes().isEmpty()) {
            Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(subGraph);
            for (GraphNode zNode : zeroNodes) {
                list.add(new GraphNode(zNode.getNodeId(), currSeq));
                subGraph.removeNode(zNode);
            }
            currSeq++;
        }
        return list;
    }

    /**
     * 根据规则获取业务模型id
     *
     * @param ruleId 规则
     * @return 业务模型id
     */
    public long getBusinessmodelId(long ruleId) {
        // fbizctrlrangeid is the rule's business model id; when the rule id has no row, a
        // KDBizException is thrown instead of returning a default.
        final String sql = "SELECT fbizctrlrangeid FROM T_EB_BIZRULESET  WHERE fid = ?";
        DBRoute epm = DBRoute.of("epm");
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), epm, sql, new Object[]{ruleId})) {
            if (null != ds && ds.hasNext()) {
                return ds.next().getLong("fbizctrlrangeid");
            }
        }
        throw new KDBizException(ResManager.loadKDString("取不到规则对应的数据集ID", "BizruleServiceImpl_0", "epm-eb-olap", new Object[0]));
    }

    /**
     * 查询模板相关的规则
     *
     * @param templateId 模板ID
     * @return 规则ID列表(有效的)
     */
    public List<Long> listRuleByTemplateId(Long templateId) {
        // The callback fills the outer list, and that same list is returned; the callback's own
        // return value is ignored. Only rules with fstatus '1' that appear in the relation table
        // for this template are listed.
        List<Long> ruleIds = new ArrayList<>(10);
        final String sql = "select fid from t_eb_bizruleset where fstatus = '1' and fid in (select fbizrule from t_eb_leafbizruletempdis where ftemplate = ?)";
        DB.query(BgBaseConstant.epm, sql, new Object[]{templateId}, rs -> {
            while (rs.next()) {
                Long ruleId = rs.getLong("fid");
                ruleIds.add(ruleId);
            }
            return ruleIds;
        });
        return ruleIds;
    }

    /**
     * 查询存在关联规则的模板
     *
     * @param templateIds 模板ID
     * @return 模板ID列表
     */
    public Set<Long> listTemplateByTemplateId(Collection<Long> templateIds) {
        // Empty input returns an immutable empty set before the SQL is built, so "in ()" is never
        // produced.
        if (CollectionUtils.isEmpty(templateIds)) {
            return Collections.emptySet();
        }
        Set<Long> templateIdList = new HashSet<>(10);
        // Ids [5,9] give "(5,9)"; a template linked to several rules has several rows, and the set
        // keeps it once.
        String inSql = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        final String sql = "select ftemplate from t_eb_leafbizruletempdis where ftemplate in " + inSql;
        DB.query(BgBaseConstant.epm, sql, rs -> {
            while (rs.next()) {
                Long templateId = rs.getLong("ftemplate");
                templateIdList.add(templateId);
            }
            return templateIdList;
        });
        return templateIdList;
    }


    /**
     * 判断nextNode是否是preNode的后续节点，如果是的话，需要考虑是否有偏移计算
     *
     * @param preNode
     * @param nextNode
     * @return 如果是后续关系，返回偏移量（无偏移时为0）；
     * 如果不是后续关系, 返回 Integer.MAX_VALUE
     */
    public int isRuleSuccessor(RuleDto preNode, RuleDto nextNode, IModelCacheHelper modelCache) {

        // step1: 根据特征值，快速计算掉一些必不可能成立的关系
        if (!leftFeatureContains(preNode.getLeafFeature(), nextNode.getLeafFeature())) {
            return Integer.MAX_VALUE;
        }

        // step2: 遍历右边的所有取值，有关系且无偏移时直接返回0，否则返回最后一个有关系的偏移值
        Map<String, Integer> nextOffSetMap = nextNode.getOffsetMap();
        Map<String, Map<String, Set<String>>> nextRightMembers = nextNode.getRightMembers();
        Map<String, Set<String>> nextLeftMembers = nextNode.getLeftMembers();
        Map<String, Set<String>> preLeftMembers = preNode.getLeftMembers();
        // Zero doubles as "nothing found yet": a related reference with offset 0 returns at once,
        // so markOffset is 0 after the loop only when no reference related.
        int markOffset = 0;
        for (Map.Entry<String, Map<String, Set<String>>> entry : nextRightMembers.entrySet()) {
            String memberKey = entry.getKey();
            Integer nextOffset = 0;
            if (nextOffSetMap != null && nextOffSetMap.containsKey(memberKey)) {
                nextOffset = nextOffSetMap.get(memberKey);
            }
            Map<String, Set<String>> nextRightMember = entry.getValue();
            // The reference's scope is compared with preNode's left members: nextNode reads what
            // preNode writes.
            boolean relate = checkRelate(preLeftMembers, nextRightMember);
            if (relate) {
                if (nextOffset == 0) {
                    return nextOffset;
                } else {
                    markOffset = nextOffset;
                }
            }
        }
        if (markOffset != 0) {
            return markOffset;
        }
        // Integer.MAX_VALUE is the "not a successor" sentinel, so callers must check for it before
        // using the result as an offset.
        return Integer.MAX_VALUE;
    }

    /**
     * 将右侧维度的默认取值，补充上左侧维度的维度成员
     *
     * @param rules
     * @param modelCache
     * @return 补充后的规则副本
     */
    public List<RuleDto> rebuildRightMember(List<RuleDto> rules, IModelCacheHelper modelCache) {
        // Works on copies, so the rules passed in keep their original right members.
        List<RuleDto> newRules = new ArrayList<>(rules.size());
        for (RuleDto rule : rules) {
            RuleDto newRule = new RuleDto();
            try {
                // BeanUtils.copyProperties copies property references, not deep contents, so the
                // right-member maps are rebuilt below before they are changed. Left members and
                // the offset map are shared with the source but only read here.
                BeanUtils.copyProperties(newRule, rule);
                newRules.add(newRule);
            } catch (Exception e) {
                log.error(e);
                throw new IllegalArgumentException(e);
            }
            Map<String, Integer> offsetMap = newRule.getOffsetMap();
            Map<String, Map<String, Set<String>>> rightMembers = newRule.getRightMembers();
            Map<String, Map<String, Set<String>>> newRightMembers = new HashMap<>(rightMembers.size());
            rightMembers.forEach((k, v) -> {
                Map<String, Set<String>> map = new HashMap<>(16);
                v.forEach((dim, memberSet) -> map.put(dim, new HashSet<>(memberSet)));
                newRightMembers.put(k, map);
            });
            newRule.setRightMembers(newRightMembers);
            for (Map.Entry<String, Map<String, Set<String>>> rightItem : newRightMembers.entrySet()) {
                String memberKey = rightItem.getKey();
                Map<String, Set<String>> rightMemberScope = rightItem.getValue();
                Integer offset = 0;
                if (offsetMap != null && offsetMap.containsKey(memberKey)) {
                    offset = offsetMap.get(memberKey);
                }
                Integer finalOffset = offset;
                // Each left dimension missing from this right reference is filled in. Example:
                // left {Account:{A1}, BudgetPeriod:{P}} with right {Account:{A2}} and offset -1
                // gives BudgetPeriod the member that getMemberOffset returns for P and -1. Periods
                // without an offset member are dropped, and an empty set never intersects in
                // checkRelate.
                newRule.getLeftMembers().forEach((k, v) -> {
                    if (!rightMemberScope.containsKey(k)) {
                        if (finalOffset != 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(k)) {
                            Set<String> bgMembers = new HashSet<>(16);
                            for (String memberNumber : v) {
                                Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, finalOffset);
                                if (memberOffset != null) {
                                    bgMembers.add(memberOffset.getNumber());
                                }
                            }
                            rightMemberScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), bgMembers);
                        } else {
                            // Dimensions other than a shifted BudgetPeriod take the left member
                            // set itself, not a copy.
                            rightMemberScope.put(k, v);
                        }
                    }
                });
            }
        }
        return newRules;
    }

    /**
     * 前序为非叶子、后续为叶子时不可能有关系，其余情况返回true
     *
     * @param pre
     * @param next
     */
    private boolean leftFeatureContains(kd.bos.algo.olap.LeafFeature pre, kd.bos.algo.olap.LeafFeature next) {
        // Only the NOTLEAF-to-LEAF pair is ruled out. For example, ALL on either side is true,
        // LEAF to NOTLEAF is true, and NOTLEAF to LEAF is false.
        if (pre == kd.bos.algo.olap.LeafFeature.ALL || next == kd.bos.algo.olap.LeafFeature.ALL || pre == next) {
            return true;
        }
        if (pre == kd.bos.algo.olap.LeafFeature.NOTLEAF && next == kd.bos.algo.olap.LeafFeature.LEAF) {
            return false;
        }
        return true;
    }

    /**
     * 判断两个范围在每个维度上是否都存在交集
     *
     * @param dataScope 数据范围（数据）
     * @param ruleScope 规则范围（条件）
     */
    public static boolean checkRelate(Map<String, Set<String>> dataScope, Map<String, Set<String>> ruleScope) {
        // Checks the union of both key sets, rule keys first. Data {Account:{A,B}, Entity:{E1}}
        // against rule {Account:{B}} is true: Account shares B, and Entity is missing on the rule
        // side. Data Account {} would make it false.
        LinkedHashSet<String> needCollectSet = new LinkedHashSet<>(ruleScope.keySet());
        needCollectSet.addAll(dataScope.keySet());
        for (String dimNumber : needCollectSet) {
            Set<String> dataCurrentDimMembers = dataScope.get(dimNumber);
            Set<String> ruleCurrentDimMembers = ruleScope.get(dimNumber);
            boolean intersect = checkIntersect(dataCurrentDimMembers, ruleCurrentDimMembers);
            if (!intersect) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null set means the dimension is unconstrained on that side, while an empty set matches
     * nothing. Both null gives true; null against empty gives false; two non-empty sets need a
     * common member.
     */
    private static boolean checkIntersect(Set<String> dataCurrentDimMembers, Set<String> ruleCurrentDimMembers) {
        if (dataCurrentDimMembers == null) {
            if (ruleCurrentDimMembers == null) {
                return true;
            } else {
                if (ruleCurrentDimMembers.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            if (ruleCurrentDimMembers == null) {
                if (dataCurrentDimMembers.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                // Sets.intersection returns a live view, so only isEmpty is evaluated and no new
                // set is built.
                Sets.SetView<String> intersectSet = Sets.intersection(dataCurrentDimMembers, ruleCurrentDimMembers);
                if (intersectSet.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            }

        }
    }
    /**
     * 修改公式中的主数据的数据
     */
    public void updateOldData(long modelId){

        // TX.required joins or opens a transaction. On any error it is marked for rollback, and it
        // is closed in every case. upMembTable reads fmaindimensionid, which upMainTable fills in,
        // so the order of the three steps matters.
        TXHandle tx = TX.required(this.getClass().getName());
        try {
            //修改业务数据表
            upMainTable( modelId);
            upMembTable( modelId);
            upFunctionTable(modelId);
        } catch (Exception e) {
            log.error(e);
            tx.markRollback();
            // The cause is wrapped in an IllegalArgumentException after rollback is marked, so
            // callers see one exception type.
            throw  new IllegalArgumentException(e);

        }finally {
            tx.close();
        }
    }

    /**
     * Account id to generated group id. It lives on the singleton, so it keeps growing across
     * calls and models, and a later run reuses the same group for an account.
     */
    private Map<Long,Long> accGroupMap = new ConcurrentHashMap<>(16);
    /**
     * Group id to the next findex to hand out; shared across calls in the same way, so numbering
     * continues where an earlier run stopped.
     */
    private  Map<Long,Integer> indexMap = new ConcurrentHashMap<>(16);

    private void upMainTable(long modelId){

        // The model cache supplies the metric member and dimension that are added to use scopes
        // below.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        //获取所有数据集
        Map<Long, Long> allDataSetId = getDataSetAndBizModel(modelId);

        //维度信息
        Map<Long, Long> allAccountDimId = getAccountDimIdAndModel(modelId);

        // Without an Account dimension or any dataset, no rule is upgraded.
        if(allAccountDimId.isEmpty()|| allDataSetId.isEmpty()){
            return;
        }

        List<Object[]> valuse = new ArrayList<>(16);
        Long groupId = null;
        String leftNumber = "";
        // Prefix added to rule numbers that do not already start with the Account number.
        String accountDimNum = SysDimensionEnum.Account.getNumber() + ":";
        int index = 0;
        //此处不区分启用和禁用状态
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE,
                "select fmodel,fid,fdatasetid,faccountid,fname,fnumber,fbizctrlrangeid,fmetricid,fusescope,fformulastring from t_eb_bizruleset where FMODEL=? and fruletype <> '1' ", new Object[]{modelId})) {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                // Slots follow the update placeholders: 0 fbizmodels (dataset id as text), 1
                // fbizctrlrangeid, 2 fleftmemberid, 3 fmaindimensionid, 4 findex, 5 fgroupid, 6
                // fnumber, 7 fusescope, 8 fformulastring, 9 fdescription, 10 fid.
                Object[] oneRowVal = new Object[11];
                Row row = dataSetIterator.next();
                Long dataSetId = row.getLong("fdatasetid");
                Long id = row.getLong("fid");
                Long accountId = row.getLong("faccountid");
                String number = row.getString("fnumber");
                String fname = row.getString("fname");
                Long oldBizModelId = row.getLong("fbizctrlrangeid");//可能为空/0

                Long metricid = row.getLong("fmetricid");
                String usescope = row.getString("fusescope");
                //根据规则上的业务模型id判定此规则是否升级过
                if(oldBizModelId != null && oldBizModelId != 0L ){
                    continue;
                }

                // Rules with the same account share one group and get rising indexes. Two rules on
                // account 500 get group G with index 1 and 2; a rule on another account starts a
                // new group at 1.
                groupId = accGroupMap.computeIfAbsent(accountId, v -> GlobalIdUtil.genGlobalLongId());
                index = indexMap.computeIfAbsent(groupId, v -> 1);
                leftNumber = StringUtils.substringBeforeLast(number, ":");
                oneRowVal[10] = id;
                oneRowVal[0] = String.valueOf(dataSetId);
                // A dataset missing from the map gives business model 0.
                Long bizModelId = allDataSetId.get(dataSetId);
                if(bizModelId == null){
                    bizModelId = 0L;
                }
                oneRowVal[1]  = bizModelId;

                oneRowVal[2] = accountId;
                Long accountDimId = allAccountDimId.get(modelId);
                if(accountDimId == null){
                    accountDimId = 0L;
                }
                oneRowVal[3] = accountDimId;
                oneRowVal[4] = index;
                indexMap.put(groupId,++index);
                oneRowVal[5] = groupId;
                // "X001" becomes "Account:X001", while a number already starting with the Account
                // number is written unchanged.
                if(number.startsWith(SysDimensionEnum.Account.getNumber())){
                    oneRowVal[6] = number;
                }else {
                    oneRowVal[6] = accountDimNum + number;
                }

                // usescope
                List<FormulaCondition> useScopeList = JSON.parseArray(usescope, FormulaCondition.class);
                // 使用范围中没有指标维度时，补充规则上的指标
                oneRowVal[7] = usescope;
                // The original usescope text is kept unless no condition is on the Metric
                // dimension; then an ONLY-range condition for the rule's metric is appended and
                // the list is serialised again.
                boolean hasMetric = useScopeList.stream().anyMatch(e -> SysDimensionEnum.Metric.getNumber().equals(e.getDimensionNumber()));
                if (!hasMetric) {
                    Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricid);
                    MemberCondition newMember = Builder.of(MemberCondition::new)
                            .with(MemberCondition::setNumber, metricMember.getNumber())
                            .with(MemberCondition::setName, metricMember.getName())
                            .with(MemberCondition::setRange, RangeEnum.ONLY.getIndex()+"")
                            .with(MemberCondition::setId, metricMember.getId())
                            .with(MemberCondition::setLongnumber, metricMember.getLongNumber())
                            .with(MemberCondition::setProp, false).build();
                    Dimension metricDim = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
                    FormulaCondition newScope = Builder.of(FormulaCondition::new)
                            .with(FormulaCondition::setDimension, metricDim.getId())
                            .with(FormulaCondition::setDimensionNumber, metricDim.getNumber())
                            .with(FormulaCondition::setDimShortNumber, metricDim.getShortNumber())
                            .with(FormulaCondition::setMemberList, Collections.singletonList(newMember)).build();
                    useScopeList.add(newScope);
                    oneRowVal[7] = JSON.toJSONString(useScopeList);
                }

                //fformula
                String fformulastring = row.getString("fformulastring");
                // Rewrites each "MBR:[F`" segment. For a function whose enum is marked cut, the
                // text after the first ']' up to and including the first ')' is removed:
                // "MBR:[F`FN`[a],b)c" becomes "MBR:[F`FN`[a]c". Other segments are copied
                // unchanged, and text without "MBR:[F`" stays as it is.
                if(fformulastring.contains("F`")) {
                    String[] splits = fformulastring.split("MBR:\\[F`");
                    StringBuilder stringBuilder = new StringBuilder(splits[0]);
                    for (int i = 1; i < splits.length; i++) {
                        stringBuilder.append("MBR:[F`");
                        String split = splits[i];
                        int backquoteIndex = split.indexOf('`');
                        //截取函数名
                        String substring = split.substring(0, backquoteIndex);
                        if (RuleFunctionEnum.getFunctionEnumByName(substring).isCut()) {
                            String afterString = split.substring(backquoteIndex + 1);
                            stringBuilder.append(substring).append('`');
                            int bracketIndex = afterString.indexOf(']');
                            String afterSubString = afterString.substring(0, bracketIndex + 1);
                            stringBuilder.append(afterSubString);
                            int parenIndex = afterString.indexOf(')');
                            String afterSubString2 = afterString.substring(parenIndex+1);
                            stringBuilder.append(afterSubString2);
                        } else
                            stringBuilder.append(split);
                    }
                    fformulastring = stringBuilder.toString();
                }
                oneRowVal[8] = fformulastring;
                // The rule name is written into fdescription.
                oneRowVal[9] = fname;

                valuse.add(oneRowVal);
            }
        }

        //批量更新
        if(valuse.size() > 0){
            // One batch updates every collected rule by fid, all inside the caller's transaction.
            String sql = "update t_eb_bizruleset set fbizmodels = ?,fbizctrlrangeid = ? ,fleftmemberid = ? ,fmaindimensionid = ? ,findex = ? ,fgroupid = ? ,fnumber = ? , fusescope=? , fformulastring = ? ,fdescription = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
        }
    }


    //将规则函数信息中以成员键引用的科目和返回期间替换为成员对象
    private void upFunctionTable(long modelId) {
        // Each function row of the model's rules is rewritten, whether or not anything in it
        // changed.
        List<Object[]> valuse = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        try (DataSet dataSet = DB.queryDataSet("getBizRuleAcctInfo", BgFormConstant.DBROUTE,
                "select fid,ffunctioninfostr from t_eb_rulefunction where fruleid in " +
                        "(select fid from t_eb_bizruleset where fmodel = ?)", new Object[]{modelId})) {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Object[] oneRowVal = new Object[2];
                Row row = dataSetIterator.next();
                oneRowVal[1] = row.getLong("fid");
                String ffunctioninfostr = row.getString("ffunctioninfostr");
                Map<String, Object> allValues = SerializationUtils.fromJsonString(ffunctioninfostr, Map.class);
                if (allValues != null) {
                    Object accountMemberKey = allValues.get("account");
                    // Only values starting with "formult" are treated as member keys and resolved
                    // through t_eb_bizruleformulaacc; any other value is left as it is.
                    if (accountMemberKey != null && StringUtils.isNotBlank(accountMemberKey.toString()) && accountMemberKey.toString().startsWith("formult")) {
                        List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                                "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft," +
                                        "fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?", new Object[]{accountMemberKey.toString()});
                        // The first row for the member key is the one used.
                        Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);
                        FormulaMemberPojo accountMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
                        // The account becomes the member's JSON, and the member key is stored
                        // separately under accountmemberkey; returnperiod below is converted the
                        // same way.
                        allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
                        allValues.put("accountmemberkey", accountMemberPojo.getMemberKey());
                    }

                    Object periodMemberKey = allValues.get("returnperiod");
                    if (periodMemberKey != null && StringUtils.isNotBlank(periodMemberKey.toString()) && periodMemberKey.toString().startsWith("formult")) {
                        List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                                "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft," +
                                        "fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?", new Object[]{periodMemberKey.toString()});
                        Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);
                        FormulaMemberPojo periodMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
                        allValues.put("returnperiod", JsonUtils.getJsonString(periodMemberPojo));
                        allValues.put("returnperiodmemberkey", periodMemberPojo.getMemberKey());
                    }
                }
                oneRowVal[0] = JsonUtils.getJsonString(allValues);
                valuse.add(oneRowVal);
            }

            if(valuse.size() > 0){
                String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
            }
        }
    }

    /**
     * Builds the pojo from one t_eb_bizruleformulaacc row: key, main member id and rule id come
     * directly from the row, and the referenced members come from fdimenstionjsonfix.
     */
    private FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCache, Map<String, Object> stringObjectMap) {
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        accountMemberPojo.setMemberKey(Convert.toStr(stringObjectMap.get("fmemberkey")));
        accountMemberPojo.setMainDimMemberId(Convert.toLong(stringObjectMap.get("fmemberid")));
        accountMemberPojo.setRuleId(Convert.toLong(stringObjectMap.get("fruleid")));
        List<DimMemberPojo> refDimMembers = new ArrayList<>(16);
        String fdimenstionjsonfixString = ObjUtils.getString(stringObjectMap.get("fdimenstionjsonfix"));
        // Text not starting with "[{" is in the older backquote format and is converted by
        // changeStr before JSON parsing.
        if (!fdimenstionjsonfixString.startsWith("[{")) {
            fdimenstionjsonfixString = this.changeStr(fdimenstionjsonfixString);
        }
        List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(fdimenstionjsonfixString, FormulaMemberDto.class);
        if (CollectionUtils.isNotEmpty(formulaMemberDtoList)) {
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                DimMemberPojo dimMemberPojo = new DimMemberPojo();
                dimMemberPojo.setId(formulaMemberDto.getId());
                dimMemberPojo.setNumber(formulaMemberDto.getNumber());
                dimMemberPojo.setName(formulaMemberDto.getName());
                dimMemberPojo.setDimNumber(formulaMemberDto.getDimNumber());
                dimMemberPojo.setDimShortNumber(formulaMemberDto.getDimShortNumber());
                dimMemberPojo.setLongNumber(formulaMemberDto.getLongNumber());
                // For Account members, the member's dataset is looked up through the model cache,
                // and that dataset's number is stored as the data model number.
                if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(formulaMemberDto.getDimNumber())) {
                    Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), formulaMemberDto.getNumber());
                    Long datasetId = member.getDatasetId();
                    DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(datasetId);
                    String dataModelNumber = dynamicObject.getString("number");
                    dimMemberPojo.setDataModelNumber(dataModelNumber);
                }
                refDimMembers.add(dimMemberPojo);
            }
        }
        accountMemberPojo.setRefDimMembers(refDimMembers);
        return accountMemberPojo;
    }

    private void upMembTable(long modelId) {
        List<Map<String, Object>> bizrulesetRowMapList;

        // Rule id and main dimension id for every rule of the model; with no rules there is
        // nothing to update.
        bizrulesetRowMapList = DbUtils.getRowMapList("getBizRuleAcctInfo", DBRoute.of("epm"),
                "select fid,fmaindimensionid from t_eb_bizruleset where FMODEL = ?", ObjUtils.getObjectArray(new Object[]{modelId}));

        if ( CollectionUtils.isEmpty(bizrulesetRowMapList) ) {
            return;
        }

        // 表t_eb_bizruleformulaacc的更新对象集合
        List<Object[]> valuse = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // 规则与主维度的映射关系，用于填充维度成员id
        Map<Long, Dimension> bizruleIdDimensionMap = new HashMap<>(16);
        for (Map<String, Object> bizrulesetRowMap : bizrulesetRowMapList) {
            Long bizruleIdLong = ObjUtils.getLong(bizrulesetRowMap.get("fid"));
            Long fmaindimensionidLong = ObjUtils.getLong(bizrulesetRowMap.get("fmaindimensionid"));
            Dimension dimension = null;
            // A null or zero main dimension maps the rule to null, and that rule's rows are then
            // skipped below.
            if (fmaindimensionidLong != null && fmaindimensionidLong != 0) {
                dimension = modelCache.getDimension(fmaindimensionidLong);
            }
            bizruleIdDimensionMap.put(bizruleIdLong, dimension);
        }

        // step: 01 更新 取值单元格 的科目成员id
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList("getBizRuleAcctInfo", DBRoute.of("epm"),
                "select fpkid,fruleid,faccountid,fdimenstionjsonfix from t_eb_bizruleformulaacc where " +
                        "FRULEID in (select fid from t_eb_bizruleset where FMODEL = ?)", ObjUtils.getObjectArray(new Object[]{modelId}));
        // Slots are 0 fmemberid, 1 fdimenstionjsonfix, 2 fpkid. fmemberid starts as the stored
        // faccountid and is replaced only by a non-zero id of the main-dimension member.
        for (Map<String, Object> map : rowMapList) {
            Object[] oneRowVal = new Object[3];
            oneRowVal[2] = ObjUtils.getLong(map.get("fpkid"));
            oneRowVal[0] = ObjUtils.getLong(map.get("faccountid"));

            // fdimenstionjsonfix个别是旧格式的，需要兼容新格式
            String dimensionjsonfix = ObjUtils.getString(map.get("fdimenstionjsonfix"));
            Long fruleidLong = null;
            // Rows with empty JSON skip the rewrite but are still written back with faccountid and
            // the empty text.
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimensionjsonfix)) {
                if (!dimensionjsonfix.startsWith("[{")) {
                    dimensionjsonfix = this.changeStr(dimensionjsonfix);
                }

                // 以主维度对应成员的id作为规则成员id
                fruleidLong = ObjUtils.getLong(map.get("fruleid"));
                Dimension dimension = bizruleIdDimensionMap.get(fruleidLong);
                // 匹配不到规则对应的主维度时，忽略本次更新
                if (dimension == null) {
                    continue;
                }

                // A trailing backquote is dropped so that the text parses as a JSON array.
                if (ContainsBackquote(dimensionjsonfix)) {
                    dimensionjsonfix = dimensionjsonfix.substring(0, dimensionjsonfix.length() - 1);
                }
                DimMemberPojo[] dimMemberPojoArray = JsonUtils.readValue(dimensionjsonfix, DimMemberPojo[].class);
                // Example: main dimension Account with
                // [{dimNumber:Account,id:88},{dimNumber:Entity,…}] sets fmemberid to 88.
                Optional<DimMemberPojo> dimMemberPojoOptional = Arrays.stream(dimMemberPojoArray)
                        .filter(dimMemberPojo -> dimMemberPojo != null)
                        .filter(dimMemberPojo -> dimension.getNumber().equals(dimMemberPojo.getDimNumber()))
                        .findFirst();
                if (dimMemberPojoOptional.isPresent()) {
                    Long dimMemberPojoIdLong = dimMemberPojoOptional.get().getId();
                    if (dimMemberPojoIdLong != null && dimMemberPojoIdLong != 0L) {
                        oneRowVal[0] = dimMemberPojoIdLong;
                    }
                }
            }
            oneRowVal[1] = dimensionjsonfix;

            valuse.add(oneRowVal);
        }

        //批量更新
        if (valuse.size() > 0) {
            String sql = "update t_eb_bizruleformulaacc set fmemberid = ?,fdimenstionjsonfix = ? where fpkid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
        }
    }

    /**
     * 检查是否以反引号结尾
     * @param dimensionjsonfix
     */
    private boolean ContainsBackquote(String dimensionjsonfix) {
        if(dimensionjsonfix.endsWith("`")){
            return true;
        }
        return false;
    }

    /**
     * Converts the older format: parts are split on backquotes, the first and last character of
     * each part are removed, spaces are stripped, and the rest is read as
     * id,number,longNumber,name,dimNum,shortDimNum and optionally a dataset number. A dataset
     * number, once seen, is reused for later parts that lack one.
     */
    private String changeStr(String s) {
        String[] split = s.split("`");
        List<DimMemberPojo> memberPojos = new ArrayList<>(16);
        String dataSetNum = null;
        for (String part : split) {
            String substring = part.substring(1, part.length() - 1).replace(" ", "");
            String[] values = substring.split(",");
            Long id = Long.valueOf(values[0]);
            String number = values[1];
            String longNumber = values[2];
            String name = values[3];
            String dimNum = values[4];
            String shortDimNum = values[5];
            if (values.length > 6) {
                dataSetNum = values[6];
            }
            DimMemberPojo
                    memberPojo = new DimMemberPojo(id, number, longNumber, name, dimNum, shortDimNum, dataSetNum);
            memberPojos.add(memberPojo);
        }
        return SerializationUtils.toJsonString(memberPojos);

    }

    /**
     * Dataset id to business model id for every dataset of the model.
     */
    private Map<Long, Long> getDataSetAndBizModel(long modelId) {
        Map<Long, Long> allDataSetId = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("getDataSetAndBizModel", BgFormConstant.DBROUTE,
                "select fid,fbizmodelid from t_eb_dataset where fmodel=?", new Object[]{modelId})) {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Long bizModelId = row.getLong("fbizmodelid");
                Long dataSetId = row.getLong("fid");
                allDataSetId.put(dataSetId, bizModelId);
            }
        }
        return allDataSetId;
    }

    /**
     * Reads the Account dimension of the model; the parameter is overwritten with each row's
     * fmodelid, which is also the map key.
     */
    private Map<Long, Long> getAccountDimIdAndModel(long modelId) {
        Map<Long, Long> allAccountDimId = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("getAccountDimInfo", BgFormConstant.DBROUTE,
                "select fmodelid,fid from t_eb_dimension where fmodelid =? and fnumber = 'Account'", new Object[]{modelId})) {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                modelId = row.getLong("fmodelid");
                Long dimId = row.getLong("fid");
                allAccountDimId.put(modelId, dimId);
            }
        }
        return allAccountDimId;
    }

    public void rebuild(Long modelId) {
        // Only rules whose fperiodoffset is neither a single space nor "{}" are read; the JSON
        // maps member keys to period offsets.
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                "select fid,fperiodoffset,fnumber from t_eb_bizruleset where " +
                        "fmodel = ? and (fperiodoffset != ' ' and fperiodoffset != '{}')", ObjUtils.getObjectArray(new Object[]{modelId}));
        Set<String> memberkeys = new HashSet<>(16);
        Map<Long, Set<String>> idToMemberKey = new HashMap<>(16);
        for (Map<String, Object> rowMap : rowMapList ){
            String fperiodoffsetString = Convert.toStr(rowMap.get("fperiodoffset"));
            if (StringUtils.isNotEmpty(fperiodoffsetString)) {
                Map<String, Long> periodoffsetmap = JsonUtils.readValue(fperiodoffsetString, new TypeReference<Map<String, Long>>() {
                });
                memberkeys.addAll(periodoffsetmap.keySet());
                idToMemberKey.put(Convert.toLong(rowMap.get("fid")),periodoffsetmap.keySet());
            }
        }
        // The IN filters can pair a member key with a rule it does not belong to, so each loaded
        // row is checked against its own rule's keys below.
        QFilter qFilter = new QFilter("memberkey", "in", memberkeys);
        qFilter.and("ruleid", "in", idToMemberKey.keySet());
        qFilter.and("dimenstionjsonfix", "like","%BudgetPeriod%");
        DynamicObject[] dojs = BusinessDataServiceHelper.load("eb_bizrulesetacc", "ruleid,memberkey,dimenstionjsonfix", qFilter.toArray());
        for (DynamicObject doj: dojs) {
            Long ruleid = doj.getLong("ruleid");
            String memberKey = doj.getString("memberkey");
            Set<String> ruleMemberKeys = idToMemberKey.get(ruleid);
            if (ruleMemberKeys != null && ruleMemberKeys.contains(memberKey)) {
                String dimensionjsonfix = doj.getString("dimenstionjsonfix");

                List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimensionjsonfix, FormulaMemberDto.class);
                // Removes BudgetPeriod members from the fixed members of offset references and
                // keeps the other dimensions.
                formulaMemberDtoList.removeIf(next -> SysDimensionEnum.BudgetPeriod.getNumber().equals(next.getDimNumber()));
                doj.set("dimenstionjsonfix",JsonUtils.getJsonString(formulaMemberDtoList));
            }
        }
        // Every loaded row is saved, changed or not, and then left-side rows are narrowed to
        // Account.
        SaveServiceHelper.save(dojs);
        keepOnlyAccountInLeftMembers(modelId);

    }
    private void keepOnlyAccountInLeftMembers(Long modelId) {
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                "select fid,fperiodoffset,fnumber from t_eb_bizruleset where " +
                        "fmodel = ? ", ObjUtils.getObjectArray(new Object[]{modelId}));
        Set<Long> ids = new HashSet<>(16);
        for (Map<String, Object> rowMap : rowMapList ){
            ids.add(Convert.toLong(rowMap.get("fid")));
        }
        // Left-side rows of every rule in the model, whatever their status.
        QFilter qFilter = new QFilter("isleft","=",true);
        qFilter.and("ruleid", "in", ids);
        DynamicObject[] dojs = BusinessDataServiceHelper.load("eb_bizrulesetacc", "dimenstionjsonfix", qFilter.toArray());
        List<DynamicObject> needSaves = new ArrayList<>(16);
        for (DynamicObject doj: dojs) {
            String dimenstionjsonfix = doj.getString("dimenstionjsonfix");
            List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionjsonfix, FormulaMemberDto.class);
            Set<String> dimNumbers = formulaMemberDtos.stream().map(FormulaMemberDto::getDimNumber).collect(Collectors.toSet());
            // Only rows that hold both Metric and Account are reduced to their Account entries;
            // [Account A1, Metric M1, Entity E1] becomes [Account A1]. Other rows are neither
            // changed nor saved.
            if (dimNumbers.contains("Metric")&&dimNumbers.contains("Account")){
                List<FormulaMemberDto> accountMembers = formulaMemberDtos.stream().filter(dto -> "Account".equals(dto.getDimNumber())).collect(Collectors.toList());
                doj.set("dimenstionjsonfix",JSON.toJSONString(accountMembers));
                needSaves.add(doj);
            }
        }
        SaveServiceHelper.save(needSaves.toArray(new DynamicObject[0]));

    }

    public Set<Long> getDirectRuleByTempId(Long templateId) {
        Set<Long> returnSet = new HashSet<>(16);
        // Reads the template-to-rule entity with no status filter, whereas listRuleByTemplateId
        // keeps only enabled rules.
        QFilter qFilter = new QFilter("template.id", "=", templateId);
        try (DataSet dataset = QueryServiceHelper.queryDataSet("getDirectRuleByTempId", "eb_leafbizruletemplatedis",
                "bizrule.id as id", qFilter.toArray(), null)) {
            if (dataset != null) {
                for (Row row : dataset) {
                    returnSet.add(row.getLong("id"));
                }
            }
        }
        return returnSet;
    }

    /**
     * 获取和规则匹配的模板任务列表
     *
     * @param ruleDto
     */
    public static List<TemplateTaskDto> getRuleMatchedTemplateTaskDtoList(RuleDto ruleDto) {
        // Reverse lookup: templates of the rule's business model whose non-empty scope relates to
        // the rule's left members. Nothing is written.
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(ruleDto.getBizCtrlRangeId());
        List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);
        List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(templateList, ruleDto.getBizCtrlRangeId(), true);
        Map<String, Set<String>> leftMemberNumberMap = ruleDto.getLeftMembers();
        List<TemplateTaskDto> notEmpList = templateTaskDtos.stream().filter(e -> MapUtils.isNotEmpty(e.getDimScope())).collect(Collectors.toList());
        List<TemplateTaskDto> tarDtos = notEmpList.stream()
                .filter(item -> checkRelate(item.getDimScope(), leftMemberNumberMap))
                .collect(Collectors.toList());
        return tarDtos;
    }

    /**
     * 获取和规则匹配的模板任务列表
     *
     * @param ruleIdLong
     */
    public static List<TemplateTaskDto> getRuleMatchedTemplateTaskDtoList(Long ruleIdLong) {
        QFilter qFilter = new QFilter("id", "=", ruleIdLong);
        // The rule is loaded by id and the first result is used; when no rule matches, get(0)
        // throws IndexOutOfBoundsException.
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
        return getRuleMatchedTemplateTaskDtoList(ruleDtoList.get(0));
    }
}
