/*
 * Records user operations as rows of the bos_log_operation entity. buildLogInfo fills an
 * AppLogInfo with the given names and ids plus the current user, the request's organization and
 * the server time. The four-argument log builds such an entry and passes it to log(AppLogInfo),
 * which copies each field into a new row, saves it and writes a summary line to the application
 * log.
 */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the operation log of the budgeting forms: who did which operation, on which form of
 * which application, and when (kept as bos_log_operation records).
 */
public class OperationLogUtil {

    private static final Log log = LogFactory.getLog(OperationLogUtil.class);
    private static final String LOG_ENTITY = "bos_log_operation";

    private OperationLogUtil() {
    }

    /** A log entry of the current user and organization, stamped now. */
    public static AppLogInfo buildLogInfo(String opName, String opDescription, String appId, String formId) {
        AppLogInfo info = new AppLogInfo();
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        info.setBizAppID(appId);
        info.setBizObjID(formId);
        // User, organization and time are read when the entry is built, not when it is saved, so
        // an entry kept and logged later still carries the values of the moment it was built.
        info.setUserID(UserUtils.getUserId());
        info.setOrgID(RequestContext.get().getOrgId());
        info.setOpTime(TimeServiceHelper.now());
        return info;
    }

    public static void log(String appId, String formId, String opName, String opDescription) {
        log(buildLogInfo(opName, opDescription, appId, formId));
    }

    public static void log(AppLogInfo info) {
        // Each call creates and saves a fresh row with nothing looked up first, so logging the
        // same operation twice gives two rows.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        row.set("opname", info.getOpName());
        row.set("opdescription", info.getOpDescription());
        row.set("bizappid", info.getBizAppID());
        row.set("bizobjid", info.getBizObjID());
        row.set("userid", info.getUserID());
        row.set("orgid", info.getOrgID());
        row.set("optime", info.getOpTime());
        SaveServiceHelper.save(new DynamicObject[]{row});
        // This line is written only after the save call has returned.
        log.info(String.format("operation log: %s %s [%s/%s]", info.getOpName(), info.getOpDescription(), info.getBizAppID(), info.getBizObjID()));
    }
}
