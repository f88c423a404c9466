/*
 * Scheduled task that, for an operation-purpose notice, moves a model (epm_model) into or out of
 * admin mode. It also moves the matching execute plan's status, may notify users and records the
 * run in eb_mnt_executelog. Everything is driven by the parameter map: purpose, modelId, isClose,
 * plantype, autoClose, planId, pushmessagecenter and the message fields. Only the OPERATION
 * purpose does any work; other purposes return after the checks. sendMessage collects recipients
 * from the model's managers and its perm_userperm users. writeExecuteLog stores an action type
 * that tells which transition happened.
 */
package kd.epm.eb.task.notice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.message.MessageUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;

public class NoticeScheduleTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(NoticeScheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        log.info("定时任务执行：{}", paramMap);
        Object purpose = paramMap.get("purpose");
        if (purpose == null) { log.error("公告类型为空、无法执行业务"); return; }
        // The purpose value must be a String; any other type fails this cast.
        PurposeTypeEnum enumByValue = PurposeTypeEnum.getEnumByValue((String)purpose);
        //体系ID
        Long modelId = IDUtils.toLong(paramMap.get("modelId"));
        // Both a null and a zero id stop the run, with only an error log.
        if (modelId == null || modelId == 0L) { log.error("体系id为空，无法执行定时任务"); return; }

        if (enumByValue == PurposeTypeEnum.OPERATION) {
            // The unboxing cast requires "isClose" to be present as a Boolean; a missing key
            // throws instead of defaulting.
            boolean isClose = (Boolean)paramMap.get("isClose");
            if (!isClose) {
                //先看下体系是否存在，是否已为管理员模式，如果是就不需要再调用了
                DynamicObject modelDyn = BusinessDataServiceHelper.loadSingle("epm_model", "id,currentmode", new QFilter[]{new QFilter("id", "=", modelId)});
                if (modelDyn == null) {
                    log.error("体系不存在，无法执行定时任务");
                    return;
                } else {
                    String modelmode = modelDyn.getString("currentmode");
                    // A currentmode of "2" stops the run, so a model already in admin mode is not
                    // switched again and no log record is written.
                    if ("2".equals(modelmode)) {
                        log.error("体系当前为管理员模式，不可以重新置为管理员模式");
                        return;
                    }
                }
                Object plantypeObj = paramMap.get("plantype");
                // actionType stays "1" when no plan moves out of WAIT. In that case no message is
                // sent, although the log is still written.
                String actionType = "1";
                // With plantype "1", a WAIT plan of this purpose becomes EXECUTING, and actionType
                // is set to "3" even when no such plan exists. Only plantype "3" changes the
                // model's own mode in this branch.
                if (plantypeObj != null && "1".equals((String)plantypeObj)) {
                    //处理执行方案，先把wait状态的先处理成executing
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and(new QFilter("status", "=", PlanStatusEnum.WAIT.getIndex()));
                    qFilter.and(new QFilter("purpose", "=", enumByValue.getValue()));
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle("eb_mnt_executeplan", "id,status", new QFilter[]{qFilter});
                    if (plan != null) {
                        log.info("修改执行计划状态为执行中");
                        plan.set("status", PlanStatusEnum.EXECUTING.getIndex());
                        SaveServiceHelper.update(plan);
                    }
                    actionType="3";
                } else if (plantypeObj != null && "2".equals((String)plantypeObj)) {
                    //处理执行方案，先把wait状态的先处理成executing
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and(new QFilter("status", "=", PlanStatusEnum.WAIT.getIndex()));
                    qFilter.and(new QFilter("purpose", "=", enumByValue.getValue()));
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle("eb_mnt_executeplan", "id,status,announcementcontent.endtime", new QFilter[]{qFilter});
                    // With plantype "2", actionType becomes "3" only when a WAIT plan was actually
                    // found and moved.
                    if (plan != null) {
                        log.info("修改执行计划状态为执行中");
                        plan.set("status", PlanStatusEnum.EXECUTING.getIndex());
                        SaveServiceHelper.update(plan);
                        actionType = "3";
                    }
                } else if (plantypeObj != null && "3".equals((String)plantypeObj)) {
                    //先把体系置为管理员模式，没有结束时间的执行方案置为结束，有结束时间的置为执行中
                    modelDyn.set("currentmode", CurrentModeEnum.ADMIN.getIndex());
                    // With plantype "3", the model is put into admin mode first, and then the WAIT
                    // or EXECUTING plan is moved.
                    SaveServiceHelper.update(modelDyn);

                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and(new QFilter("status", "=", PlanStatusEnum.WAIT.getIndex()).or(new QFilter("status", "=", PlanStatusEnum.EXECUTING.getIndex())));
                    qFilter.and(new QFilter("purpose", "=", enumByValue.getValue()));
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle("eb_mnt_executeplan", "id,status,announcementcontent.endtime", new QFilter[]{qFilter});
                    // A plan with no end time is ended; one with an end time is set to EXECUTING.
                    // For example, an EXECUTING plan with no end time becomes END but leaves
                    // actionType at "1".
                    if (plan != null && plan.getDate("announcementcontent.endtime") == null) {
                        if (PlanStatusEnum.WAIT.getIndex().equals(plan.getString("status"))) {
                            actionType="3";
                        }
                        log.info("修改执行计划状态为结束");
                        plan.set("status", PlanStatusEnum.END.getIndex());
                        SaveServiceHelper.update(plan);
                    } else if (plan != null && plan.getDate("announcementcontent.endtime") != null) {
                        // actionType becomes "3" only if the plan was still WAIT, whichever way it
                        // is moved.
                        if (PlanStatusEnum.WAIT.getIndex().equals(plan.getString("status"))) {
                            actionType="3";
                        }
                        log.info("修改执行计划状态为执行中");
                        plan.set("status", PlanStatusEnum.EXECUTING.getIndex());
                        SaveServiceHelper.update(plan);
                    }
                }
                // The unboxing cast defaults to false when the key is missing, but a non-Boolean
                // value would fail.
                boolean pushmessagecenter = (boolean)paramMap.getOrDefault("pushmessagecenter", false);
                // A message goes out only when a plan transition changed actionType from "1" and
                // pushmessagecenter is true.
                if (actionType != "1" && pushmessagecenter) {
                    //发站内信
                    sendMessage(paramMap, modelId, enumByValue);
                }
                // The result is logged as success once the checks pass, whether or not any plan
                // was found.
                writeExecuteLog(paramMap, modelId, true, actionType, "");
            } else {
                //体系退出管理员模式
                DynamicObject modelDyn = BusinessDataServiceHelper.loadSingle("epm_model", "id,currentmode", new QFilter[]{new QFilter("id", "=", modelId)});
                if (modelDyn == null) {
                    log.error("体系不存在，无法执行定时任务");
                    return;
                }
                // The model leaves admin mode before any plan check, so the early returns below
                // still leave it switched out.
                modelDyn.set("currentmode", CurrentModeEnum.EMPTYMODE.getIndex());
                SaveServiceHelper.update(modelDyn);
                // Only the presence of "autoClose" matters, not its value. The plan is then loaded
                // directly by the "planId" primary key.
                if (paramMap.containsKey("autoClose")) {
                    //如果有值，就要看下方案状态是否为wait或者executing，如果是，就把方案置为end，如果是end或者reject不用管。
                    DynamicObject planDyn = BusinessDataServiceHelper.loadSingle(paramMap.get("planId"), "eb_mnt_executeplan");
                    if (planDyn == null) {
                        log.info("自动结束被忽略，没找到对应的执行计划");
                        return;
                    }
                    // Only a WAIT or EXECUTING plan is ended. Any other status returns with no log
                    // record and no message.
                    if (!(PlanStatusEnum.WAIT.getIndex().equals(planDyn.getString("status")) || PlanStatusEnum.EXECUTING.getIndex().equals(planDyn.getString("status")))) {
                        log.info("自动结束被忽略，关联开始计划状态为：{}", planDyn.getString("status"));
                        return;
                    }
                    log.info("修改执行计划为已结束");
                    planDyn.set("status", PlanStatusEnum.END.getIndex());
                    SaveServiceHelper.update(planDyn);
                    writeExecuteLog(paramMap, modelId, true, "2", "");
                    boolean pushmessagecenter = (boolean)paramMap.getOrDefault("pushmessagecenter", false);
                    if (pushmessagecenter) {
                        sendMessage(paramMap, modelId, enumByValue);
                    }
                    return;
                }
                //修改后，找到对应方案修改成end
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and(new QFilter("status", "=", PlanStatusEnum.EXECUTING.getIndex()).or("status", "=", PlanStatusEnum.WAIT.getIndex()));
                qFilter.and(new QFilter("purpose", "=", enumByValue.getValue()));
                DynamicObject plan = BusinessDataServiceHelper.loadSingle("eb_mnt_executeplan", "id,status", new QFilter[]{qFilter});
                // Without autoClose, the WAIT or EXECUTING plan of this purpose is ended if one
                // exists. The message below is sent whatever pushmessagecenter says, and the log
                // is written even when no plan was found.
                if (plan != null) {
                    log.info("修改执行计划为已结束");
                    plan.set("status", PlanStatusEnum.END.getIndex());
                    SaveServiceHelper.update(plan);
                }
                //之后发一个消息君提醒下，体系关闭管理员模式
                sendMessage(paramMap, modelId, enumByValue);
                //记录执行日志
                writeExecuteLog(paramMap, modelId, true, "2", "");
            }
        }
    }

    /**
     * 记录执行日志
     * @param paramMap   参数信息
     * @param modelId    体系
     */
    private void writeExecuteLog(Map<String, Object> paramMap, Long modelId, boolean executeresult, String actionType, String reason) {
        // Builds and saves one log row from the parameter map. executeresult is stored inverted,
        // with true giving "0". Every call in this class passes true and an empty reason.
        DynamicObject executeLog = BusinessDataServiceHelper.newDynamicObject("eb_mnt_executelog");
        executeLog.set("mntscheme", paramMap.get("mntscheme"));
        executeLog.set("model", modelId);
        executeLog.set("announcementcontent", paramMap.get("contentId"));
        Boolean isInstantpush = (Boolean)paramMap.getOrDefault("instantpush", true);
        // A missing "instantpush" counts as true, giving executetype "1".
        executeLog.set("executetype", isInstantpush ? "1" : "0");
        executeLog.set("actiontype", actionType);
        executeLog.set("executeresult", executeresult ? "0" : "1");
        executeLog.set("reason", reason);
        executeLog.set("executeuser", paramMap.get("createuser"));
        //执行时间写入当前时间
        executeLog.set("executetime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{executeLog});
    }

    /**
     * 发送消息
     */
    private void sendMessage(Map<String, Object> paramMap, Long model, PurposeTypeEnum purposeTypeEnum) {
        // Recipients are the model's managers plus its permitted users. The set removes any
        // duplicates, and nothing is sent when the union is empty.
        Set<Long> userIds = ModelServiceHelper.getManagersByModel(model);
        Set<Long> allHasPermModel = getAllHasPermModel(model);
        userIds.addAll(allHasPermModel);
        log.info("userIds size:{}", userIds.size());
        if (CollectionUtils.isNotEmpty(userIds)) {
            Long senderId = IDUtils.toLong(paramMap.get("senderId"));
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setTitle((String)paramMap.get("title"));
            messageInfo.setContent((String)paramMap.get("content"));
            messageInfo.setType("notice");
            messageInfo.setPubaccNumber(MessageUtils.PublicType.SYSTEM_PUB_ACC.getNumber());
            messageInfo.setSenderId(senderId);
            messageInfo.setUserIds(new ArrayList<>(userIds));
            // The tag is the localized text of the purpose, so a message can be told apart by its
            // notice kind.
            messageInfo.setTag(purposeTypeEnum.getBridge().loadKDString());
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
    }

    /**
     * 获取所有有权限的用户
     */
    public static Set<Long> getAllHasPermModel(Long model) {
        // Looks up perm_userperm rows whose org id equals the model id and collects each row's
        // user id. It returns an empty set when the cache lookup yields null or no rows.
        Set<Long> sets = new HashSet<>();
        QFilter[] qFilters = new QFilter[]{new QFilter("org.id", "=", model)};
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("perm_userperm", "user", qFilters);
        if (null != dys && dys.size() > 0) {
            for(DynamicObject dy : dys.values()){
                sets.add(dy.getLong("user_id"));
            }
        }
        return sets;
    }
}
