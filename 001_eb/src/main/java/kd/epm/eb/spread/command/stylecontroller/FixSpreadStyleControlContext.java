/*
 * Marks a style context as belonging to a fixed report so rules can take it through controlFix; it
 * adds no state of its own.
 */
package kd.epm.eb.spread.command.stylecontroller;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * The style context of a fixed report.
 */
public class FixSpreadStyleControlContext extends SpreadStyleControlContext {

    public FixSpreadStyleControlContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        super(ebSpreadManager, templateModel);
    }
}
