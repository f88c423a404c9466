package kd.epm.eb.common.eventbus;

import java.util.concurrent.Executor;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * The in-process event bus of the budget events (member, property and dataset changes, report list
 * changes). Events are handed to the subscribers on a thread of the host's pools, so the poster does not wait
 * for them. The subscribers are the listeners named below, each made through its static
 * getInstance(); a listener that is not on the class path is left out.
 */
public class EventBusUtil {

    private static final Log log = LogFactory.getLog(EventBusUtil.class);

    /** The listeners of the budget events, by class name. */
    private static final String[] LISTENERS = {
        "kd.epm.eb.business.check.BudgetMemFactoryCheckListener",
        "kd.epm.eb.business.analysiscanvas.AnalysisEventListener",
        "kd.epm.eb.business.bizrule.BaseDataChangeEventListener"
    };

    private static final Executor EXECUTOR = runnable -> ThreadPools.executeOnce("eb-eventbus", runnable);

    private static final EventBus BUS = createBus();

    private EventBusUtil() {
    }

    private static EventBus createBus() {
        EventBus bus = new AsyncEventBus("eb-eventbus", EXECUTOR);
        for (String listener : LISTENERS) {
            try {
                bus.register(Class.forName(listener).getMethod("getInstance").invoke(null));
            } catch (ReflectiveOperationException | LinkageError e) {
                log.warn("event listener " + listener + " not registered: " + e);
            }
        }
        return bus;
    }

    /** Registers one more subscriber (an object with @Subscribe methods) on the bus. */
    public static void register(Object listener) {
        if (listener != null) {
            BUS.register(listener);
        }
    }

    /** Takes a subscriber registered by {@link #register} off the bus again. */
    public static void unregister(Object listener) {
        if (listener != null) {
            BUS.unregister(listener);
        }
    }

    /** Posts the event to its subscribers, which handle it on a thread of the bus. */
    public static void asyncPost(Object event) {
        if (event != null) {
            BUS.post(event);
        }
    }
}
