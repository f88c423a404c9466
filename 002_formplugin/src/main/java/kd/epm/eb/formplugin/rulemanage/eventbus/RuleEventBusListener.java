/*
 * Receives each RuleEvent posted on an event bus it is registered with. For ADD_DIMENSION events
 * whose model id passes ObjUtils.notNullOrZero, it calls RuleUtils.addDimensionNone for that
 * model.
 */
package kd.epm.eb.formplugin.rulemanage.eventbus;

import com.google.common.eventbus.Subscribe;

import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

public class RuleEventBusListener {

    @Subscribe
    public void ruleEvent(RuleEvent ruleEvent) {
        RuleEventTypeEnum ruleEventTypeEnum = ruleEvent.getRuleEventTypeEnum();
        // Other event types and a null type fall through with no effect; the enum == test cannot
        // throw on null.
        if (RuleEventTypeEnum.ADD_DIMENSION == ruleEventTypeEnum) {
            Long modelIdLong = ruleEvent.getModelIdLong();
            if (ObjUtils.notNullOrZero(modelIdLong)) {
                RuleUtils.addDimensionNone(modelIdLong);
            }
        }
    }
}
