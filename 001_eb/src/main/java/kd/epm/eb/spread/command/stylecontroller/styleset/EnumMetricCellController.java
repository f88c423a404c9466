/*
 * Walks the value cells of the report's first sheet and adds each one whose metric has the
 * enumeration data type in the manager's metric data type map to the context's enumeration cells.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Marks the value cells of enumeration metrics as list cells (their value is picked from the metric's
 * enumeration).
 */
public class EnumMetricCellController implements ISpreadStyleControl {

    @Override
    public void control(SpreadStyleControlContext context) {
        Map<String, Integer> datatypes = context.getEbSpreadManager().getMetricDatatypeMap();
        Integer enumType = Integer.valueOf(MetricDataTypeEnum.ENUM.getIndex());
        // Returns before walking any cell when the map is missing, no metric in it is of the
        // enumeration type, or there is no book.
        if (datatypes == null || !datatypes.containsValue(enumType) || context.getEbSpreadManager().getEbook() == null) {
            return;
        }
        ISheet sheet = context.getEbSpreadManager().getEbook().getSheet(0);
        for (LockCellCollector.ValueCell cell : LockCellCollector.valueCells(context.getEbSpreadManager())) {
            String metric = cell.getMembers().get(SysDimensionEnum.Metric.getNumber());
            // Integer equals makes a metric that is absent from the map (null type) simply not
            // match instead of failing on unboxing.
            if (metric != null && enumType.equals(datatypes.get(metric))) {
                context.getEnumCells().add(sheet.getECell(cell.getRow(), cell.getCol()));
            }
        }
    }
}
