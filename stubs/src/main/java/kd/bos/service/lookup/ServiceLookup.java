// Stand-in for the host platform: finds a service of an app; every app runs in this JVM, so calls stay in-process.
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;
import kd.bos.stub.BizServices;

public class ServiceLookup {
    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        if (type == DispatchService.class) {
            return (T) (DispatchService) BizServices::invokeFactory;
        }
        throw new IllegalArgumentException("no such service here: " + type.getName());
    }
}
