/*
 * Workflow condition that decides whether an approval bill may leave a waiting node. It loads the
 * bill named by the process business key, gathers the bill's entities and templates, and looks up
 * the plans that match the node's plan number. In a separate transaction it records the outcome on
 * the bill: it clears the waiting plans when a plan matches and stores the requested plan numbers
 * when none does. The result is true only when at least one plan is found.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.utils.IDUtils;

public class ApproveWaitCondition implements IWorkflowPlugin {
    private static final Log log = LogFactory.getLog(ApproveWaitCondition.class);

    public boolean hasTrueCondition(AgentExecution execution) {
        Set<Long> reportEntities = new HashSet<>(16);
        Set<Long> entities = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        String businessKey = execution.getBusinessKey();


        ApproveBill approveBill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", "=", IDUtils.toLong(businessKey)));
        fillBillInfos(approveBill.getApproveBillEntries(), entities, templates, reportEntities);
        Long model = approveBill.getModel();
        // Because && binds tighter than ||, report entities are added when there is no central
        // entity or when the only one is 0L. The 0L entry itself stays in the set.
        if(entities.size() == 0 || entities.size() == 1 && entities.contains(0L)) {
            entities.addAll(reportEntities);
        }


        WorkflowElement<?> element = execution.getCurrentFlowElement();
        String number = element.getNumber();
        // The process variable named after the current node's number holds the plan number string.
        // Without it no plan can be looked up, so the node fails.
        Object planNum = execution.getVariable(number);
        if (planNum == null) {
            throw new KDBizException(ResManager.loadKDString("获取节点方案编码失败。", "", "", new Object[0]));
        }

        List<ApprovePlan> plans = CentralAppBillService.getInstance().getPlanByCenApproveBill(templates, entities, planNum.toString(), model);
        log.info("ApproveWaitCondition.planNum: " + planNum);
        log.info("ApproveWaitCondition.planNum: " + plans.toString());
        // requiresNew runs the bill update in its own transaction, so a failure rolls back only
        // this update before it is rethrown as a business exception.
        try(TXHandle tx = TX.requiresNew("updateApprove")) {
            try {
                updateApproveBill(businessKey, planNum, plans.size() != 0);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ResManager.loadResFormat("审批单据更新方案信息失败：%1", "ApproveWaitCondition_1", "epm-eb-formplugin", new Object[]{e.getMessage()}));
            }
        }

        return plans.size() != 0;
    }


    protected void fillBillInfos(List<ApproveBillEntry> approveBillEntries, Set<Long> entities, Set<Long> templates, Set<Long> reportEntities) {
        approveBillEntries.forEach((e) -> {
            entities.add(e.getCentralEntity());
            templates.add(e.getTemplate());
            reportEntities.add(e.getEntity());
        });
    }

    private void updateApproveBill(String businessKey, Object planNums, boolean pass) {
        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        ApproveBill approveBill = instance.getApproveBill(new QFilter("id", "=", IDUtils.toLong(businessKey)));
        if (!pass) {
            if (planNums != null) {
                // Example: "P1,P2" becomes the set {P1, P2}. trim only strips the outer ends, so
                // "P1, P2" keeps the leading space in " P2".
                String[] split = planNums.toString().trim().split(",");
                approveBill.setCentralWaitPlan(Sets.newHashSet(split));
            }
        } else {
            approveBill.setCentralWaitPlan(new HashSet<>(16));
        }

        instance.save(Collections.singletonList(approveBill));
    }




}
