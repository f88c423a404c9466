// Stand-in for the host platform: calls an app's business service (in this JVM, see kd.bos.stub.BizServices).
package kd.bos.servicehelper;

import kd.bos.stub.BizServices;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return BizServices.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
