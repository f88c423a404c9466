package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The done-markers of the app's one-time upgrade services (eb_updaterecord): one record per
 * service, by the service's implementation class name. A service that finds its marker has run
 * already; deleting the marker lets it run again.
 */
public class UpdateRecordHelper {

    private static final String ENTITY = "eb_updaterecord";

    private UpdateRecordHelper() {
    }

    public static boolean hasRecord(String serviceName) {
        // The number field holds the service's class name.
        return QueryServiceHelper.exists(ENTITY, new QFilter("number", "=", serviceName).toArray());
    }

    public static void addRecord(String serviceName) {
        // Adding twice leaves one marker, and the first one keeps its original update time.
        if (hasRecord(serviceName)) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("number", serviceName);
        // Taken from the server's time service, not the local clock.
        record.set("updatetime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    public static void delRecord(String serviceName) {
        // Removes every marker with this number, so the next check lets the service run again.
        DeleteServiceHelper.delete(ENTITY, new QFilter("number", "=", serviceName).toArray());
    }
}
