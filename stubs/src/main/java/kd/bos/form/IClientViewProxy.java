// Stand-in for the host platform: the channel of client actions of a view (recorded, not sent anywhere).
package kd.bos.form;

public interface IClientViewProxy {
    /** Queues a client action with its parameter. */
    void addAction(String actionName, Object param);

    /** Calls a method of a control on the client. */
    default void preInvokeControlMethod(String key, String methodName, Object... args) {
        java.util.Map<String, Object> p = new java.util.LinkedHashMap<>();
        p.put("key", key);
        p.put("methodname", methodName);
        p.put("args", args);
        addAction("InvokeControlMethod", p);
    }

    /** Calls a method of a control on the client (queued as preInvokeControlMethod is). */
    default void invokeControlMethod(String key, String methodName, Object... args) {
        preInvokeControlMethod(key, methodName, args);
    }

    /** Sets a property of an entry's column on the client. */
    default void setEntryProperty(String key, String property, Object value) {
        java.util.Map<String, Object> p = new java.util.LinkedHashMap<>();
        p.put("key", key);
        p.put("property", property);
        p.put("value", value);
        addAction("setEntryProperty", p);
    }
}
