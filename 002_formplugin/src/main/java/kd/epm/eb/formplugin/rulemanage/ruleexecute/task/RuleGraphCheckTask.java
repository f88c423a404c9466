/*
 * Scheduled check that, for each business model of the model named by modelNumber, rebuilds the
 * rule dependency graph and compares it with the graph built from the cached rules. For each
 * business model, it lists the cached rules and keeps the enabled ones. It builds the old graph
 * from those. It then rebuilds right members on copies of all rules, derives adjacency nodes from
 * the enabled copies, and builds a new graph using the model's cyclicswitch setting. A mismatch
 * sends a warning message; nothing is thrown, so the loop goes on to the next business model.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import com.alibaba.fastjson.JSON;
import com.google.common.graph.MutableGraph;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.AccountRelationTester;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  规则定时检测任务：按业务模型重新构建规则图，与现有规则图不一致时发送告警
 */
public class RuleGraphCheckTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(RuleGraphCheckTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("检查规则定图任务参数：" + JSON.toJSONString(map));

        // With no parameters, the message is raised with a null model number.
        if (map == null) {
            throw new KDBizException(
                    ResManager.loadResFormat("体系编码：%1不存在",
                            "RuleGraphCheckTask_0",
                            "epm-eb-formplugin",
                            null));
        }
        Object modelNumber = map.get("modelNumber");
        QFilter modelQfilter = new QFilter("shownumber", "=", modelNumber);
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id,number", modelQfilter.toArray());
        if (modelDoj == null){
            throw new KDBizException(
                    ResManager.loadResFormat("体系编码：%1不存在",
                            "RuleGraphCheckTask_0",
                            "epm-eb-formplugin",
                            modelNumber));
        }
        long modelId = modelDoj.getLong("id");

        DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id",
                (new QFilter("model", "=", modelDoj.getLong("id"))).toArray());
        for (DynamicObject dynamicObject : query) {

            long bizCtrlId = dynamicObject.getLong("id");
            List<RuleDto> allRules = RuleService.getInstance().listRuleFromCache2(bizCtrlId);

            List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());

            // A business model with no enabled rules gets its rule cache cleared and is skipped,
            // so no graph is built or compared for it.
            if (CollectionUtils.isEmpty(enableRules)) {
                log.info("enableRules 为空");
                //没有启用的规则时清除该业务模型的规则缓存
                RuleService.getInstance().deleteRuleFromCache(bizCtrlId);
                continue;
            }
            MutableGraph<GraphNode> oldGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(enableRules);

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Works from all rules, not only the enabled ones; the enabled filter is applied to
            // the result afterwards.
            List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules, modelCache);

            AccountRelationTester accountRelationTester = new AccountRelationTester(false);
            List<RuleDto> enableCopyRules = copyRules.stream()
                    .filter(RuleDto::getStatus)
                    .collect(Collectors.toList());

            List<GraphNode> nodes = RuleGraphService.getInstance().buildAdjNodeList(enableCopyRules, null, modelCache, accountRelationTester);

            // The filter depends only on modelId, so every business model in the loop reads the
            // same config row. When no row exists, the switch defaults to false.
            QFilter qFilter = new QFilter("modelid", "=", modelId);
            DynamicObject obj = QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());
            boolean batchswitch = false;
            if (obj != null){
                batchswitch = obj.getBoolean("cyclicswitch");
            }

            // The nodes come from the rebuilt copies, while the rule list passed in is the
            // original enabled rules.
            MutableGraph<GraphNode> newGraph = RuleGraphService.getInstance().buildDagGraph(nodes, enableRules, modelCache,batchswitch);
            log.info("构造DAG图:" + newGraph);

            // True means the two graphs are equal; only a difference leads to the warning.
            boolean needBatchCal = oldGraph.equals(newGraph);
            if (!needBatchCal){
                String title = ResManager.loadKDString("规则图检测告警",
                        "RuleGraphCheckTask_1","epm-eb-formplugin");
                String messageDate = ResManager.loadResFormat(
                        "体系：%1,规则图出现问题,请升级规则依赖或联系管理员",
                        "RuleGraphCheckTask_2", "epm-eb-formplugin",modelNumber
                );
                // The KDBizException is passed to sendMessage and is not thrown, so a mismatch in
                // one business model does not stop the checks for the others.
                RuleExecutionService.getInstance().sendMessage(modelId,new KDBizException(title),title,messageDate);
            }

        }

    }
}
