// Stand-in for the host platform: the apps' business services, called in this JVM. A service is the object
// registered under its cloud, app and name, or else an instance of class kd.<cloud>.<app>.mservice.<Name>Impl
// or kd.<cloud>.<app>.service.<Name>Impl; a service of an app that is not installed here is refused.
package kd.bos.stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;

public final class BizServices {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private BizServices() {
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }

    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    public static Object find(String cloudId, String appId, String serviceName) {
        String key = key(cloudId, appId, serviceName);
        Object service = SERVICES.get(key);
        if (service != null) {
            return service;
        }
        for (String pkg : new String[] {"mservice", "service"}) {
            String className = "kd." + cloudId + "." + appId + "." + pkg + "." + serviceName + "Impl";
            try {
                service = Class.forName(className).getDeclaredConstructor().newInstance();
                SERVICES.put(key, service);
                return service;
            } catch (ClassNotFoundException e) {
                // try the next place
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make service " + className, e);
            }
        }
        return null;
    }

    public static Object invoke(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = find(cloudId, appId, serviceName);
        if (service == null) {
            throw new KDBizException(new ErrorCode("bos.serviceNotFound", "服务 %s（%s/%s）在此环境不可用。"),
                    serviceName, cloudId, appId);
        }
        return call(service, methodName, params);
    }

    /** A {@code DispatchService} call: the service comes from the named factory's getService(name). */
    public static Object invokeFactory(String factoryName, String serviceName, String methodName, Object... params) {
        Object service;
        if (factoryName == null || ServiceFactory.class.getName().equals(factoryName)) {
            service = ServiceFactory.getService(serviceName);
        } else {
            try {
                service = Class.forName(factoryName).getMethod("getService", String.class).invoke(null, serviceName);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service factory " + factoryName, e);
            }
        }
        return call(service, methodName, params);
    }

    /** Calls the public method of that name whose parameters take the given arguments. */
    public static Object call(Object target, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(methodName) || !fits(m, args)) {
                continue;
            }
            try {
                if (m.isVarArgs() && !(args.length == m.getParameterCount()
                        && (args[args.length - 1] == null || m.getParameterTypes()[args.length - 1].isInstance(args[args.length - 1])))) {
                    args = packVarArgs(m, args);
                }
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("service " + target.getClass().getName() + " has no method " + methodName
                + " for " + args.length + " argument(s)");
    }

    private static boolean fits(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        int fixed = m.isVarArgs() ? types.length - 1 : types.length;
        if (m.isVarArgs() ? args.length < fixed : args.length != types.length) {
            return false;
        }
        for (int i = 0; i < fixed; i++) {
            if (!accepts(types[i], args[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean accepts(Class<?> type, Object arg) {
        if (arg == null) {
            return !type.isPrimitive();
        }
        if (type.isPrimitive()) {
            return arg instanceof Number || arg instanceof Boolean || arg instanceof Character;
        }
        return type.isInstance(arg);
    }

    private static Object[] packVarArgs(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        int fixed = types.length - 1;
        Object rest = java.lang.reflect.Array.newInstance(types[fixed].getComponentType(), args.length - fixed);
        for (int i = fixed; i < args.length; i++) {
            java.lang.reflect.Array.set(rest, i - fixed, args[i]);
        }
        Object[] out = new Object[types.length];
        System.arraycopy(args, 0, out, 0, fixed);
        out[fixed] = rest;
        return out;
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new IllegalStateException(t);
    }
}
