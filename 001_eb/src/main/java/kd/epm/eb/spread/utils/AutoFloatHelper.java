package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Lays the members of the float dimensions of a fixed report's floating areas into the report: an area that
 * floats on rows (0) gets a row for each member combination, one that floats on columns (1) a column. A float
 * line is a line of the area whose cells carry the "scope" of a float dimension (the template's float cells and
 * the lines laid out from them). A new line is inserted below the float's last line; the areas after it move on,
 * and an area beside it on the same lines gets an empty line. The report's sheet, its areas (cells, header
 * members, ranges) and, unless the report is being exported, the spread are kept in step.
 */
public class AutoFloatHelper {

    private final IFormView view;
    private final IEbSpreadManager spreadManager;
    private final ISpreadContainer spreadContainer;
    /**
     * The report is written to a file: only its model changes, the spread is built from it afterwards.
     */
    private final boolean export;
    /**
     * Members show by name until another display type is set.
     */
    private int memberDisplayType = MemberDisplayTypeEnum.NAME.getIndex();
    private String actionType;
    /**
     * The sheet rows (or columns) inserted, as they stand after the last insert.
     */
    private final Set<Integer> insertedRowCols = new TreeSet<>();
    /**
     * Keyed by sheet position, so a cell changed twice is sent once, in its last state; insertion
     * order is kept.
     */
    private final Map<String, ECell> changedCells = new LinkedHashMap<>(16);
    private IModelCacheHelper modelCacheHelper;

    public AutoFloatHelper(IFormView view, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer) {
        this(view, spreadManager, spreadContainer, false);
    }

    public AutoFloatHelper(IFormView view, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer, boolean export) {
        this.view = view;
        this.spreadManager = spreadManager;
        this.spreadContainer = spreadContainer;
        this.export = export;
    }

    public IFormView getView() {
        return view;
    }

    public void setMemberDisplayType(int memberDisplayType) {
        this.memberDisplayType = memberDisplayType;
    }

    /**
     * What the caller does: "insertFloatRows" inserts the lines as given (blank ones too), without skipping the
     * members a float already shows.
     */
    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public Set<Integer> getInsertedRowCols() {
        return insertedRowCols;
    }

    // ---------------------------------------------------------------- float by the cube's members

    /**
     * Gives each float the lines of the member combinations the cube holds for it (those it shows already are
     * kept, empty float lines are filled first). At most maxLines lines are added in all, or in each area when
     * refreshAllAreas (areas sharing lines are laid out together).
     */
    public void autoFloatByMember(List<FloatRows> floatRowsList, int maxLines, boolean refreshAllAreas) {
        if (floatRowsList == null || spreadManager == null || spreadManager.getMultiAreaManager() == null) {
            return;
        }
        int added = 0;
        for (FloatRows floatRows : floatRowsList) {
            MultiAreaManager area = findArea(floatRows.getNumber());
            // Unknown areas and floats without dimensions or rows are skipped.
            if (area == null || floatRows.getFloatDims() == null || floatRows.getFloatDims().isEmpty() || floatRows.getFloatRows() == null) {
                continue;
            }
            // With refreshAllAreas the limit counts per area. Otherwise lines added in earlier
            // areas count against it.
            if (refreshAllAreas) {
                added = 0;
            }
            // Here only 0 floats on rows, while setValueIntoSpreadManager treats only 1 as
            // columns.
            boolean isRow = area.getFloatonWhere() == 0;
            // The float's lines are found by its first dimension only, within the seq-th run of
            // adjacent lines.
            List<Integer> lines = floatLines(area, floatRows.getFloatDims().get(0), floatRows.getSeq(), isRow);
            if (lines.isEmpty()) {
                continue;
            }
            // The float cells' places are read from the first line and used for every line of the
            // float.
            List<Integer> positions = positions(area, lines.get(0), floatRows.getFloatDims(), isRow);
            Set<List<String>> shown = new HashSet<>(16);
            LinkedList<Integer> emptyLines = new LinkedList<>();
            for (Integer line : lines) {
                List<String> numbers = numbersOn(area, line, positions, isRow);
                // A line whose float cells are all empty is reused before any line is inserted.
                if (numbers.stream().allMatch(n -> n == null || n.isEmpty())) {
                    emptyLines.add(line);
                } else {
                    shown.add(numbers);
                }
            }
            int lastLine = lines.get(lines.size() - 1);
            for (FloatRows.FloatRow floatRow : floatRows.getFloatRows()) {
                // maxLines of 0 or less means no limit. Once it is reached the loop stops, even
                // while empty lines remain.
                if (maxLines > 0 && added >= maxLines) {
                    break;
                }
                // Set.add fails for combinations already shown and for repeats within the list, so
                // each combination goes in once.
                if (floatRow.getColItems() == null || !shown.add(floatRow.getColItems())) {
                    continue;
                }
                int line;
                if (!emptyLines.isEmpty()) {
                    line = emptyLines.poll();
                } else {
                    // Inserting only after the float's last line leaves the queued empty lines,
                    // all above it, at their indexes.
                    line = lastLine + 1;
                    insertLine(area, line, lastLine, isRow);
                    lastLine = line;
                    added++;
                }
                // Dimensions without a float cell on the line are left out.
                for (int k = 0; k < positions.size() && k < floatRow.getColItems().size(); k++) {
                    if (positions.get(k) == null) {
                        continue;
                    }
                    String dim = floatRows.getFloatDims().get(k);
                    String number = floatRow.getColItems().get(k);
                    // The member is looked up in the area's view of the dimension. Without a
                    // member, the given name or else the number is shown, and the cell counts as a
                    // leaf.
                    Member member = cache() == null ? null : cache().getMember(dim, viewId(area, dim), number);
                    String name = member != null ? member.getName()
                            : floatRow.getColItemNames() != null && floatRow.getColItemNames().size() > k ? floatRow.getColItemNames().get(k) : number;
                    setMember(area, line, positions.get(k), dim, number, name, member == null ? null : member.getSimpleName(),
                            member == null || member.isLeaf(), isRow);
                }
            }
        }
        // One send for all areas.
        flush();
    }

    // ---------------------------------------------------------------- members put in a float cell

    /**
     * Puts members in the float cell at (row, col) of the sheet: the first in the cell itself (none clears it),
     * each further one in a new line below it (the other float cells of a new line stay empty); members that
     * the float shows already are skipped, except when inserting float rows.
     */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager area, int row, int col, boolean toSpread) {
        // Only the "insertFloatRows" action keeps members the float already shows.
        setValueIntoSpreadManager(members, area, row, col, toSpread, !"insertFloatRows".equals(actionType));
    }

    /**
     * As above; toSpread sends the changes to the spread, skipShown leaves out the members the float shows
     * already.
     */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager area, int row, int col, boolean toSpread, boolean skipShown) {
        if (area == null || area.getAreaRange() == null) {
            return;
        }
        // Sheet coordinates become coordinates within the area.
        int relRow = row - area.getAreaRange().getY_start();
        int relCol = col - area.getAreaRange().getX_start();
        ECell scopeCell = area.getScopeCell(relRow, relCol);
        if (scopeCell == null) {
            return;
        }
        // Any float direction other than 1 is taken as rows.
        boolean isRow = area.getFloatonWhere() != 1;
        String dim = ((IRowColDimensionEntry) scopeCell.getUserObject("scope")).getDimension().getNumber();
        int line = isRow ? relRow : relCol;
        int position = isRow ? relCol : relRow;
        // No members clears the cell: empty number and text, and no header member.
        if (members == null || members.isEmpty()) {
            setMember(area, line, position, dim, "", "", null, true, isRow);
        } else {
            Set<String> shown = new HashSet<>(16);
            if (skipShown) {
                // Numbers on the dimension's other lines, in all its runs. The cell's own line is
                // left out because its member is replaced.
                for (Integer other : floatLines(area, dim, -1, isRow)) {
                    if (other != line) {
                        shown.add(numberAt(area, other, position, isRow));
                    }
                }
            }
            Member first = members.get(0);
            // A blank number counts as a leaf.
            setMember(area, line, position, dim, first.getNumber(), first.getName(), first.getSimpleName(), first.isLeaf() || first.getNumber() == null || first.getNumber().isEmpty(), isRow);
            // The first member always goes into the cell, shown elsewhere or not.
            shown.add(first.getNumber());
            int last = line;
            for (int i = 1; i < members.size(); i++) {
                Member member = members.get(i);
                boolean blank = member.getNumber() == null || member.getNumber().isEmpty();
                // Blank members are never skipped. Repeats within the list are skipped like
                // members shown elsewhere.
                if (skipShown && !blank && !shown.add(member.getNumber())) {
                    continue;
                }
                insertLine(area, last + 1, line, isRow);
                last++;
                setMember(area, last, position, dim, member.getNumber(), member.getName(), member.getSimpleName(), blank || member.isLeaf(), isRow);
            }
        }
        if (toSpread) {
            flush();
        } else {
            // Cell values are dropped here, but inserted lines were already sent to the spread by
            // insertLine unless exporting.
            changedCells.clear();
        }
    }

    /**
     * The attributes of the float cell of an area at (row, col) counted from the area's first cell: its scope
     * (the float dimension's entry), range type and the member it shows; null when it is no float cell.
     */
    public static UserObject getFloatCellUserObject(MultiAreaManager area, int row, int col) {
        if (area == null) {
            return null;
        }
        ECell cell = area.getScopeCell(row, col);
        return cell == null ? null : cell.getUserObject();
    }

    // ---------------------------------------------------------------- areas

    /**
     * "row" when two areas of the report share sheet rows (lie side by side), else "col" when two share
     * columns (lie one above the other), else null.
     */
    public String checkRowColOverlap() {
        List<MultiAreaManager> areas = areas();
        String result = null;
        for (int i = 0; i < areas.size(); i++) {
            for (int j = i + 1; j < areas.size(); j++) {
                RangeModel a = areas.get(i).getAreaRange();
                RangeModel b = areas.get(j).getAreaRange();
                // Areas without a range take no part.
                if (a == null || b == null) {
                    continue;
                }
                // The ranges are closed, so areas on rows 2-5 and 5-8 share row 5. A shared row
                // returns at once; "col" is kept only in case no pair shares rows.
                if (a.getY_start() <= b.getY_end() && b.getY_start() <= a.getY_end()) {
                    return "row";
                }
                if (a.getX_start() <= b.getX_end() && b.getX_start() <= a.getX_end()) {
                    result = "col";
                }
            }
        }
        return result;
    }

    /**
     * The areas that start below the area's last row.
     */
    public List<MultiAreaManager> getListOfBottomAreas(MultiAreaManager area) {
        List<MultiAreaManager> result = new ArrayList<>(4);
        for (MultiAreaManager other : areas()) {
            // Only areas starting strictly after the last row count; an area without a range has
            // none.
            if (other != area && other.getAreaRange() != null && area.getAreaRange() != null
                    && other.getAreaRange().getY_start() > area.getAreaRange().getY_end()) {
                result.add(other);
            }
        }
        return result;
    }

    /**
     * The areas that start right of the area's last column.
     */
    public List<MultiAreaManager> getListOfRightAreas(MultiAreaManager area) {
        List<MultiAreaManager> result = new ArrayList<>(4);
        for (MultiAreaManager other : areas()) {
            if (other != area && other.getAreaRange() != null && area.getAreaRange() != null
                    && other.getAreaRange().getX_start() > area.getAreaRange().getX_end()) {
                result.add(other);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- internals

    private List<MultiAreaManager> areas() {
        return spreadManager == null || spreadManager.getMultiAreaManager() == null ? Collections.emptyList() : spreadManager.getMultiAreaManager();
    }

    private MultiAreaManager findArea(String areaIndex) {
        for (MultiAreaManager area : areas()) {
            if (areaIndex != null && areaIndex.equals(area.getAreaIndex())) {
                return area;
            }
        }
        return null;
    }

    private IModelCacheHelper cache() {
        // The cache is looked up once per helper. Without a model id it stays null and is sought
        // again on the next call.
        if (modelCacheHelper == null && spreadManager != null) {
            Long modelId = spreadManager instanceof EbSpreadManager ? ((EbSpreadManager) spreadManager).getModelId()
                    : spreadManager.getModelobj() == null ? null : spreadManager.getModelobj().getId();
            modelCacheHelper = modelId == null ? null : ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    private Long viewId(MultiAreaManager area, String dim) {
        return DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(), dim, area.getAreaIndex());
    }

    private static String scopeDim(ECell cell) {
        Object scope = cell == null ? null : cell.getUserObject("scope");
        if (scope instanceof IRowColDimensionEntry && ((IRowColDimensionEntry) scope).getDimension() != null) {
            return ((IRowColDimensionEntry) scope).getDimension().getNumber();
        }
        return null;
    }

    /**
     * The lines of the area (counted from its first line) whose cells hold a float cell of the dimension; of
     * the seq-th run of adjacent such lines when seq is not negative (the float of that index), else all.
     */
    private static List<Integer> floatLines(MultiAreaManager area, String dim, int seq, boolean isRow) {
        TreeSet<Integer> found = new TreeSet<>();
        area.getData().getDataSheet().iteratorECells(cell -> {
            // dim must not be null.
            if (cell != null && dim.equals(scopeDim(cell))) {
                found.add(isRow ? cell.getRow() : cell.getCol());
            }
        });
        List<List<Integer>> runs = new ArrayList<>(2);
        for (Integer line : found) {
            if (runs.isEmpty() || runs.get(runs.size() - 1).get(runs.get(runs.size() - 1).size() - 1) != line - 1) {
                runs.add(new ArrayList<>(8));
            }
            runs.get(runs.size() - 1).add(line);
        }
        if (runs.isEmpty()) {
            return new ArrayList<>(0);
        }
        if (seq < 0) {
            return new ArrayList<>(found);
        }
        // A seq past the last run gives the last run: seq 5 above gives [9, 10].
        return runs.get(Math.min(seq, runs.size() - 1));
    }

    /**
     * Where on a float line the float cell of each dimension lies (null for one it has none of).
     */
    private static List<Integer> positions(MultiAreaManager area, int line, List<String> dims, boolean isRow) {
        Map<String, Integer> byDim = new HashMap<>(8);
        List<ECell> cells = isRow ? area.getData().getDataSheet().getRow(line) : column(area.getData().getDataSheet(), line);
        if (cells != null) {
            for (ECell cell : cells) {
                String dim = scopeDim(cell);
                if (dim != null) {
                    // The first float cell of a dimension on the line gives its place.
                    byDim.putIfAbsent(dim, isRow ? cell.getCol() : cell.getRow());
                }
            }
        }
        List<Integer> result = new ArrayList<>(dims.size());
        dims.forEach(dim -> result.add(byDim.get(dim)));
        return result;
    }

    private static List<ECell> column(ISheet sheet, int col) {
        List<ECell> cells = new ArrayList<>(16);
        for (int r = 0; r < sheet.getRealMaxRows(); r++) {
            ECell cell = sheet.getECellNotAdd(r, col);
            if (cell != null) {
                cells.add(cell);
            }
        }
        return cells;
    }

    private static String numberAt(MultiAreaManager area, int line, int position, boolean isRow) {
        ECell cell = isRow ? area.getData().getDataSheet().getECellNotAdd(line, position) : area.getData().getDataSheet().getECellNotAdd(position, line);
        Object number = cell == null ? null : cell.getUserObject("number");
        // Null when there is no cell or it holds no number.
        return number == null ? null : String.valueOf(number);
    }

    private static List<String> numbersOn(MultiAreaManager area, int line, List<Integer> positions, boolean isRow) {
        List<String> numbers = new ArrayList<>(positions.size());
        positions.forEach(p -> numbers.add(p == null ? null : numberAt(area, line, p, isRow)));
        return numbers;
    }

    private String displayText(String number, String name, String simpleName) {
        // An empty number shows nothing, whatever the name.
        if (number == null || number.isEmpty()) {
            return "";
        }
        // The simple name falls back to the name when it is missing.
        String shortName = simpleName == null || simpleName.isEmpty() ? name : simpleName;
        if (memberDisplayType == MemberDisplayTypeEnum.NUMBER.getIndex()) {
            return number;
        } else if (memberDisplayType == MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex()) {
            // Number "1001" and name "Cash" show as "1001 Cash".
            return number + " " + name;
        } else if (memberDisplayType == MemberDisplayTypeEnum.SIMPLENAME.getIndex()) {
            return shortName;
        } else if (memberDisplayType == MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex()) {
            return number + " " + shortName;
        }
        // By name, or by number when there is no name; other display types show this too.
        return name == null ? number : name;
    }

    /**
     * Shows a member (an empty number for none) in the float cell at (line, position) of the area: the area's
     * cell, its header member of that line and the report's sheet cell.
     */
    private void setMember(MultiAreaManager area, int line, int position, String dim, String number, String name, String simpleName,
            boolean leaf, boolean isRow) {
        int relRow = isRow ? line : position;
        int relCol = isRow ? position : line;
        String text = displayText(number, name, simpleName);
        ECell cell = area.getData().getDataSheet().getECell(relRow, relCol);
        cell.setFloatCell(true);
        cell.setValue(text);
        cell.setUserObject("dimNumber", dim);
        // Empty rather than null, so the cell reads as a float cell without a member.
        cell.setUserObject("number", number == null ? "" : number);
        cell.setUserObject("name", name == null ? "" : name);
        cell.setChangeVal(true);

        List<String> dims = isRow ? area.getRowpartitionDims() : area.getColpartitionDims();
        List<List<CellDimMember>> lineMembers = isRow ? area.getRowpartitionDimMems() : area.getColpartitionDimMems();
        int index = dims.indexOf(dim);
        // Header members are kept only for the area's partition dimensions. The list grows to
        // reach the line, and the line's list is padded with nulls to one per dimension.
        if (index >= 0) {
            while (lineMembers.size() <= line) {
                lineMembers.add(new ArrayList<>(dims.size()));
            }
            List<CellDimMember> members = lineMembers.get(line);
            while (members.size() < dims.size()) {
                members.add(null);
            }
            // An empty number clears the line's header member.
            members.set(index, number == null || number.isEmpty() ? null : new CellDimMember(leaf, number));
        }

        if (spreadManager.getEbook() != null) {
            // The report's sheet 0 cell lies at the area's start plus the relative place.
            ECell sheetCell = spreadManager.getEbook().getSheet(0).getECell(area.getAreaRange().getY_start() + relRow, area.getAreaRange().getX_start() + relCol);
            sheetCell.setValue(text);
            // The sheet cell gets its own copy of the attribute map, not the area cell's map.
            sheetCell.setUserObject(new HashMap<>(cell.getUserObject()));
            sheetCell.setFloatCell(true);
            changedCells.put(sheetCell.getPos(), sheetCell);
        }
    }

    /**
     * Inserts a line into the area at the given line (counted from its first line), laid out like the model
     * line: the same float cells (without members) and header members (without those of the float cells).
     */
    private void insertLine(MultiAreaManager area, int line, int modelLine, boolean isRow) {
        RangeModel range = area.getAreaRange();
        // The index of the line in the report's sheet.
        int sheetLine = (isRow ? range.getY_start() : range.getX_start()) + line;
        for (MultiAreaManager other : areas()) {
            RangeModel r = other.getAreaRange();
            if (r == null) {
                continue;
            }
            int start = isRow ? r.getY_start() : r.getX_start();
            int end = isRow ? r.getY_end() : r.getX_end();
            if (other == area) {
                insertInArea(other, line, modelLine, isRow);
            } else if (start >= sheetLine) {
                moveArea(other, isRow);
            } else if (end >= sheetLine) {
                insertInArea(other, sheetLine - start, -1, isRow);
            }
        }
        if (spreadManager.getEbook() != null) {
            insert(spreadManager.getEbook().getSheet(0), sheetLine, isRow);
        }
        // Earlier inserts at or past the new line move on by one. {5, 8} with an insert at 6
        // becomes {5, 6, 9}.
        Set<Integer> moved = new TreeSet<>();
        insertedRowCols.forEach(i -> moved.add(i >= sheetLine ? i + 1 : i));
        insertedRowCols.clear();
        insertedRowCols.addAll(moved);
        insertedRowCols.add(sheetLine);
        // The changed cells are re-keyed by their positions after the insert, so a key always
        // names the cell's current place.
        Map<String, ECell> cells = new LinkedHashMap<>(changedCells);
        changedCells.clear();
        cells.values().forEach(c -> changedCells.put(c.getPos(), c));
        // The spread gets the insert at once, ahead of the cell values sent by flush.
        if (!export && spreadContainer != null) {
            if (isRow) {
                spreadContainer.insertRowCol(Collections.singletonList(sheetLine), null, true);
            } else {
                spreadContainer.insertRowCol(null, Collections.singletonList(sheetLine), true);
            }
        }
    }

    private static void insertInArea(MultiAreaManager area, int line, int modelLine, boolean isRow) {
        ISheet sheet = area.getData().getDataSheet();
        insert(sheet, line, isRow);
        if (modelLine >= 0) {
            // A model line at or past the insert point has moved on by one: with an insert at 3,
            // model 5 is now 6 and model 2 stays.
            int model = modelLine >= line ? modelLine + 1 : modelLine;
            List<ECell> modelCells = isRow ? sheet.getRow(model) : column(sheet, model);
            if (modelCells != null) {
                // A copy is walked because the sheet is written to in the loop.
                for (ECell modelCell : new ArrayList<>(modelCells)) {
                    // Only float cells (those with a scope) are copied; the line's other cells
                    // stay empty.
                    if (modelCell == null || modelCell.getUserObject("scope") == null) {
                        continue;
                    }
                    ECell cell = isRow ? sheet.getECell(line, modelCell.getCol()) : sheet.getECell(modelCell.getRow(), line);
                    // The scope and other attributes are kept, while number and name are dropped
                    // so no member shows.
                    Map<String, Object> userObject = new HashMap<>(modelCell.getUserObject());
                    userObject.remove("number");
                    userObject.remove("name");
                    cell.setUserObject(userObject);
                    cell.setFloatCell(true);
                    cell.setValue("");
                }
            }
        }
        List<List<CellDimMember>> lineMembers = isRow ? area.getRowpartitionDimMems() : area.getColpartitionDimMems();
        List<CellDimMember> members = new ArrayList<>(8);
        // The model line's header members are copied, except those of the float cells' dimensions.
        // Without a model line the new line gets an empty list.
        if (modelLine >= 0 && modelLine < lineMembers.size() && lineMembers.get(modelLine) != null) {
            members.addAll(lineMembers.get(modelLine));
            List<String> dims = isRow ? area.getRowpartitionDims() : area.getColpartitionDims();
            List<ECell> newCells = isRow ? sheet.getRow(line) : column(sheet, line);
            if (newCells != null) {
                for (ECell cell : newCells) {
                    int index = dims.indexOf(scopeDim(cell));
                    if (index >= 0 && index < members.size()) {
                        members.set(index, null);
                    }
                }
            }
        }
        // An insert past the end of the list appends.
        lineMembers.add(Math.min(line, lineMembers.size()), members);
        RangeModel range = area.getAreaRange();
        if (isRow) {
            range.setY_end(range.getY_end() + 1);
        } else {
            range.setX_end(range.getX_end() + 1);
        }
        Integer[] end = area.getValueAreaEnd();
        if (end != null && end.length >= 4) {
            // Entries 0 and 2 grow for rows, 1 and 3 for columns.
            end[isRow ? 0 : 1] = end[isRow ? 0 : 1] + 1;
            end[isRow ? 2 : 3] = end[isRow ? 2 : 3] + 1;
        }
    }

    private static void moveArea(MultiAreaManager area, boolean isRow) {
        RangeModel range = area.getAreaRange();
        MultiAreaManager.ValueArea start = area.getValueAreaStart();
        if (isRow) {
            range.setY_start(range.getY_start() + 1);
            range.setY_end(range.getY_end() + 1);
            start.setRow_start(start.getRow_start() + 1);
            start.setData_row_start(start.getData_row_start() + 1);
        } else {
            range.setX_start(range.getX_start() + 1);
            range.setX_end(range.getX_end() + 1);
            start.setCol_start(start.getCol_start() + 1);
            start.setData_col_start(start.getData_col_start() + 1);
        }
        Integer[] end = area.getValueAreaEnd();
        if (end != null && end.length >= 2) {
            end[isRow ? 0 : 1] = end[isRow ? 0 : 1] + 1;
        }
        if (end != null && end.length >= 4) {
            end[isRow ? 2 : 3] = end[isRow ? 2 : 3] + 1;
        }
    }

    /**
     * Inserts an empty row (or column) into a sheet at the index; the cells after it move on.
     */
    private static void insert(ISheet sheet, int index, boolean isRow) {
        List<List<ECell>> table = sheet.getTable();
        if (isRow) {
            // An index past the table's end is ignored; at the end it appends.
            if (index > table.size()) {
                return;
            }
            table.add(index, new ArrayList<>(16));
            // Cells after the new row get their new row index.
            for (int r = index + 1; r < table.size(); r++) {
                if (table.get(r) != null) {
                    for (ECell cell : table.get(r)) {
                        if (cell != null) {
                            cell.setRow(r);
                        }
                    }
                }
            }
            // A maximum of 0 is left unset.
            if (sheet.getMaxRowCount() > 0) {
                sheet.setMaxRowCount(sheet.getMaxRowCount() + 1);
            }
        } else {
            for (List<ECell> cells : table) {
                // Rows too short to reach the index are left as they are.
                if (cells == null || index > cells.size()) {
                    continue;
                }
                cells.add(index, null);
                for (int c = index + 1; c < cells.size(); c++) {
                    if (cells.get(c) != null) {
                        cells.get(c).setCol(c);
                    }
                }
            }
            if (sheet.getMaxColumnCount() > 0) {
                sheet.setMaxColumnCount(sheet.getMaxColumnCount() + 1);
            }
        }
    }

    /**
     * Sends the cells changed since the last send to the spread.
     */
    private void flush() {
        // When exporting nothing is sent, but the changes are still cleared.
        if (!export && spreadContainer != null && !changedCells.isEmpty()) {
            spreadContainer.updateCellValue2(new ArrayList<>(changedCells.values()));
        }
        changedCells.clear();
    }
}
