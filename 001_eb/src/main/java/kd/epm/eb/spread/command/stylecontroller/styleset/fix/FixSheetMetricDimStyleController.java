package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;

/**
 * The rule of {@link SheetMetricDimStyleController} on a fixed report, over the value cells of its areas.
 */
public class FixSheetMetricDimStyleController extends SheetMetricDimStyleController {
}
