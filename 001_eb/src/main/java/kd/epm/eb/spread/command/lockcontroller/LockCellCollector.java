package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * What the lock (and style) rules share: the value cells of a report with the members each stands for (page, area view point
 * and area page members, then its row and column members), and the adding of a locked style over cells.
 */
public class LockCellCollector {

    /**
     * A value cell of a report: its place in the sheet and the members it stands for by dimension number.
     */
    public static class ValueCell {

        private final int row;
        private final int col;
        private final Map<String, String> members;
        private final List<CellDimMember> headerMembers;
        private final MultiAreaManager area;

        ValueCell(int row, int col, Map<String, String> members, List<CellDimMember> headerMembers, MultiAreaManager area) {
            this.row = row;
            this.col = col;
            this.members = members;
            this.headerMembers = headerMembers;
            this.area = area;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        public Map<String, String> getMembers() {
            return members;
        }

        /**
         * The row and column members of the cell (none of the page).
         */
        public List<CellDimMember> getHeaderMembers() {
            return headerMembers;
        }

        /**
         * The area of a fixed report the cell lies in; null in a dynamic report.
         */
        public MultiAreaManager getArea() {
            return area;
        }
    }

    private LockCellCollector() {
    }

    /**
     * Every value cell of the report: rows by columns of header members (dynamic), or of each area (fixed).
     */
    public static List<ValueCell> valueCells(SpreadLockContext context) {
        return valueCells(context.getEbSpreadManager());
    }

    public static List<ValueCell> valueCells(IEbSpreadManager manager) {
        List<ValueCell> cells = new ArrayList<>(64);
        // With no manager the list is empty, so a rule locks nothing.
        if (manager == null) {
            return cells;
        }
        // Page members go in first; later puts overwrite them, so area view point, area page, then
        // row and column members win for the same dimension.
        Map<String, String> pageMembers = new LinkedHashMap<>(16);
        for (Map.Entry<String, PageViewDimMember> entry : manager.getPageViewDims().entrySet()) {
            // A page dimension with no member number is left out, and sameMembers then treats that
            // dimension as matching.
            if (entry.getValue() != null && entry.getValue().getNumber() != null) {
                pageMembers.put(entry.getKey(), entry.getValue().getNumber());
            }
        }
        List<MultiAreaManager> areas = manager.getMultiAreaManager();
        // No areas means a dynamic report: every row key is crossed with every column key.
        if (areas == null || areas.isEmpty()) {
            // The TreeMap copies put the cells in sheet order, row by row; the keys are the sheet
            // row and column numbers.
            for (Map.Entry<Integer, List<CellDimMember>> row : new TreeMap<>(manager.getRowpartitionDimMems()).entrySet()) {
                for (Map.Entry<Integer, List<CellDimMember>> col : new TreeMap<>(manager.getColpartitionDimMems()).entrySet()) {
                    cells.add(newCell(row.getKey(), col.getKey(), pageMembers, manager.getRowpartitionDims(), row.getValue(),
                            manager.getColpartitionDims(), col.getValue(), null));
                }
            }
            return cells;
        }
        for (MultiAreaManager area : areas) {
            // An area with no range has no place in the sheet, so it gives no cells.
            if (area.getAreaRange() == null) {
                continue;
            }
            Map<String, String> areaMembers = new LinkedHashMap<>(pageMembers);
            areaMembers.putAll(area.getViewPointDims());
            for (Map.Entry<String, PageViewDimMember> entry : area.getAreaPageViewDims().entrySet()) {
                if (entry.getValue() != null && entry.getValue().getNumber() != null) {
                    areaMembers.put(entry.getKey(), entry.getValue().getNumber());
                }
            }
            // The header members of an area are listed from its first row and column; its values start at the
            // data start.
            int top = area.getAreaRange().getY_start();
            int left = area.getAreaRange().getX_start();
            // The header member lists are indexed from the area's first row and column. For
            // example, top 3 and data row start 5 give i from 2, sheet row 5. Math.max keeps a
            // data start before the area from giving a negative index.
            for (int i = Math.max(area.getValueAreaStart().getData_row_start() - top, 0); i < area.getRowpartitionDimMems().size(); i++) {
                for (int j = Math.max(area.getValueAreaStart().getData_col_start() - left, 0); j < area.getColpartitionDimMems().size(); j++) {
                    cells.add(newCell(top + i, left + j, areaMembers, area.getRowpartitionDims(), area.getRowpartitionDimMems().get(i),
                            area.getColpartitionDims(), area.getColpartitionDimMems().get(j), area));
                }
            }
        }
        return cells;
    }

    private static ValueCell newCell(int row, int col, Map<String, String> fixedMembers, List<String> rowDims, List<CellDimMember> rowMembers,
            List<String> colDims, List<CellDimMember> colMembers, MultiAreaManager area) {
        Map<String, String> members = new LinkedHashMap<>(fixedMembers);
        List<CellDimMember> headerMembers = new ArrayList<>(8);
        put(members, headerMembers, rowDims, rowMembers);
        put(members, headerMembers, colDims, colMembers);
        return new ValueCell(row, col, members, headerMembers, area);
    }

    private static void put(Map<String, String> members, List<CellDimMember> headerMembers, List<String> dims, List<CellDimMember> cellMembers) {
        // Stops at the shorter of the members and the dimensions; a null member list adds nothing.
        for (int i = 0; cellMembers != null && i < cellMembers.size() && i < dims.size(); i++) {
            CellDimMember member = cellMembers.get(i);
            if (member != null && member.getDimMemberNumber() != null) {
                // A dimension on both the row and the column keeps the column member, since
                // columns are put second; headerMembers keeps both.
                members.put(dims.get(i), member.getDimMemberNumber());
                headerMembers.add(member);
            }
        }
    }

    /**
     * Adds a locked style over the cells, one area for each run of neighbouring cells in a row.
     */
    public static void lock(SpreadLockContext context, Collection<ValueCell> cells) {
        lockAreas(context, toAreas(cells));
    }

    /**
     * The cells as areas, one for each run of neighbouring cells in a row.
     */
    public static List<CellArea> toAreas(Collection<ValueCell> cells) {
        // The sorted map and sets order rows and columns and drop a cell given twice.
        Map<Integer, TreeSet<Integer>> byRow = new TreeMap<>();
        for (ValueCell cell : cells) {
            byRow.computeIfAbsent(cell.getRow(), k -> new TreeSet<>()).add(cell.getCol());
        }
        List<CellArea> ranges = new ArrayList<>(byRow.size());
        for (Map.Entry<Integer, TreeSet<Integer>> row : byRow.entrySet()) {
            int start = -1;
            int last = -1;
            for (int col : row.getValue()) {
                // A gap closes the run. For example, columns 2, 3, 4 and 7 of row 5 give areas (5,
                // 2, 1, 3) and (5, 7, 1, 1).
                if (start >= 0 && col != last + 1) {
                    ranges.add(new CellArea(row.getKey(), start, 1, last - start + 1));
                    start = -1;
                }
                if (start < 0) {
                    start = col;
                }
                last = col;
            }
            // Every row here holds at least one column, so start is set and the last run is
            // closed.
            ranges.add(new CellArea(row.getKey(), start, 1, last - start + 1));
        }
        return ranges;
    }

    public static void lockAreas(SpreadLockContext context, List<CellArea> ranges) {
        // No cells adds no style.
        if (ranges.isEmpty()) {
            return;
        }
        // One style object is shared by all the ranges of this call.
        CellStyleInfo style = new CellStyleInfo();
        style.setL(Boolean.TRUE);
        context.getAreasStyles().add(new AreasStyle(ranges, style));
    }

    /**
     * The member cache of the report's model; null when the template names none.
     */
    public static IModelCacheHelper modelCache(SpreadLockContext context) {
        // The template model's own id comes first, and the base info's model id is the fallback.
        Long modelId = context.getTemplateModel() == null ? null : context.getTemplateModel().getModelId();
        if (modelId == null && context.getTemplateModel() != null && context.getTemplateModel().getTemplateBaseInfo() != null) {
            modelId = context.getTemplateModel().getTemplateBaseInfo().getModelID();
        }
        return modelId == null ? null : ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * Whether the cell's members are the given members (by id, in the given dimensions); a dimension the cell
     * has no member of, or an id of 0, matches.
     */
    public static boolean sameMembers(IModelCacheHelper cache, Map<String, String> cellMembers, String[] dims, long[] ids) {
        for (int i = 0; i < dims.length; i++) {
            String number = cellMembers.get(dims[i]);
            // An id of 0 or a cell without a member in that dimension leaves the dimension
            // unchecked.
            if (ids[i] == 0L || number == null) {
                continue;
            }
            Member member = cache.getMember(dims[i], number);
            // A number the cache does not know, or a member without an id, fails the match.
            if (member == null || member.getId() == null || member.getId() != ids[i]) {
                return false;
            }
        }
        return true;
    }
}
