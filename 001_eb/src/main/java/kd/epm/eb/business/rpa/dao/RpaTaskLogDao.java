package kd.epm.eb.business.rpa.dao;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * Singleton DAO for "eb_rpa_tasklog": one row per robot task started for a scheme, with the
 * task's status as the RPA service last reported it.
 */
public class RpaTaskLogDao {

    private static final String ENTITY_NAME = "eb_rpa_tasklog";
    /** The key of the task's status in the RPA service's task info. */
    private static final String STATUS_KEY = "Status";

    private static class InnerClass {
        private static final RpaTaskLogDao instance = new RpaTaskLogDao();
    }

    public static RpaTaskLogDao getInstance() {
        return InnerClass.instance;
    }

    private RpaTaskLogDao() {
    }

    public DynamicObject load(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
    }

    /**
     * The log type is stored by its enum name(), so renaming a constant changes the value new logs
     * carry. A null rpaScheme leaves scheme and model unset.
     */
    public void saveTaskLog(String taskId, String procCode, String status, RpaScheme rpaScheme, RpaConstants.RpaLogType logType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        log.set("id", GlobalIdUtil.genGlobalLongId());
        log.set("taskid", taskId);
        log.set("proccode", procCode);
        log.set("status", status);
        log.set("logtype", logType.name());
        if (rpaScheme != null) {
            log.set("scheme", rpaScheme.getId());
            log.set("model", rpaScheme.getModel());
        }
        // The creator is the user of the current request.
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Stores the task info the RPA service returned (as JSON) and the status it reports. */
    public void updateStatus(String taskId, Map<String, Object> taskInfo) {
        // Every log with this task id is updated. When there are none, nothing is saved.
        DynamicObject[] logs = BusinessDataServiceHelper.load(ENTITY_NAME, "id, taskid, status, taskinfo, modifytime",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        for (DynamicObject log : logs) {
            // When taskInfo has no status, the log keeps the one it had, but taskinfo and
            // modifytime are still replaced.
            Object status = taskInfo.get(STATUS_KEY);
            if (status != null) {
                log.set("status", String.valueOf(status));
            }
            // The whole map is stored as JSON text, overwriting what was there.
            log.set("taskinfo", JSON.toJSONString(taskInfo));
            log.set("modifytime", new Date());
        }
        if (logs.length > 0) {
            SaveServiceHelper.update(logs);
        }
    }
}
