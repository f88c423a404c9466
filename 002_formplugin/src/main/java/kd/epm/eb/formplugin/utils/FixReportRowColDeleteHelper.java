/*
 * Removes the rows and columns that row and column dimensions occupy inside each fixed template
 * area. It works on the live spreadsheet only when resolveSpread is set, and always on each area
 * manager's in-memory data sheet and coordinates. invokeDeleteRowCol sorts the template's areas
 * and uses isOnSameLine to confirm that an overlap reported across areas holds for every
 * neighbouring pair. It then walks the areas from last to first and calls deleteRowColDimArea for
 * each one. That call shrinks the area range, shifts the areas below or to the right, updates the
 * formula map and returns a data point that may have moved left. Floating areas then get their
 * background and F7 cell styles from that returned point.
 */
package kd.epm.eb.formplugin.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;

public class FixReportRowColDeleteHelper {

    private static Log log = LogFactory.getLog(FixReportRowColDeleteHelper.class);

    /**
     * Does nothing except write a log line when any collaborator is null, and returns quietly when
     * the template has no areas. The overlap flags can only become true when there are at least
     * two areas.
     */
    public static void invokeDeleteRowCol(ITemplateModel templateModel, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer, IFormView formView, boolean resolveSpread) {
        if (templateModel == null || spreadManager == null || spreadContainer == null || formView == null) {
            log.info("template is null {} or spreadManager is null:{},spreadContainer is null:{},formView is null:{}", (templateModel==null),(spreadManager==null),(spreadContainer==null),(formView==null));
            return;
        }
        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
        if (areaSettings == null || areaSettings.size() == 0) {
            return;
        }
        //处理行列重叠
        boolean deleteRow = false, deleteCol = false;
        // A template-wide overlap only counts if every adjacent pair of sorted areas lies on the
        // same band. The first pair that differs clears the flag and ends the scan. At most one of
        // the two flags can be set, because the overlap type is either "col" or "row". Example:
        // areas B2:D6 and F2:H6 with equal row-dimension counts and the same float direction keep
        // deleteRow true.
        if (areaSettings.size() > 1) {
            FixTemplateProcessHelper.sortAreas(areaSettings);
            String overlapType = FixTemplateProcessHelper.checkRowColOverlapOnAreas(templateModel.getAreaRanges());
            int dimSize = -1;
            int areaStart = -1, areaEnd = -1;
            if ("col".equals(overlapType)) {
                deleteCol = true;
            } else if ("row".equals(overlapType)) {
                deleteRow = true;
            }
            if (deleteCol || deleteRow) {
                for (int i = 0; i < areaSettings.size() - 1; i++) {
                    //区域1的行维度与区域2的行维度不同或者是否填充方式不同则不需要删行重叠
                    if (deleteRow) {
                        deleteRow = isOnSameLine(areaSettings.get(i), areaSettings.get(i + 1), true);
                        if (!deleteRow) {
                            break;
                        }
                    }
                    if (deleteCol) {
                        deleteCol = isOnSameLine(areaSettings.get(i), areaSettings.get(i + 1), false);
                        if (!deleteCol) {
                            break;
                        }
                    }
                }

            }
        }
        // Areas are handled from last to first. Only the area at index 0 receives the overlap
        // flags computed above. Every other area passes false, so deleteRowColDimArea decides for
        // it from the spread's own overlap check.
        for (int i = areaSettings.size() - 1; i >= 0; i--) {
            IMultiAreaSetting areaSetting = areaSettings.get(i);
            // The area index is the start cell of the range, e.g. "B3" for "B3:F10", and is
            // matched against each manager's area index.
            String areaIndex = areaSetting.getAreaRange().split(":")[0];
            MultiAreaManager areaManager = spreadManager.getMultiAreaManager().stream().filter(a -> areaIndex.equals(a.getAreaIndex())).findFirst().get();

            if (areaManager != null) {
                Map<String, List<PropertyObj>> propertyMap = areaManager.getDimPropertys();
                // dataPoint is the absolute start position of the data, with x used as the column
                // offset and y as the row offset by the styling code below.
                Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaManager.getAreaRange().toString(), areaSetting.getStartPosition());
                if (i == 0) {
                    dataPoint = deleteRowColDimArea(areaManager, areaSetting, dataPoint, propertyMap, deleteRow, deleteCol, formView, spreadManager, spreadContainer, resolveSpread);
                } else {
                    dataPoint = deleteRowColDimArea(areaManager, areaSetting, dataPoint, propertyMap, false, false, formView, spreadManager, spreadContainer, resolveSpread);
                }
                // Styling uses the point returned by the deletion, because a row-floating area
                // with reserved columns moves its data point left by the row-dimension count.
                if (areaSetting.getFloatInfos() != null && areaSetting.getFloatInfos().size() > 0) {
                    setFloatAreaStyle(areaManager, dataPoint, areaSetting, propertyMap, spreadContainer, resolveSpread);//添加浮动区域样式，维度个数取区域设置中的维度个数
                    setFloatCellF7Style(areaManager, dataPoint, spreadContainer, resolveSpread);//给值单元格设置样式以及F7
                }
            }
        }
    }

    /**
     * Maps each data-sheet cell to absolute spread coordinates by adding dataPoint, and skips
     * property cells. Floating cells become F7 cells, split by the isQuickAddNew user object; the
     * two lists differ only in the last setFListCells flag. Floating cells also become unlocked
     * 1x1 areas, while non-floating cells are reset. A floating cell with a null value is left out
     * of the value refresh but still gets F7 and style. Nothing reaches the spread unless
     * resolveSpread is true.
     */
    private static void setFloatCellF7Style(MultiAreaManager areaManager, Point dataPoint, ISpreadContainer spreadContainer, boolean resolveSpread) {

        List<ECell> floatcells = new ArrayList<>(16);
        List<ECell> floatF7cells = new ArrayList<>(16);
        List<ECell> floatF7cells_quickAddNew = new ArrayList<>(16);
        List<CellArea> floatF7Areas = new ArrayList<>(16);
        List<CellArea> fixMemberAreas = new ArrayList<>(16);
        areaManager.getData().getDataSheet().iteratorECells(cell -> {
            if (cell != null) {
                int absRow = cell.getRow() + dataPoint.y;
                int absCol = cell.getCol() + dataPoint.x;
                if (TemplateHelper.checkPropertyCell(cell)) {
                    return;
                }
                if (cell.isFloatCell()) {
                    ECell absCell = new ECell(absRow, absCol, cell.getValue());
                    if (cell.getValue() != null) {
                        floatcells.add(absCell);
                    }
                    if ("true".equals(cell.getUserObject("isQuickAddNew"))) {
                        floatF7cells_quickAddNew.add(absCell);
                    } else {
                        floatF7cells.add(absCell);
                    }
                    floatF7Areas.add(new CellArea(absRow, absCol, 1, 1));
                } else {//没加行列属性的固定点位维度
                    fixMemberAreas.add(new CellArea(absRow, absCol, 1, 1));
                }
            }
        });
        if (resolveSpread && floatF7cells.size() > 0) {
            spreadContainer.setFListCells(floatF7cells, true, false, false);
        }
        if (resolveSpread && floatF7cells_quickAddNew.size() > 0) {
            spreadContainer.setFListCells(floatF7cells_quickAddNew, true, false, true);
        }
        if (resolveSpread && fixMemberAreas.size() > 0) {
            spreadContainer.resetCell(fixMemberAreas);
        }
        // One style covers every floating cell: number format "@" and, when the area has no user
        // style, an empty background colour.
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(floatF7Areas);
        CellStyleInfo floatcellstyle = new CellStyleInfo();
        if (!areaManager.isUserStyle()) {
            floatcellstyle.setBkc("");
        }
        floatcellstyle.setFm("@");
        areasStyle.setStyle(floatcellstyle);
        if (resolveSpread) {
            spreadContainer.updateCellValue2(floatcells);//刷新值
            spreadContainer.unlockCells(floatF7Areas);
            spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
        }
    }

    /**
     * 浮动区域，设置背景颜色
     *
     * @param areaManager  区域
     * @param dataPoint    数据点
     * @param areaSetting  区域配置
     * @param propertyMap  维度属性
     * @param spreadContainer 单元格容器
     * @param resolveSpread 是否同步到表格
     */
    private static void setFloatAreaStyle(MultiAreaManager areaManager, Point dataPoint, IMultiAreaSetting areaSetting,
                                          Map<String, List<PropertyObj>> propertyMap, ISpreadContainer spreadContainer, boolean resolveSpread) {
        // 0：按行浮动，1：按列浮动
        boolean deleterowpartition = areaManager.getFloatonWhere() != 0;
        // deleterowpartition is false only for row floating (0) and deletecolpartition only for
        // column floating (1), so at most one block below builds an area. Any other value leaves
        // floatarea null and sets no style.
        boolean deletecolpartition = areaManager.getFloatonWhere() != 1;
        // Counts here come from the manager's partition dimension lists, plus the property rows
        // and columns that propertyMap holds for the setting's dimensions.
        int coldims = areaManager.getColpartitionDims().size();
        int rowdims = areaManager.getRowpartitionDims().size();
        if (propertyMap != null) {
            coldims += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            rowdims += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
        }
        CellArea floatarea = null;
        // For row floating, the block starts at the data point, runs down to the area's Y end and
        // is rowdims columns wide. Example: dataPoint (x=2, y=5), Y end 12 and rowdims 2 give 8
        // rows by 2 columns.
        if (!deleterowpartition) {//浮动区域背景色刷新
            floatarea = new CellArea(dataPoint.y, dataPoint.x, areaManager.getAreaRange().getY_end() - dataPoint.y + 1, rowdims);
        }
        if (!deletecolpartition) {
            // For column floating the block is coldims rows high and spans from dataPoint.x to
            // the area's X end.
            floatarea = new CellArea(dataPoint.y, dataPoint.x, coldims, areaManager.getAreaRange().getX_end() - dataPoint.x + 1);
        }
        if (floatarea != null) {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Lists.newArrayList(floatarea));
            CellStyleInfo cellStyle = new CellStyleInfo();
            if (!areaManager.isUserStyle()) {
                cellStyle.setBkc("");
            }
            areasStyle.setStyle(cellStyle);
            if (resolveSpread) {
                spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
            }
        }
    }

    /**
     * 删除区域中行列维度所占的行列
     */
    protected static Point deleteRowColDimArea(MultiAreaManager areaManager, IMultiAreaSetting areaSetting,
                                               Point dataPoint, Map<String, List<PropertyObj>> propertyMap, boolean deleteRow, boolean deleteCol,
                                               IFormView formView, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer, boolean resolveSpread) {
        // 0：按行浮动，1：按列浮动
        boolean isFloat = areaSetting.getFloatOnWhere() == 0
                || areaSetting.getFloatOnWhere() == 1;
        // Float direction 0 or 1 marks a floating area. For such an area, property counts are
        // added only to rowdims, while a fixed area adds them to both counts. rowdims is the
        // number of leading columns removed from the data sheet, and coldims the number of leading
        // rows.
        int coldims = areaSetting.getColdims().size();
        int rowdims = areaSetting.getRowdims().size();
        int colPropertyCount = 0;
        int rowPropertyCount = 0;
        if (propertyMap != null) {
            if (!isFloat) {
                coldims += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            }
            rowdims += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
        }
        CellArea cellArea = new CellArea(areaSetting.getAreaRange());
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(formView, spreadManager, spreadContainer);
        String overlapType = autoFloatHelper.checkRowColOverlap();
        // A flag passed in by the caller forces the deletion. Otherwise trailing rows (or columns)
        // are removed unless the spread reports a row (or column) overlap.
        boolean canDeleteRow = deleteRow ? deleteRow : !"row".equals(overlapType);
        boolean canDeleteCol = deleteCol ? deleteCol : !"col".equals(overlapType);
        Point newDataPoint = dataPoint;
        // For a fixed area, the spread call with false pairs with shrinking X by rowdims, and the
        // call with true pairs with shrinking Y by coldims. The data sheet then drops its first
        // rowdims columns and first coldims rows; each drop is guarded by a count check, so a
        // smaller sheet just stops shrinking. Example: rowdims 2 and coldims 1 turn a range ending
        // at H10 into one ending at F9.
        if (!isFloat) {
            if (resolveSpread) {
                spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.x, rowdims, false);
                spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
            }
            areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end() - rowdims);
            areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);
            cellArea.setCc(cellArea.getCc() - rowdims);
            cellArea.setRc(cellArea.getRc() - coldims);
            for (int i = 0; i < rowdims; i++) {
                if (areaManager.getData().getDataSheet().getMaxColumnCount() > 0) {
                    areaManager.getData().getDataSheet().delColumn(0);
                }
            }
            for (int i = 0; i < coldims; i++) {
                if (areaManager.getData().getDataSheet().getMaxRowCount() > 0) {
                    areaManager.getData().getDataSheet().delRow(0);
                }
            }
        } else {//浮动区域比较复杂，按行浮动时，前rowdims列为表头，下方的字段也要删除同样的列
            // Only row floating is handled here; for direction 1 this branch changes nothing, so
            // only the trailing row and column removal below applies.
            if (areaSetting.getFloatOnWhere() == 0) {
                String[] startPointSplit = areaManager.getStartpoint().split(":");
                boolean hasReservedFloatCols = Integer.parseInt(startPointSplit[0]) >= rowdims;//起始点列号不小于rowdims时，左侧已预留浮动列
                if (hasReservedFloatCols) {//左侧已预留出rowdims列
                    if (resolveSpread) {
                        spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);//rowdimcols非浮动，上方点位删除
                    }
                    //rowdimscols以下，rowdims个表头以内分为两块，一块是表头，一块是数据区，要删掉表头和数据区的相应列
                    CellArea cellArea_header = new CellArea(cellArea.getR(), cellArea.getC() + rowdims, dataPoint.y - cellArea.getR(), cellArea.getCc() - rowdims);
                    // The header block spans from the area top down to the row before the data
                    // point and starts rowdims columns right of the area's first column. The data
                    // block runs from the data point to the bottom across the full width. Columns
                    // go at dataPoint.x in the header but at dataPoint.x - rowdims in the data
                    // block.
                    CellArea cellArea_data = new CellArea(dataPoint.y, cellArea.getC(), cellArea.getRc() - cellArea_header.getRc(), cellArea.getCc());
                    if (resolveSpread) {
                        spreadContainer.fieldDeleteRowCol(cellArea_header, dataPoint.x, rowdims, false);
                        spreadContainer.fieldDeleteRowCol(cellArea_data, dataPoint.x - rowdims, rowdims, false);
                    }
                    //rowdims个左侧列是预留浮动列，所有rowdims列一起删除
                    areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end() - rowdims);
                    areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);
                    for (int i = 0; i < coldims; i++) {
                        if (areaManager.getData().getDataSheet().getMaxRowCount() > 0) {
                            areaManager.getData().getDataSheet().delRow(0);
                        }
                    }
                    cellArea.setRc(cellArea.getRc() - coldims);
                    // Only the first part of the start point, the one compared with rowdims above,
                    // moves left. Example: "3:2" with rowdims 2 becomes "1:2", and a data point
                    // (5, 4) becomes (3, 4).
                    areaManager.setStartpoint(Integer.parseInt(startPointSplit[0]) - rowdims + ":" + startPointSplit[1]);
                    newDataPoint = new Point(dataPoint.x - rowdims, dataPoint.y);
                } else {//左侧无预留出rowdims列
                    // Without reserved columns, only the coldims rows are removed. X end, the
                    // start point and the data point stay unchanged.
                    if (resolveSpread) {
                        spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);//rowdimcols非浮动，上方点位删除
                    }
                    areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);
                    for (int i = 0; i < coldims; i++) {
                        if (areaManager.getData().getDataSheet().getMaxRowCount() > 0) {
                            areaManager.getData().getDataSheet().delRow(0);
                        }
                    }
                    cellArea.setRc(cellArea.getRc() - coldims);
                }
            }
        }
        // Indexes of the rows just below the shrunken area, from highest to lowest. Example: with
        // Y end now 8 and coldims 2, the list is [10, 9]. The list stays empty when canDeleteRow
        // is false.
        List<Integer> rowIndexes = new ArrayList<>(coldims);
        if (canDeleteRow) {
            for (int i = coldims; i > 0; i--) {
                rowIndexes.add(i + areaManager.getAreaRange().getY_end());
            }
            if (resolveSpread) {
                spreadContainer.deleteRowCol(rowIndexes, null);
            }
            // Areas below move up by the number of removed rows, so their ranges keep matching the
            // spread.
            List<MultiAreaManager> bottomAreas = autoFloatHelper.getListOfBottomAreas(areaManager);//下方区域的坐标进行移动
            if (bottomAreas != null) {
                for (MultiAreaManager m : bottomAreas) {
                    m.getAreaRange().setY_start(m.getAreaRange().getY_start() - rowIndexes.size());
                    m.getAreaRange().setY_end(m.getAreaRange().getY_end() - rowIndexes.size());
                }
            }
        }
        // Same for the columns right of the area, using rowdims and the current X end. Example: X
        // end 5 and rowdims 2 give [7, 6], and areas to the right shift left by 2.
        List<Integer> colIndexes = new ArrayList<>(16);
        if (canDeleteCol) {//删除区域右侧的列
            for (int i = rowdims; i > 0; i--) {
                colIndexes.add(i + areaManager.getAreaRange().getX_end());
            }
            if (resolveSpread) {
                spreadContainer.deleteRowCol(null, colIndexes);
            }
            List<MultiAreaManager> rightAreas = autoFloatHelper.getListOfRightAreas(areaManager);//右侧区域的坐标要向左偏移
            if (rightAreas != null) {
                for (MultiAreaManager m : rightAreas) {
                    m.getAreaRange().setX_start(m.getAreaRange().getX_start() - colIndexes.size());
                    m.getAreaRange().setX_end(m.getAreaRange().getX_end() - colIndexes.size());
                }
            }
        }
        // Formula references are updated with both lists, either of which may be empty.
        TemplateFormulaUtil.getInstance().updateFormulaMap(spreadManager.getFormulaMap(), rowIndexes, colIndexes);//同步更新数据点公式
        // The returned point differs from dataPoint only for a row-floating area with reserved
        // columns.
        return newDataPoint;
    }

    /**
     * 是否处于同一行，可用于行方向验证，也可用于列方向验证
     *
     * @param setting1 区域1
     * @param setting2 区域2
     * @param isRow    是否按行判断
     * @return 区域1和区域2的行维度或列维度个数、浮动方向以及起止位置是否相同
     */
    public static boolean isOnSameLine(IMultiAreaSetting setting1, IMultiAreaSetting setting2, boolean isRow) {
        if (setting1 == null || setting2 == null) {
            return false;
        }
        int rowDims1 = setting1.getRowdims().size();
        int colDims1 = setting1.getColdims().size();
        int rowDims2 = setting2.getRowdims().size();
        int colDims2 = setting2.getColdims().size();
        // && binds tighter than ||. Row mode therefore needs equal row-dimension counts, column
        // mode needs equal column-dimension counts, and both need the same float direction.
        if ((isRow && rowDims1 != rowDims2 || !isRow && colDims1 != colDims2) || setting1.getFloatOnWhere() != setting2.getFloatOnWhere()) {
            return false;
        }
        // Each range is a "start:end" pair of cell references turned into points. Row mode needs
        // the same first and last row; column mode needs the same first and last column. Example:
        // B2:D6 and F2:H6 pass in row mode but fail in column mode.
        String[] range1 = setting1.getAreaRange().split(":");
        String[] range2 = setting2.getAreaRange().split(":");

        Point startPoint1 = ExcelUtils.pos2Point(range1[0]);
        Point startPoint2 = ExcelUtils.pos2Point(range2[0]);
        Point endPoint1 = ExcelUtils.pos2Point(range1[1]);
        Point endPoint2 = ExcelUtils.pos2Point(range2[1]);
        if (isRow) {
            if (startPoint1.y != startPoint2.y || (endPoint1.y != endPoint2.y)) {
                return false;
            }
        } else {
            if (startPoint1.x != startPoint2.x || (endPoint1.x != endPoint2.x)) {
                return false;
            }
        }
        return true;
    }
}
