/*
 * Scheduled task that runs one data collection execution at once and then notifies its
 * supervisors. execute reads executeId, modelId, supervisors, remind and senderId from the task
 * parameter map. It builds the run parameters through createParam and hands them to
 * DataGatherRunService for that single execution. Only after the run returns does it send a
 * message-center notice. createParam fixes the fiscal year and period from the current date and
 * gathers organization numbers from the collection configurations linked to the execution.
 */
package kd.epm.eb.formplugin.dataAcquisition.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.service.DataGatherRunService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * @Description: 立即执行数据采集
 */
public class ExecuteCollectionTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The map values are cast directly, so executeId and modelId must be stored as Long.
        // createParam runs first and throws when the model has no member for the current fiscal
        // year; in that case neither the collection nor the message happens.
        Long executeId = (Long) map.get("executeId");
        Long modelId = (Long) map.get("modelId");
        DataGatherHandCallParam param = createParam(executeId, modelId);
        DataGatherRunService.getInstance().doDataGatherRun(modelId, Collections.singletonList(executeId), param);
        DynamicObjectCollection supervisors = (DynamicObjectCollection) map.get("supervisors");
        List<Long> receiver = new ArrayList<>(16);
        if (supervisors.size() > 0) {
            // Each supervisor row adds its fbasedataid_id, which is passed to setUserIds as a
            // receiver; an empty collection leaves the receiver list empty.
            supervisors.forEach(e -> receiver.add(e.getLong("fbasedataid_id")));
        }
        boolean remind = (boolean) map.get("remind");
        Long senderId = (Long) map.get("senderId");
        // 消息实体
        MessageInfo messageInfo = new MessageInfo();
        // 设置消息标题
        messageInfo.setTitle(ResManager.loadKDString("执行数据采集","ExecuteCollectionTask_0",
                "epm-eb-formplugin", new Object[0]));
        // 设置消息内容
        messageInfo.setContent(ResManager.loadKDString("您有一个正在执行的数据采集,请及时查看。",
                "ExecuteCollectionTask_1", "epm-eb-formplugin", new Object[0]));
        // 设置消息接收人
        messageInfo.setUserIds(receiver);
        // 设置消息发送人
        messageInfo.setSenderId(senderId);
        // 设置消息类型
        messageInfo.setType("message");
        // 设置消息实体编码
        messageInfo.setEntityNumber("eb_collectionexecute");
        // 设置是否同时发送短信
        if (remind) {
            // With remind set, the notify type becomes sms and the notice goes through the
            // systempubacc public account; without it only the in-app message is sent.
            messageInfo.setNotifyType("sms");
            messageInfo.setPubaccNumber("systempubacc");
        }
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Builds the manual-run parameters. Year and period come from the server clock at call time,
     * organizations come from the linked collection configurations, and the app number is the EB
     * application's.
     */
    private DataGatherHandCallParam createParam(Long executeId, Long modelId) {
        DataGatherHandCallParam param = new DataGatherHandCallParam();
        Integer year = Calendar.getInstance().get(Calendar.YEAR);
        String yearNumber = "FY" + year;
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", yearNumber);
        // The year member "FY" plus the current four-digit year must exist in the model's year
        // dimension tree, otherwise the task fails with a business exception before any data is
        // gathered.
        if (!QueryServiceHelper.exists(SysDimensionEnum.Year.getMemberTreemodel(), qFilter.toArray())) {
            throw new KDBizException(ResManager.loadKDString("执行任务所属体系财年中没有本年",
                    "ExecuteCollectionListPlugin_22", "epm-eb-formplugin", new Object[0]));
        }
        param.setYearNum(yearNumber);
        Integer month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        // Calendar months are zero-based, so one is added and single digits are padded: March
        // gives 3 and period M_M03, November gives M_M11.
        param.setPeriodNum("M_M" + (month < 10 ? "0" + month : month));
        qFilter = new QFilter("id", "=", executeId);
        // Each entry row of the execution yields one project id, used as a collection
        // configuration id; the set drops duplicates when several entries point to the same
        // configuration.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_collectionexecute",
                "entryentity.project", qFilter.toArray());
        Set<Long> configSet = new HashSet<>(16);
        dynamicObjectCollection.forEach(e -> configSet.add((Long) e.get(0)));
        qFilter = new QFilter("id", "in", configSet);
        DynamicObjectCollection orgs = QueryServiceHelper.query("eb_collectionconfig",
                "entityrang", qFilter.toArray());
        Set<String> org = new HashSet<>(16);
        orgs.forEach(e -> {
            // entityrang holds a JSON array of objects and only each object's number value is
            // kept, so an organization listed in two configurations appears once in the set.
            List<Map<String, String>> list = SerializationUtils.fromJsonStringToList((String) e.get(0), Map.class);
            list.forEach(f -> org.add(f.get("number")));
        });
        param.setOrgNums(org);
        param.setAppNum(ApplicationTypeEnum.EB.getAppnum());
        param.setSqlBatch(6000);
        return param;
    }
}
