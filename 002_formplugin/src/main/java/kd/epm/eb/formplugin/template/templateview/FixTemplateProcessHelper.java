package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * Area arithmetic of fixed templates: the order of the areas, whether they lie side by side or one above the
 * other, where an area's data starts on the sheet and how many property lines its headers hold.
 */
public class FixTemplateProcessHelper {

    private FixTemplateProcessHelper() {
    }

    /**
     * Sorts the areas by their first cell, top to bottom, then left to right.
     */
    public static void sortAreas(List<IMultiAreaSetting> areaSettings) {
        // Null, empty and single-area lists are left unchanged.
        if (areaSettings == null || areaSettings.size() < 2) {
            return;
        }
        // The sort works in place and is stable, so areas that start on the same cell keep their
        // order.
        areaSettings.sort(Comparator.<IMultiAreaSetting>comparingInt(a -> new CellArea(a.getAreaRange()).getR())
                .thenComparingInt(a -> new CellArea(a.getAreaRange()).getC()));
    }

    /**
     * "row" when two areas share sheet rows (lie side by side), else "col" when two share columns (lie one
     * above the other), else null.
     */
    public static String checkRowColOverlapOnAreas(List<IMultiAreaSetting> areaSettings) {
        if (areaSettings == null || areaSettings.size() < 2) {
            return null;
        }
        String result = null;
        for (int i = 0; i < areaSettings.size(); i++) {
            for (int j = i + 1; j < areaSettings.size(); j++) {
                String rangeA = areaSettings.get(i).getAreaRange();
                String rangeB = areaSettings.get(j).getAreaRange();
                // A pair in which either area has no range is skipped.
                if (rangeA == null || rangeB == null) {
                    continue;
                }
                CellArea a = new CellArea(rangeA);
                CellArea b = new CellArea(rangeB);
                // Rows are closed intervals r to r+rc-1. For example, an area at row 2 with 3 rows
                // covers rows 2 to 4, and one starting at row 4 overlaps it. The first row overlap
                // returns at once, so "row" wins over any "col".
                if (a.getR() <= b.getR() + b.getRc() - 1 && b.getR() <= a.getR() + a.getRc() - 1) {
                    return "row";
                }
                // "col" is only remembered, because a later pair can still return "row".
                if (a.getC() <= b.getC() + b.getCc() - 1 && b.getC() <= a.getC() + a.getCc() - 1) {
                    result = "col";
                }
            }
        }
        return result;
    }

    /**
     * The sheet cell where an area's data starts: the area's first cell moved by the start position, given as
     * "col:row" offsets from it.
     */
    public static Point getAbsolutePosPoint(String areaRange, String startPosition) {
        CellArea area = new CellArea(areaRange);
        int col = area.getC();
        int row = area.getR();
        // A start position without ":" leaves the area's first cell. Both parts must be integers,
        // otherwise parseInt throws. For example, an area at column 1, row 2 with "2:3" gives
        // column 3, row 5.
        if (startPosition != null && startPosition.contains(":")) {
            String[] offsets = startPosition.split(":");
            col += Integer.parseInt(offsets[0].trim());
            row += Integer.parseInt(offsets[1].trim());
        }
        return new Point(col, row);
    }

    /**
     * Copies of the cells placed on the sheet: each cell's row and column, counted inside an area, moved by the
     * area's start point (x the column, y the row).
     */
    public static List<ECell> getRealECells(List<ECell> cells, Point startPoint) {
        List<ECell> result = new ArrayList<>(cells == null ? 0 : cells.size());
        if (cells == null) {
            return result;
        }
        for (ECell cell : cells) {
            // The ECell constructor takes row before column, so y moves the row and x moves the
            // column.
            ECell real = new ECell(cell.getRow() + startPoint.y, cell.getCol() + startPoint.x, cell.getValue());
            real.setFloatCell(cell.isFloatCell());
            real.setChangeVal(cell.isChangeVal());
            // The user object is carried over only when present, and it is the same object, not a
            // copy.
            if (cell.getUserObject() != null) {
                real.setUserObject(cell.getUserObject());
            }
            result.add(real);
        }
        return result;
    }

    /**
     * How many property lines the dimensions show in all.
     */
    public static int getPropertyCount(Map<String, List<PropertyObj>> dimPropertys, List<String> dims) {
        return DimPropertyHelper.getPropertyCount(dimPropertys, dims);
    }
}
