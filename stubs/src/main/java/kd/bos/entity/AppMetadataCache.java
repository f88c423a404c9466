// Stand-in for the host platform: the applications' metadata. An app is a record of the store's bos_devportal_bizapp
// (id, number, name) when there is one; otherwise the app number doubles as its id.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class AppMetadataCache {
    /** The app by number or id. */
    public static AppInfo getAppInfo(String appNumberOrId) {
        if (appNumberOrId == null) {
            return null;
        }
        List<DynamicObject> apps = EntityStore.list("bos_devportal_bizapp", new QFilter("number", "=", appNumberOrId));
        if (apps.isEmpty()) {
            DynamicObject byId = EntityStore.find("bos_devportal_bizapp", appNumberOrId);
            if (byId != null) {
                apps.add(byId);
            }
        }
        if (!apps.isEmpty()) {
            DynamicObject d = apps.get(0);
            return new AppInfo(String.valueOf(d.getPkValue()), d.getString("number"), d.getString("name"));
        }
        return new AppInfo(appNumberOrId, appNumberOrId, appNumberOrId);
    }
}
