package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.eventbus.EventBusUtil;

/**
 * Registers subscribers on, and posts events to, the budget event bus ({@link EventBusUtil}).
 */
public class EventBusUtils {

    private EventBusUtils() {
    }

    public static void register(Object listener) {
        EventBusUtil.register(listener);
    }

    public static void post(Object event) {
        // Posts asynchronously, so subscribers may not have run when this returns.
        EventBusUtil.asyncPost(event);
    }
}
