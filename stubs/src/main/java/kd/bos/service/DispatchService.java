// Stand-in for the host platform: calls a method of a service that a factory hands out.
package kd.bos.service;

public interface DispatchService {
    /** Calls method {@code methodName} of the service {@code serviceName} from factory {@code factoryName}. */
    Object invoke(String factoryName, String serviceName, String methodName, Object... params);
}
