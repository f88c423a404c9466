/*
 * For every value cell with a metric member, picks a number format, groups the cells by format,
 * and adds one style area set per distinct format to the context. The format comes from the
 * template's metric cell styles when one is set for the metric. Otherwise formatOf builds it from
 * the data type and decimals of the cell's metric header member, or from the manager's data type
 * map when the cell has no such member.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;

/**
 * Gives the value cells the number format of their metric: the template's format for the metric when it sets
 * one, otherwise by the metric's data type (amounts and quantities with its decimals, rates as percentages,
 * dates, text).
 */
public class SheetMetricDimStyleController implements ISpreadStyleControl {

    @Override
    public void control(SpreadStyleControlContext context) {
        Map<String, String> templateFormats = new HashMap<>(16);
        // Only template entries with a metric number and a non-empty format count; other metrics
        // fall back to their data type.
        if (context.getTemplateModel() != null && context.getTemplateModel().getMetricCellStyleInfo() != null) {
            for (MetricCellStyleInfo info : context.getTemplateModel().getMetricCellStyleInfo()) {
                if (info.getMetricNumber() != null && info.getFm() != null && !info.getFm().isEmpty()) {
                    templateFormats.put(info.getMetricNumber(), info.getFm());
                }
            }
        }
        Map<String, Integer> datatypes = context.getEbSpreadManager().getMetricDatatypeMap();
        // Insertion order keeps the style areas in the order each format is first met.
        Map<String, List<LockCellCollector.ValueCell>> byFormat = new LinkedHashMap<>(8);
        for (LockCellCollector.ValueCell cell : LockCellCollector.valueCells(context.getEbSpreadManager())) {
            String metric = cell.getMembers().get(SysDimensionEnum.Metric.getNumber());
            if (metric == null) {
                continue;
            }
            MetricCellDimMember metricMember = null;
            // If several header members are metric members, the last one found is used.
            for (CellDimMember member : cell.getHeaderMembers()) {
                if (member instanceof MetricCellDimMember) {
                    metricMember = (MetricCellDimMember) member;
                }
            }
            String format = templateFormats.get(metric);
            if (format == null) {
                // A member's data type wins over the map; with neither, datatype stays null and
                // the cell gets no format.
                String datatype = metricMember != null ? String.valueOf(metricMember.getDatatype())
                        : datatypes == null || datatypes.get(metric) == null ? null : String.valueOf(datatypes.get(metric));
                // Without a metric header member the decimals default to 2, so an amount type
                // gives #,##0.00.
                format = formatOf(datatype, metricMember == null ? 2 : metricMember.getDecimalnum());
            }
            // Null formats, for enumeration or unknown types, leave the cell without a number
            // format style.
            if (format != null) {
                byFormat.computeIfAbsent(format, k -> new ArrayList<>(16)).add(cell);
            }
        }
        for (Map.Entry<String, List<LockCellCollector.ValueCell>> entry : byFormat.entrySet()) {
            CellStyleInfo style = new CellStyleInfo();
            style.setFm(entry.getKey());
            context.getAreasStyles().add(new AreasStyle(LockCellCollector.toAreas(entry.getValue()), style));
        }
    }

    /**
     * The number format of a data type (index of MetricDataTypeEnum) with the given decimals; null for an
     * enumeration or an unknown type.
     */
    static String formatOf(String datatype, int decimals) {
        // Zero or negative decimals give no fraction part; with 3 decimals the fraction is .000,
        // so a rate becomes 0.000%.
        String fraction = decimals > 0 ? "." + "0".repeat(decimals) : "";
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
            return "#,##0" + fraction;
        }
        if (MetricDataTypeEnum.RATE.getIndex().equals(datatype)) {
            return "0" + fraction + "%";
        }
        if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
            // Dates ignore the decimals.
            return "yyyy-MM-dd";
        }
        if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype)) {
            // In an Excel-style format, @ marks the cell as text.
            return "@";
        }
        return null;
    }
}
