/*
 * Workflow branch condition that passes a branch only when the bill has an approval plan matching
 * that branch. getNextNodeNumber uses a static per-process record to pick which outgoing branch
 * this call evaluates and returns its number. The process variable named by that number gives the
 * plan numbers. The bill's entries supply the entities and templates, with report entities as a
 * fallback, and the result is true when CentralAppBillService finds at least one plan.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 流程节点上绑定的分支传入条件
 */
public class ApproveBranchCondition extends ApproveWaitCondition {

    /**
     * Maps a process instance id to branch numbers already handed out; shared by all instances and
     * changed only inside the synchronized getNextNodeNumber.
     */
    private static Map<Long, List<String>> branchInfo;

    @Override
    public boolean hasTrueCondition(AgentExecution execution) {
        String nextNode = null;
        Set<Long> entities = new HashSet<>(16);
        Set<Long> reportEntities = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        String businessKey = execution.getBusinessKey();
        Long process = execution.getProcessInstanceId();
        //获取分支节点名称，用于获取其中的传递参数：方案名称
        WorkflowElement<?> currentFlowElement = execution.getCurrentFlowElement();
        // The current element's outgoing flows are the candidate branches; none at all throws.
        List<SequenceFlow> outgoingFlows = (List) currentFlowElement.getPropertyValue("outgoingFlows");
        if(outgoingFlows == null || outgoingFlows.size() == 0){
            throw new KDBizException(ResManager.loadKDString("获取分支节点失败。", "ApproveBranchCondition_0", "epm-eb-formplugin", new Object[0]));
        }

        //获取下一节点的方案变量号
        nextNode = getNextNodeNumber(outgoingFlows, process);

        // The process variable named after the chosen branch number holds that branch's plan
        // numbers; if it is absent the condition throws.
        Object planNums = execution.getVariable(nextNode);
        if (planNums == null) {
            throw new KDBizException(ResManager.loadKDString("获取节点方案编码失败。", "", "", new Object[0]));
        }

        //通过参数找到对应的单据，根据单据分录判断是否存在匹配的审批方案
        ApproveBill approveBill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", "=", IDUtils.toLong(businessKey)));
        // fillBillInfos receives the bill's entries and the three sets, which the rest of this
        // method reads.
        fillBillInfos(approveBill.getApproveBillEntries(),entities,templates, reportEntities);

        Long model = approveBill.getModel();

        // When no entity, or only entity 0, was collected, report entities are used instead.
        if(entities.size() == 0 || (entities.size() == 1 && entities.contains(0L))){
            entities.addAll(reportEntities);
        }

        List<ApprovePlan> plans = CentralAppBillService.getInstance().getPlanByCenApproveBill(templates, entities, planNums.toString(), model);
        // True when at least one plan matches the templates, entities, plan numbers and model.
        return plans.size() != 0;
    }

    /**
     * Each call returns the first target not yet recorded for the process; the number is the last
     * "_" segment of the target id. With targets "x_1" and "x_2", the first call returns "1", the
     * second returns "2" and clears the record.
     */
    private static synchronized String getNextNodeNumber(List<SequenceFlow> outgoingFlows, Long process) {
        //下一节点编号
        String nextNode = null;
        if(branchInfo == null){
            branchInfo = new HashMap<>(16);
        }
        for (SequenceFlow flow : outgoingFlows) {
            //获取分支节点指向的下一节点名称
            String targetRef = flow.getTargetRef();
            if(StringUtils.isEmpty(targetRef)){
                throw new KDBizException(ResManager.loadKDString("获取线条路径失败。", "ApproveBranchCondition_1", "epm-eb-formplugin", new Object[0]));
            }
            String[] str = targetRef.split("_");
            String number = str[str.length - 1];


            //已处理过的分支要接着往后找
            List<String> branch = branchInfo.get(process);
            // A branch already handed out for this process is skipped so the next call moves on to
            // another one.
            if(branch != null && branch.contains(number)){
                continue;
            }
            nextNode = number;
            if(branch == null){
                branch = new ArrayList<>(16);
            }
            branch.add(nextNode);
            // Once every outgoing branch is recorded, the entry is removed so a later round starts
            // from the first branch again.
            if(branch.size() == outgoingFlows.size()){
                branchInfo.remove(process);
            }else{
                branchInfo.put(process, branch);
            }
            break;
        }
        return nextNode;
    }
}
