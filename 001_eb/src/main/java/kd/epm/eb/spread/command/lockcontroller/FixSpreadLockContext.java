package kd.epm.eb.spread.command.lockcontroller;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * The lock context of a fixed report, whose cells lie in the areas of its template.
 */
public class FixSpreadLockContext extends SpreadLockContext {

    public FixSpreadLockContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        // Adds nothing to its base; only the type tells a fixed report's context apart.
        super(ebSpreadManager, templateModel);
    }
}
