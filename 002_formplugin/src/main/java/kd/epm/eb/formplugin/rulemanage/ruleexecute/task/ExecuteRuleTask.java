/*
 * Scheduled-task entry point that runs one rule execution case. It reads modelNumber and
 * caseNumber from the task parameters and resolves the model and the case (the case scoped to that
 * model). It then loads the case's page domain, saves a new log record marked as a running
 * scheduled task at 0%, and hands both to the execution service. Missing parameters or an
 * unresolved model or case stop it with a business exception.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.service.ExecuteRuleServiceImpl;

/**
 * 定时任务调用的规则执行方案执行
 */
public class ExecuteRuleTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ExecuteRuleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("执行规则定时任务参数：" + JSON.toJSONString(map));
        // With no parameters, the same message is raised, with both placeholders filled with null.
        if (map == null) {
            throw new KDBizException(
                    ResManager.loadResFormat(
                            "查询不到体系或方案，体系编码：%1，方案编码：%2。",
                            "DataLockService_2",
                            "epm-eb-budget",
                            null, null));
        }
        Object modelNumber = map.get("modelNumber");
        QFilter modelQfilter = new QFilter("shownumber", "=", modelNumber);
        Object caseNumber = map.get("caseNumber");
        QFilter caseQfilter = new QFilter("number", "=", caseNumber);
        // The case number is matched only within the given model, so a case with the same number
        // under another model is not picked.
        caseQfilter.and("model.shownumber", "=", modelNumber);

        // modelDoj is used only to check that the model exists.
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id,number", modelQfilter.toArray());
        DynamicObject caseDy = QueryServiceHelper.queryOne("eb_bizruledimfilter", "id", caseQfilter.toArray());
        if (modelDoj == null || caseDy == null) {
            throw new KDBizException(
                    ResManager.loadResFormat(
                            "查询不到体系或方案，体系编码：%1，方案编码：%2。",
                            "DataLockService_2",
                            "epm-eb-budget",
                            modelNumber, caseNumber));
        }

        ExecutePageDomain pageDomain = ExecuteRuleServiceImpl.getInstance().queryPageDomain(caseDy.getLong("id"));

        // The record is saved before execution starts, so it exists with TASKRUNNING status while
        // executeCase runs and can update it.
        DynamicObject record = ExecuteRuleServiceImpl.getInstance().createLogDoj(pageDomain);
        record.set("executeprogress", "0%");
        record.set("executestatus", ExecuteStatusEnum.TASKRUNNING.getIndex());
        SaveServiceHelper.save(new DynamicObject[]{record});
        ExecuteRuleServiceImpl.getInstance().executeCase(pageDomain, record);
    }

}
