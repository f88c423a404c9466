package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * The formula cells of a template (its formula map: cell range -> {"formulaType", "preText"}): each shows its
 * prefix and the value of its formula (the data unit, the process's kind, the task or report process, the
 * entity or the model the report is filled in for), and follows the sheet when rows or columns are deleted.
 */
public class TemplateFormulaUtil {

    /**
     * Keys of each formula map value; the map key is the cell range.
     */
    public static final String FORMULA_TYPE = "formulaType";
    public static final String PRE_TEXT = "preText";

    /** 数据单位 */
    public static final String TYPE_DATAUNIT = "1";
    /** 编制类型 */
    public static final String TYPE_PROCESSTYPE = "2";
    /** 任务或报表流程 */
    public static final String TYPE_PROCESS = "3";
    /** 组织 */
    public static final String TYPE_ENTITY = "4";
    /** 体系 */
    public static final String TYPE_MODEL = "5";

    private static final TemplateFormulaUtil INSTANCE = new TemplateFormulaUtil();

    private TemplateFormulaUtil() {
    }

    public static TemplateFormulaUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Fills every formula area with its prefix and its formula's value.
     */
    public void replaceFormulaCellValue(ISpreadContainer container, Map<String, Map<String, String>> formulaMap, String processType,
                                        Long processId, String entityNumber, String dataUnit, Long modelId) {
        // Nothing to write without a container or formulas.
        if (container == null || formulaMap == null || formulaMap.isEmpty()) {
            return;
        }
        List<ECell> cells = new ArrayList<>(16);
        formulaMap.forEach((range, formula) -> {
            // Each range computes its own value, so types that query the database query once per
            // range.
            String value = getFormulaValue(dataUnit, formula.get(FORMULA_TYPE), processType, processId, entityNumber, modelId);
            // Only the first cell of each area gets the text. A missing prefix counts as empty.
            cells.addAll(getAllAreaCells(range, StringUtils.defaultString(formula.get(PRE_TEXT)) + value, false));
        });
        if (!cells.isEmpty()) {
            // All areas are written in one batch update.
            container.updateCellValue2(cells);
        }
    }

    /**
     * After the unit changed: the data unit formula areas show the new unit.
     */
    public void refreshUnitFormulaCell(ISpreadContainer container, Map<String, Map<String, String>> formulaMap, String dataUnit) {
        if (container == null || formulaMap == null || formulaMap.isEmpty()) {
            return;
        }
        List<ECell> cells = new ArrayList<>(16);
        formulaMap.forEach((range, formula) -> {
            // Only data unit areas change; other formula types keep their text.
            if (TYPE_DATAUNIT.equals(formula.get(FORMULA_TYPE))) {
                cells.addAll(getAllAreaCells(range, StringUtils.defaultString(formula.get(PRE_TEXT)) + getDataUnitName(dataUnit), false));
            }
        });
        if (!cells.isEmpty()) {
            container.updateCellValue2(cells);
        }
    }

    /**
     * The text a formula of the type shows; empty for an unknown type or when what it names is not found.
     */
    public String getFormulaValue(String dataUnit, String formulaType, String processType, Long processId, String entityNumber, Long modelId) {
        if (formulaType == null) {
            return "";
        }
        switch (formulaType) {
            case TYPE_DATAUNIT:
                return getDataUnitName(dataUnit);
            case TYPE_PROCESSTYPE:
                return getProcessTypeName(processType);
            case TYPE_PROCESS:
                return getProcessName(processType, processId);
            case TYPE_ENTITY:
                return getEntityName(entityNumber, modelId);
            case TYPE_MODEL:
                // The model is looked up by id on every call.
                return getName("epm_model", new QFilter("id", "=", modelId));
            default:
                return "";
        }
    }

    /**
     * The cells of the range that show the text: every cell when merged cells are divided, else the range's
     * first cell alone (the merged cell shows it).
     */
    public List<ECell> getAllAreaCells(String range, String text, boolean divideCell) {
        List<ECell> cells = new ArrayList<>(4);
        if (StringUtils.isBlank(range)) {
            return cells;
        }
        CellArea area = new CellArea(range);
        if (!divideCell) {
            cells.add(new ECell(area.getR(), area.getC(), text));
            return cells;
        }
        // Covers every cell of the area; a 2 x 3 area gives 6 cells.
        for (int r = area.getR(); r < area.getR() + area.getRc(); r++) {
            for (int c = area.getC(); c < area.getC() + area.getCc(); c++) {
                cells.add(new ECell(r, c, text));
            }
        }
        return cells;
    }

    /**
     * After rows and columns (sheet indexes) were deleted: formula areas below or right of them move up or left,
     * areas that lose rows or columns shrink, and areas wholly deleted leave the map.
     */
    public void updateFormulaMap(Map<String, Map<String, String>> formulaMap, List<Integer> rowIndexes, List<Integer> colIndexes) {
        if (formulaMap == null || formulaMap.isEmpty()) {
            return;
        }
        // A new map is built because the keys change; the original order is kept. If two areas end
        // up with the same range, the later one wins.
        Map<String, Map<String, String>> moved = new LinkedHashMap<>(formulaMap.size());
        formulaMap.forEach((range, formula) -> {
            CellArea area = new CellArea(range);
            int[] rows = shift(area.getR(), area.getRc(), rowIndexes);
            int[] cols = shift(area.getC(), area.getCc(), colIndexes);
            // An area whose rows or columns were all deleted is dropped.
            if (rows[1] > 0 && cols[1] > 0) {
                moved.put(toRange(rows[0], cols[0], rows[1], cols[1]), formula);
            }
        });
        // The caller's map is refilled in place, so other holders of it see the moved areas.
        formulaMap.clear();
        formulaMap.putAll(moved);
    }

    /**
     * The new start and count of a run of lines [start, start + count) once the deleted lines are gone.
     */
    private static int[] shift(int start, int count, List<Integer> deleted) {
        if (deleted == null || deleted.isEmpty()) {
            return new int[]{start, count};
        }
        // Deleted indexes are positions before the deletion. Example: start 5, count 3 (rows 5–7)
        // and deleted [2, 6, 9] give before 1 and inside 1, so the result is {4, 2}. A repeated
        // index is counted twice.
        int before = 0;
        int inside = 0;
        for (Integer index : deleted) {
            if (index == null) {
                continue;
            }
            if (index < start) {
                before++;
            } else if (index < start + count) {
                inside++;
            }
        }
        return new int[]{start - before, count - inside};
    }

    private static String toRange(int row, int col, int rowCount, int colCount) {
        String start = ECell.toPos(row, col);
        // A single-cell area is written as one position, without ':'.
        if (rowCount == 1 && colCount == 1) {
            return start;
        }
        // The end position is inclusive, hence the -1.
        return start + ":" + ECell.toPos(row + rowCount - 1, col + colCount - 1);
    }

    private static String getDataUnitName(String dataUnit) {
        if (dataUnit == null) {
            return "";
        }
        switch (dataUnit) {
            // "0" and "1" both show 元.
            case "0":
            case "1":
                return "元";
            case "2":
                return "千元";
            case "3":
                return "万元";
            case "4":
                return "百万";
            case "5":
                return "亿元";
            default:
                return "";
        }
    }

    private static String getProcessTypeName(String processType) {
        ProcessTypeEnum type = ProcessTypeEnum.getProcessTypeByNumber(processType);
        if (type == null) {
            return "";
        }
        switch (type) {
            case TASK:
                return "任务";
            case REPORT:
                return "报表";
            case RULE:
                return "规则";
            // Any other known process type shows 审核.
            default:
                return "审核";
        }
    }

    /**
     * The task's name of a task process, the template's name of a report process.
     */
    private static String getProcessName(String processType, Long processId) {
        // Null or 0 means there is no process to name.
        if (processId == null || processId == 0L) {
            return "";
        }
        // Every type other than report reads the task process.
        boolean report = ProcessTypeEnum.REPORT.getNumber().equals(processType);
        String entity = report ? "eb_reportprocess" : "eb_taskprocess";
        String field = report ? "template.name" : "task.name";
        DynamicObject row = QueryServiceHelper.queryOne(entity, field + " as name", new QFilter[]{new QFilter("id", "=", processId)});
        return row == null ? "" : StringUtils.defaultString(row.getString("name"));
    }

    private static String getEntityName(String entityNumber, Long modelId) {
        if (StringUtils.isEmpty(entityNumber)) {
            return "";
        }
        QFilter filter = new QFilter("number", "=", entityNumber);
        // Without a model, the first entity member with this number in any model gives the name.
        if (modelId != null && modelId != 0L) {
            filter.and(new QFilter("model", "=", modelId));
        }
        return getName("epm_entitymembertree", filter);
    }

    private static String getName(String entity, QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "name", new QFilter[]{filter});
        // A missing row or a null name gives an empty string.
        return row == null ? "" : StringUtils.defaultString(row.getString("name"));
    }
}
