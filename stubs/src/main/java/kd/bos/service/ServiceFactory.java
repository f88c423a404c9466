// Stand-in for the host platform: finds the platform's services by name.
package kd.bos.service;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.CodeRules;
import kd.bos.stub.Scheduler;

public class ServiceFactory {
    public static Object getService(String serviceName) {
        // Only these two names resolve here, unlike the platform's factory.
        switch (serviceName) {
            case "ICodeRuleService":
                return CodeRules.get();
            case "JobDispatcher":
                return Scheduler.get();
            default:
                throw new KDException(new ErrorCode("bos.serviceNotFound", "no such service here: %s"), serviceName);
        }
    }
}
