// Stand-in for the host platform: loads an app's metadata: its menus are the entity store's bos_devportal_appmenu rows
// of the app (appid, name, formid).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataById(String appId) {
        AppMetadata app = new AppMetadata();
        for (DynamicObject row : EntityStore.list("bos_devportal_appmenu", new QFilter("appid", "=", appId))) {
            AppMenuElement menu = new AppMenuElement();
            menu.setId(String.valueOf(row.getPkValue()));
            menu.setName(row.getString("name"));
            menu.setFormId(row.getString("formid"));
            app.getAppMenus().add(menu);
        }
        return app;
    }
}
