/*
 * Lays out a report from a fixed template whose cells lie in rectangular areas, and finds the area
 * that holds a given cell. buildReportManager clears the book's first sheet and, for each area
 * setting with a range, builds a MultiAreaManager. It copies the area's template cells into the
 * area's own data sheet and, shifted by the area's first cell, into the report sheet. It then
 * reads the header members of each value row and column, takes the view point members and marks
 * float cells with their scope. getMembersWithFloat separately gathers every member that float
 * rows or columns may take. Each area manager is linked back to this one whenever the list is set
 * or read.
 */
package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

/**
 * The spread manager of a fixed report: its cells lie in the areas of the template, each with its own header
 * members (areaManager).
 */
public class FixSpreadManager extends EbSpreadManager {

    private static final long serialVersionUID = 1L;

    /**
     * Areas in template order. When ranges overlap, getAreaInfoByRowCol returns the earliest area.
     */
    private List<MultiAreaManager> areaManager = new ArrayList<>(8);
    /**
     * Replaced as a whole by each call to getMembersWithFloat.
     */
    private Map<String, Set<String>> floatMembers = new HashMap<>(8);

    public List<MultiAreaManager> getAreaManager() {
        // Every area is linked to this manager on each read, so any area handed out refers back to
        // it.
        areaManager.forEach(manager -> manager.setEbSpreadManager(this));
        return areaManager;
    }

    public void setAreaManager(List<MultiAreaManager> areaManager) {
        this.areaManager = areaManager;
        areaManager.forEach(manager -> manager.setEbSpreadManager(this));
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return getAreaManager();
    }

    /**
     * The first area whose range holds (row, col); the cell's place is counted from the area's first row and
     * column.
     */
    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        for (MultiAreaManager manager : getAreaManager()) {
            RangeModel range = manager.getAreaRange();
            if (range == null) {
                continue;
            }
            // Bounds are inclusive on both ends. For example, a range over rows 2..5 and columns
            // 1..3 holds (4, 3), and that cell's place in the area is (2, 2).
            if (row >= range.getY_start() && row <= range.getY_end() && col >= range.getX_start() && col <= range.getX_end()) {
                return new AreaInfo(manager, range.getY_start(), range.getX_start(), row - range.getY_start(), col - range.getX_start());
            }
        }
        return null;
    }

    @Override
    public Map<String, Set<String>> getFloatMembers() {
        return floatMembers;
    }

    public void setFloatMembers(Map<String, Set<String>> floatMembers) {
        this.floatMembers = floatMembers;
    }

    /**
     * The members the float rows or columns of the template's floating areas may take, by dimension number
     * (each member with its scope), kept as the report's float members.
     */
    public Map<String, Set<String>> getMembersWithFloat(FixTemplateModel templateModel) {
        Map<String, Set<String>> result = new HashMap<>(8);
        // The manager's own model id comes first, then the template's.
        Long id = getModelId() != null ? getModelId() : templateModel.getModelId();
        // With no model id there is no cache, so scope expansion is skipped and only the listed
        // member numbers are kept.
        IModelCacheHelper cache = id == null ? null : ModelCacheContext.getOrCreate(id);
        for (IMultiAreaSetting setting : templateModel.getAreaRanges()) {
            // A floatOnWhere of -1 marks an area without float rows or columns.
            if (setting.getFloatOnWhere() == -1 || setting.getFloatInfos() == null) {
                continue;
            }
            for (MultiAreaSetting.FloatInfo floatInfo : setting.getFloatInfos()) {
                if (floatInfo.getPartition() == null) {
                    continue;
                }
                for (IRowColDimensionEntry entry : floatInfo.getPartition().getRowColDimensionEntries()) {
                    if (entry.getDimension() == null || entry.getMembers() == null) {
                        continue;
                    }
                    String dimNumber = entry.getDimension().getNumber();
                    Long viewId = templateModel.getDimemsionViews() == null ? null : templateModel.getDimemsionViews().get(dimNumber);
                    // An insertion-ordered set per dimension: members listed by several areas or
                    // entries appear once, in first-seen order.
                    Set<String> numbers = result.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16));
                    for (IDimensionMember member : entry.getMembers()) {
                        numbers.add(member.getNumber());
                        // A scope above 0 also adds every member the cache returns for that member
                        // and scope in the dimension's view.
                        if (cache != null && member.getScope() > 0) {
                            List<Member> scoped = cache.getMember(dimNumber, viewId, member.getNumber(), member.getScope());
                            if (scoped != null) {
                                scoped.forEach(m -> numbers.add(m.getNumber()));
                            }
                        }
                    }
                }
            }
        }
        this.floatMembers = result;
        return result;
    }

    /**
     * Lays the report out from a fixed template: the page members, then each area at its range, with the header
     * members of its value rows and columns taken from the header cells of the area's sheet, its view point
     * members, and the scope of its float cells.
     */
    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        // Nothing is built or changed when there is no model cache, no book or no area list.
        IModelCacheHelper cache = modelCache(templateModel);
        if (cache == null || getEbook() == null || templateModel.getAreaRanges() == null) {
            return;
        }
        // The model object is taken from the template only when no model id is set yet.
        if (getModelId() == null) {
            initModelObj(templateModel);
        }
        // A copy of the template's views, or an empty map when the template has none.
        setDimemsionViews(templateModel.getDimemsionViews() == null ? new HashMap<>(0) : new HashMap<>(templateModel.getDimemsionViews()));
        if (templateModel.getFormulaMap() != null) {
            setFormulaMap(templateModel.getFormulaMap());
        }
        buildPageViewDims(templateModel);
        ISheet sheet = getEbook().getSheet(0);
        // The first sheet is emptied, so only what the areas write below remains on it.
        sheet.clear();
        List<MultiAreaManager> managers = new ArrayList<>(templateModel.getAreaRanges().size());
        for (int i = 0; i < templateModel.getAreaRanges().size(); i++) {
            IMultiAreaSetting setting = templateModel.getAreaRanges().get(i);
            // Settings without a range are skipped, so a manager's place in the list can differ
            // from its setting's index.
            if (setting.getAreaRange() != null) {
                managers.add(buildArea(cache, sheet, setting));
            }
        }
        setAreaManager(managers);
        // True as soon as any built area floats.
        setHasFloat(managers.stream().anyMatch(manager -> manager.getFloatonWhere() != -1));
        // The declared sizes only grow, to at least the rows and columns the cells really use.
        sheet.setMaxRowCount(Math.max(sheet.getMaxRowCount(), sheet.getRealMaxRows()));
        sheet.setMaxColumnCount(Math.max(sheet.getMaxColumnCount(), sheet.getRealMaxCols()));
        // The pending deletions refer to the old layout and are dropped.
        getToDeleteData().clear();
    }

    private MultiAreaManager buildArea(IModelCacheHelper cache, ISheet sheet, IMultiAreaSetting setting) {
        // The range is "first:last"; a single position makes a one-cell area. Element 0 of a
        // parsed position is added to template rows below and element 1 to columns.
        String[] ends = setting.getAreaRange().split(":");
        int[] from = parsePosition(ends[0]);
        int[] to = ends.length > 1 ? parsePosition(ends[1]) : from;
        // Row and column offsets, from the area's first cell, at which values start. The start
        // point below is stored the other way round, as "col:row".
        int[] dataStart = parseOffsets(setting.getStartPosition());
        MultiAreaManager manager = new MultiAreaManager();
        manager.setAreaIndex(ends[0]);
        manager.setAreaRange(new RangeModel(from[0], to[0], from[1], to[1]));
        manager.setStartpoint(dataStart[1] + ":" + dataStart[0]);
        manager.setFloatonWhere(setting.getFloatOnWhere());
        manager.setRowpartitionDims(new ArrayList<>(setting.getRowdims()));
        manager.setColpartitionDims(new ArrayList<>(setting.getColdims()));
        manager.setDimPropertys(setting.getDimPropertys());
        manager.setValueAreaStart(new MultiAreaManager.ValueArea(from[0], from[1], from[0] + dataStart[0], from[1] + dataStart[1]));
        // The last position followed by the area's extent minus one. For example, from (2, 1) to
        // (5, 3) gives {5, 3, 3, 2}.
        manager.setValueAreaEnd(new Integer[]{to[0], to[1], to[0] - from[0], to[1] - from[1]});
        ISheet areaSheet = setting.getAreaSheet();
        ISheet dataSheet = manager.getData().getDataSheet();
        dataSheet.setValueAreaRowStart(dataStart[0]);
        dataSheet.setValueAreaColStart(dataStart[1]);
        if (areaSheet != null) {
            // Each template cell is copied twice, at its own place in the area's data sheet and
            // shifted by the area's first cell in the report sheet. Both copies get their own map
            // of the cell's user objects.
            areaSheet.iteratorECells(cell -> {
                ECell copy = dataSheet.getECell(cell.getRow(), cell.getCol());
                copy.setValue(cell.getValue());
                copy.setUserObject(new HashMap<>(cell.getUserObject()));
                ECell target = sheet.getECell(from[0] + cell.getRow(), from[1] + cell.getCol());
                target.setUserObject(new HashMap<>(cell.getUserObject()));
                Object dimNumber = cell.getUserObject("dimnumber");
                Object number = cell.getUserObject("number");
                // A cell naming both a dimension and a member is written as a header. Any other
                // cell just takes its value.
                if (dimNumber != null && number != null) {
                    writeHeader(cache, target, String.valueOf(dimNumber), new CellDimMember(isLeaf(cache, String.valueOf(dimNumber), String.valueOf(number)), String.valueOf(number)));
                } else {
                    target.setValue(cell.getValue());
                }
            });
        }
        List<List<CellDimMember>> rowMems = new ArrayList<>(16);
        // One entry per area row. Rows before the value start get empty lists. For example, a
        // 4-row area whose values start at row offset 1 gives an empty list for row 0 and header
        // members for rows 1 to 3.
        for (int r = 0; r <= to[0] - from[0]; r++) {
            rowMems.add(r < dataStart[0] ? new ArrayList<>(0) : headerMembers(cache, areaSheet, setting.getRowdims(), r, dataStart[1], true));
        }
        List<List<CellDimMember>> colMems = new ArrayList<>(16);
        // Columns are built the same way, from the header rows above the value start.
        for (int c = 0; c <= to[1] - from[1]; c++) {
            colMems.add(c < dataStart[1] ? new ArrayList<>(0) : headerMembers(cache, areaSheet, setting.getColdims(), c, dataStart[0], false));
        }
        manager.setRowpartitionDimMems(rowMems);
        manager.setColpartitionDimMems(colMems);
        // A later entry for the same dimension replaces an earlier one.
        for (IViewPointDimensionEntry entry : setting.getAreaViewpointmembentry()) {
            if (entry.getDimension() != null && entry.getMember() != null) {
                manager.getViewPointDims().put(entry.getDimension().getNumber(), entry.getMember().getNumber());
            }
        }
        if (setting.getFloatOnWhere() != -1 && setting.getFloatInfos() != null) {
            for (MultiAreaSetting.FloatInfo floatInfo : setting.getFloatInfos()) {
                if (floatInfo.getPartition() == null) {
                    continue;
                }
                List<IRowColDimensionEntry> entries = floatInfo.getPartition().getRowColDimensionEntries();
                for (int k = 0; k < entries.size(); k++) {
                    // Each partition entry marks one cell of the data sheet: entry k sits at the
                    // float row offset and at the float column offset plus k.
                    ECell floatCell = dataSheet.getECell(floatInfo.getRow_offset(), floatInfo.getCol_offset() + k);
                    floatCell.setUserObject("scope", entries.get(k));
                    floatCell.setUserObject("rangeType", floatInfo.getRangeType());
                }
            }
        }
        return manager;
    }

    /**
     * The members of one value row (or column) of an area: for each dimension, the header cell of that
     * dimension before the value area on that row (or column); null where the area names none.
     */
    private List<CellDimMember> headerMembers(IModelCacheHelper cache, ISheet areaSheet, List<String> dims, int line, int headerEnd, boolean isRow) {
        // One slot per dimension, in the order of dims, left null when no header cell on this line
        // names that dimension.
        List<CellDimMember> members = new ArrayList<>(dims.size());
        for (String dim : dims) {
            CellDimMember found = null;
            // Scans header positions 0 to headerEnd - 1 along the line and stops at the first cell
            // whose dimension matches and which names a member.
            for (int h = 0; areaSheet != null && h < headerEnd && found == null; h++) {
                ECell cell = isRow ? areaSheet.getECellNotAdd(line, h) : areaSheet.getECellNotAdd(h, line);
                if (cell == null || !dim.equals(cell.getUserObject("dimnumber")) || cell.getUserObject("number") == null) {
                    continue;
                }
                String number = String.valueOf(cell.getUserObject("number"));
                boolean leaf = isLeaf(cache, dim, number);
                // A metric becomes a MetricCellDimMember: its data type comes from the model (0
                // when missing), its decimals from the cell (default 2) and its sign from the cell
                // (null when missing). Text that is not a number makes Integer.parseInt throw
                // NumberFormatException.
                if (METRIC.equals(dim)) {
                    Member metric = cache.getMember(dim, number);
                    if (metric != null) {
                        putDatatype(dim, metric);
                    }
                    Object decimal = cell.getUserObject("decimalnum");
                    Object sign = cell.getUserObject("sign");
                    found = new MetricCellDimMember(leaf, number, metric == null || metric.getDatatype() == null ? 0 : Integer.parseInt(metric.getDatatype()),
                            decimal == null ? 2 : Integer.parseInt(String.valueOf(decimal)), sign == null ? null : String.valueOf(sign));
                } else {
                    found = new CellDimMember(leaf, number);
                }
            }
            members.add(found);
        }
        return members;
    }

    private static boolean isLeaf(IModelCacheHelper cache, String dimNumber, String number) {
        Member member = cache.getMember(dimNumber, number);
        // A member the cache does not know counts as a leaf.
        return member == null || member.isLeaf();
    }

    /**
     * The row and column offsets where the values of an area start, from its start position "col:row" (offsets
     * from the area's first cell); (0, 0) when there is none.
     */
    private static int[] parseOffsets(String startPosition) {
        // Element 0 is the row offset and element 1 the column offset.
        int[] result = {0, 0};
        if (startPosition == null || startPosition.trim().isEmpty()) {
            return result;
        }
        // Colon or comma separates "col:row"; for example, "3:1" gives row offset 1 and column
        // offset 3, returned as {1, 3}.
        String[] parts = startPosition.trim().split("[:,]");
        if (parts.length < 2) {
            // Text without a separator is read as a position instead.
            return parsePosition(startPosition);
        }
        result[1] = Integer.parseInt(parts[0].trim());
        result[0] = Integer.parseInt(parts[1].trim());
        return result;
    }
}
