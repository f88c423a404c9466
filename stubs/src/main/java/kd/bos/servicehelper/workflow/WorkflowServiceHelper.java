// Stand-in for the host platform: the workflow's tasks, answered from the entity store. There is no workflow engine
// here: the open approval tasks are the store's "wf_task" records (businesskey, assignee, name, processingpage,
// status; status "1" or empty is open); a bill with no such record has no workflow running.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.EntityStore;
import kd.bos.stub.StoreValues;
import kd.bos.stub.Users;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.task.TaskInfo;

public class WorkflowServiceHelper {
    private static final Log LOG = LogFactory.getLog(WorkflowServiceHelper.class);
    private static final String TASK = "wf_task";

    private static List<DynamicObject> openTasks(String businessKey) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : EntityStore.list(TASK)) {
            String status = StoreValues.string(d, "status");
            if (StoreValues.same(StoreValues.plain(d, "businesskey"), businessKey) && (status == null || status.isEmpty() || "1".equals(status))) {
                out.add(d);
            }
        }
        return out;
    }

    public static List<Long> getApproverByBusinessKey(String businessKey) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject d : openTasks(businessKey)) {
            Long assignee = StoreValues.id(StoreValues.get(d, "assignee"));
            if (assignee != null && !out.contains(assignee)) {
                out.add(assignee);
            }
        }
        return out;
    }

    /** The approvers of each bill that has open tasks. */
    public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
        Map<String, List<Long>> out = new LinkedHashMap<>();
        for (String key : businessKeys) {
            List<Long> approvers = getApproverByBusinessKey(key);
            if (!approvers.isEmpty()) {
                out.put(key, approvers);
            }
        }
        return out;
    }

    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        for (DynamicObject d : openTasks(businessKey)) {
            if (StoreValues.same(StoreValues.get(d, "assignee"), userId)) {
                return StoreValues.id(d.getPkValue());
            }
        }
        return null;
    }

    public static TaskInfo findTaskById(Long taskId) {
        DynamicObject d = EntityStore.find(TASK, taskId);
        if (d == null) {
            return null;
        }
        TaskInfo t = new TaskInfo();
        t.setId(StoreValues.id(d.getPkValue()));
        t.setName(StoreValues.string(d, "name"));
        t.setBusinessKey(StoreValues.string(d, "businesskey"));
        t.setAssigneeId(StoreValues.id(StoreValues.get(d, "assignee")));
        t.setProcessingPage(StoreValues.string(d, "processingpage"));
        return t;
    }

    /** Each bill's open tasks as statuses ("1", node name, participant name); bills with none are left out. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> out = new LinkedHashMap<>();
        for (String key : businessKeys) {
            List<BizProcessStatus> list = new ArrayList<>();
            for (DynamicObject d : openTasks(key)) {
                BizProcessStatus s = new BizProcessStatus();
                s.setProcessStatus("1");
                s.setCurrentNodeName(StoreValues.string(d, "name") == null ? "" : StoreValues.string(d, "name"));
                String who = Users.name(StoreValues.id(StoreValues.get(d, "assignee")));
                s.setParticipantName(who == null ? "" : who);
                list.add(s);
            }
            if (!list.isEmpty()) {
                out.put(key, list);
            }
        }
        return out;
    }

    /** The host shows the bill's flow chart in the page; with no workflow engine here there is none to show. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        LOG.info("no flow chart for bill {} (page {}): no workflow engine in the stand-in", businessKey, pageId);
    }
}
