/*
 * Posts RuleEvents through EventBusUtils after making sure that one RuleEventBusListener has been
 * set up. The listener lives in a nested holder class whose static block passes LambdaUtils.get a
 * supplier that builds and registers it. The JVM runs that block only once per class loader, on
 * the first touch of the holder.
 */
package kd.epm.eb.formplugin.rulemanage.eventbus;

import kd.epm.eb.common.utils.base.EventBusUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

public class RuleEventBusUtils {

    private static class RuleEventBusListenerSingleton {

        public static final RuleEventBusListener instance ;

        static {
            instance = LambdaUtils.get(() -> {
                RuleEventBusListener ruleEventBusListener = new RuleEventBusListener();
                EventBusUtils.register(ruleEventBusListener);
                return ruleEventBusListener;
            });
        }

        // 类加载时主动register
        public static void register() {}

    }


    public static void post(RuleEvent ruleEvent) {
        // Calling the empty method forces the holder's one-time initialisation, so the listener
        // exists before the first event is posted.
        RuleEventBusListenerSingleton.register();
        EventBusUtils.post(ruleEvent);
    }
}
