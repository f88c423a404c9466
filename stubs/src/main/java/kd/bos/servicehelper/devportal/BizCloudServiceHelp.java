// Stand-in for the host platform: the business clouds installed, from the store's "bos_devportal_bizcloud" records.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.EntityStore;

public class BizCloudServiceHelp {
    private static final String ENTITY = "bos_devportal_bizcloud";

    public static DynamicObjectCollection getAllBizClouds() {
        return new DynamicObjectCollection(new DynamicObjectType(ENTITY), null, EntityStore.load(ENTITY));
    }
}
