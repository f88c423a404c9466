package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import kd.epm.eb.spread.command.stylecontroller.styleset.EnumMetricCellController;

/**
 * The rule of {@link EnumMetricCellController} on a fixed report, over the value cells of its areas.
 */
public class FixEnumMetricCellController extends EnumMetricCellController {
}
