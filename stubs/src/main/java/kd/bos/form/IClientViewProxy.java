// Stand-in for the host platform: the channel of client actions of a view (recorded, not sent anywhere).
package kd.bos.form;

public interface IClientViewProxy {
    /** Queues a client action with its parameter. */
    void addAction(String actionName, Object param);
}
