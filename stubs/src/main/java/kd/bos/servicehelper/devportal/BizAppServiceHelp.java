// Stand-in for the host platform: the business apps installed, from the store's "bos_devportal_bizapp" records.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.EntityStore;

public class BizAppServiceHelp {
    private static final String ENTITY = "bos_devportal_bizapp";

    public static DynamicObjectCollection getAllBizApps() {
        return new DynamicObjectCollection(new DynamicObjectType(ENTITY), null, EntityStore.load(ENTITY));
    }
}
