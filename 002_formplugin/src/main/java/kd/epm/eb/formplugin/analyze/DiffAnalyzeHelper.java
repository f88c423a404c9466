package kd.epm.eb.formplugin.analyze;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DrillTypeEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * What the difference analysis commands share: the members a drill lays out, rows of members inserted under a
 * row header, the outline markers of the row headers, the cells sent to the spread, and the checks of a scheme.
 */
public class DiffAnalyzeHelper {

    private DiffAnalyzeHelper() {
    }

    /**
     * The styled cell at (row, col), or null when the sheet holds none (or a plain cell) there.
     */
    public static StyleCell getStyleCellNotAdd(ISheet sheet, int row, int col) {
        ECell cell = sheet == null ? null : sheet.getECellNotAdd(row, col);
        // A cell that is not a StyleCell also gives null, so callers fall back to the row member's
        // own values.
        return cell instanceof StyleCell ? (StyleCell) cell : null;
    }

    /**
     * The members of the range (a RangeEnum index) of a member in the dimension's view, in tree order, without
     * those the user has no permission on.
     */
    public static List<Member> getMember(IModelCacheHelper modelCacheHelper, IMemberPermCache memberPerm, String dimNumber, Long viewId,
            String memNumber, int range) {
        List<Member> result = new ArrayList<>(16);
        // Missing inputs give an empty list, never null. A null viewId is passed on as is.
        if (modelCacheHelper == null || dimNumber == null || memNumber == null) {
            return result;
        }
        List<Member> members = modelCacheHelper.getMemberSort(dimNumber, viewId, memNumber, range);
        if (members != null) {
            for (Member member : members) {
                // A null memberPerm means no permission filter. Null members are always dropped.
                if (member != null && (memberPerm == null || !memberPerm.isNoperm(dimNumber, member.getNumber()))) {
                    result.add(member);
                }
            }
        }
        return result;
    }

    /**
     * Of budget period members, those of the current and the next year (numbers "FY" and the year); all of them
     * when none is of those years.
     */
    public static List<Member> defaultCurrentNextYear(List<Member> members) {
        if (members == null || members.isEmpty()) {
            // Null or empty input is returned as is, so the result may be null.
            return members;
        }
        // Uses the system clock: with current year N, it keeps "FYN", "FY(N+1)" and the members
        // numbered below them.
        int year = LocalDate.now().getYear();
        String current = "FY" + year;
        String next = "FY" + (year + 1);
        List<Member> result = new ArrayList<>(members.size());
        for (Member member : members) {
            String number = member == null ? null : member.getNumber();
            if (number != null && (isOfYear(number, current) || isOfYear(number, next))) {
                result.add(member);
            }
        }
        // When no member is of those years, the full list is returned instead of an empty one.
        return result.isEmpty() ? members : result;
    }

    private static boolean isOfYear(String number, String year) {
        // The "." stops a number that only begins with the year text, such as the year followed by
        // more digits, from matching.
        return number.equals(year) || number.startsWith(year + ".");
    }

    /**
     * Sets the outline markers of every row header of the grid.
     */
    public static void refreshGroupNodeType(SpreadContainer spreadContainer, IDiffAnalyzeSpreadManager spreadManager) {
        List<DiffCellDimMember> rows = spreadManager.getRowCellDimMembers();
        if (rows == null || spreadManager.getEbook() == null) {
            return;
        }
        refreshGroupNodeType(spreadContainer, rows, 0, rows.size(), spreadManager.getEbook().getSheet(0));
    }

    /**
     * Sets the outline markers of count row headers from startRow: collapse for a row whose next row was laid
     * out under it, expand for any other row that is no leaf, none for a leaf.
     */
    public static void refreshGroupNodeType(SpreadContainer spreadContainer, List<DiffCellDimMember> rows, int startRow, int count, ISheet sheet) {
        if (spreadContainer == null || rows == null) {
            return;
        }
        List<CellGroupNodeInfo> nodes = new ArrayList<>(count);
        // The range is clipped to the rows that exist, so count may reach past the end.
        for (int r = Math.max(startRow, 0); r < startRow + count && r < rows.size(); r++) {
            DiffCellDimMember member = rows.get(r);
            if (member == null) {
                continue;
            }
            DiffCellDimMember next = r + 1 < rows.size() ? rows.get(r + 1) : null;
            int groupNode;
            // The next row counts as a child only when its parent is this very object, as
            // insertMemberRows sets it.
            if (next != null && next.getParent() == member) {
                groupNode = GroupNodeTypeEnum.COLLAPSE.getIndex();
            } else {
                groupNode = member.isIsleaf() ? GroupNodeTypeEnum.NONE.getIndex() : GroupNodeTypeEnum.EXPEND.getIndex();
            }
            StyleCell cell = getStyleCellNotAdd(sheet, r, 0);
            // The indent of the styled cell in the sheet wins over the value stored in the row
            // member.
            int level = cell != null ? cell.getTextIndent() : member.getTi();
            nodes.add(new CellGroupNodeInfo(r, 0, groupNode, member.getDrill(), level));
        }
        // The spread is not called when there is nothing to send.
        if (!nodes.isEmpty()) {
            spreadContainer.setGroupColNode(nodes);
        }
    }

    /**
     * Lays the members out in new rows right under the row: each row header stands for its member, under the
     * row's member (its upper dimension parent is the row when the member is of another dimension), one indent
     * deeper. Returns the new header cells (one a row), for the spread.
     */
    public static List<ECell> insertMemberRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer, int row, List<Member> members) {
        List<ECell> cells = new ArrayList<>(members == null ? 0 : members.size());
        List<DiffCellDimMember> rows = spreadManager.getRowCellDimMembers();
        // An empty member list or an out-of-range row gives an empty list and leaves the sheet and
        // rows unchanged.
        if (members == null || members.isEmpty() || rows == null || row < 0 || row >= rows.size() || spreadManager.getEbook() == null) {
            return cells;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        DiffCellDimMember parent = rows.get(row);
        StyleCell parentCell = getStyleCellNotAdd(sheet, row, 0);
        // New rows go one level deeper than the parent row. The level comes from the styled cell,
        // else getTi(), else 0; a parent at 2 gives children at 3.
        int indent = (parentCell != null ? parentCell.getTextIndent() : parent == null ? 0 : parent.getTi()) + 1;
        int at = row + 1;
        for (Member member : members) {
            // A member without a dimension takes the dimension of the parent row.
            String dimNumber = member.getDimension() != null ? member.getDimension().getNumber() : parent == null ? null : parent.getDimNumber();
            DiffCellDimMember cellMember = new DiffCellDimMember(dimNumber, member.getNumber(), member.isLeaf());
            if (parent != null) {
                cellMember.setParent(parent);
                // In the same dimension, the upper parent is inherited from the parent row; in
                // another dimension, it is the parent row itself. So it names the nearest ancestor
                // row of another dimension.
                cellMember.setUpperDimParent(parent.getDimNumber() != null && parent.getDimNumber().equals(dimNumber) ? parent.getUpperDimParent() : parent);
            }
            cellMember.setTi(indent);
            cellMember.setDrill(DrillTypeEnum.NONE.getIndex());
            // The sheet row and the rows list are grown together, so sheet row r keeps matching
            // rows.get(r).
            insertRow(sheet, at);
            // Math.min keeps the insert legal when the rows list is shorter than the sheet.
            rows.add(Math.min(at, rows.size()), cellMember);
            ECell cell = sheet.getECell(at, 0);
            cell.setValue(member.getName());
            cell.setUserObject("dimnumber", dimNumber);
            cell.setUserObject("number", member.getNumber());
            if (cell instanceof StyleCell) {
                ((StyleCell) cell).setTextIndent(indent);
            }
            cells.add(cell);
            // at advances, so the members keep their given order below the parent row.
            at++;
        }
        return cells;
    }

    private static void insertRow(ISheet sheet, int index) {
        List<List<ECell>> table = sheet.getTable();
        // An index past the end inserts nothing. An index equal to the size appends.
        if (index > table.size()) {
            return;
        }
        table.add(index, new ArrayList<>(16));
        // Each cell below the insert gets its stored row index moved down by one.
        for (int r = index + 1; r < table.size(); r++) {
            if (table.get(r) != null) {
                for (ECell cell : table.get(r)) {
                    if (cell != null) {
                        cell.setRow(r);
                    }
                }
            }
        }
        // The maximum row count is only raised when one is set.
        if (sheet.getMaxRowCount() > 0) {
            sheet.setMaxRowCount(sheet.getMaxRowCount() + 1);
        }
    }

    /**
     * Adds the cell, as the spread takes a value (row, column, value), to the cells to send.
     */
    public static void packageCells(List<Map<String, Object>> parameters, ECell cell) {
        // One map per cell, with the spread's R, C and V keys.
        Map<String, Object> valMap = new HashMap<>(3);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
        parameters.add(valMap);
    }

    /**
     * Checks a scheme before it is saved: it has columns, each named, and each custom column has an expression.
     */
    public static void validateSchemeEntity(DynamicObject scheme) {
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7", "epm-eb-formplugin"));
        }
        DynamicObjectCollection cols = scheme.getDynamicObjectCollection("entryentity");
        if (cols == null || cols.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("分析方案至少需要一列。", "DiffAnalyzePlugin_38", "epm-eb-formplugin"));
        }
        for (DynamicObject col : cols) {
            String name = col.getString("colname");
            if (name == null || name.trim().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("列名不能为空。", "DiffAnalyzePlugin_39", "epm-eb-formplugin"));
            }
            // coltype is checked for null before getInt reads it.
            if (col.get("coltype") != null && DataRowEnum.CUSTOM.getIndex() == col.getInt("coltype")) {
                Map<?, ?> config = col.getString("colconfigjson") == null ? null : JSON.parseObject(col.getString("colconfigjson"), Map.class);
                // The expression sits under "_EXPRESSION" in colconfigjson. A blank expression
                // counts as missing.
                Object expr = config == null ? null : config.get("_EXPRESSION");
                if (expr == null || String.valueOf(expr).trim().isEmpty()) {
                    throw new KDBizException(ResManager.loadResFormat("自定义列%1的公式不能为空。", "DiffAnalyzePlugin_40", "epm-eb-formplugin", name));
                }
            }
        }
    }

    /**
     * The strings of a drop event's arguments, a JSON list of the drop target and the dragged control.
     */
    public static String[] translateMessage(String text) {
        if (text == null || text.trim().isEmpty()) {
            // Null or blank text gives two empty strings.
            return new String[]{"", ""};
        }
        List<String> msg = JSON.parseArray(text, String.class);
        // The list is padded to at least two entries, so callers can read index 0 and 1. Extra
        // entries are kept.
        while (msg.size() < 2) {
            msg.add("");
        }
        return msg.toArray(new String[0]);
    }
}
