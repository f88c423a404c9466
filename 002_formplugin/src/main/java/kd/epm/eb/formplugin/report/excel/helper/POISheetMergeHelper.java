/*
 * Copies every sheet of one workbook into a streaming SXSSF workbook; mergeWorkBook creates each
 * target sheet under the source sheet's name. For each sheet it brings over XSSF pictures, default
 * sizes, merged regions and a freeze pane. Then, row by row, it copies row styles, heights, cell
 * values, cell styles, comments and column widths, and collects row and column outline levels.
 * Styles are first looked up in the caller's styleMap, so passing one map across calls lets
 * identical styles share one entry in the base workbook. Outline groups must be set before rows
 * are flushed to disk, which fixes the order of grouping and flushing at the end of each row.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFPicture;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;

public class POISheetMergeHelper {

    /**
     * Copies the value of fromCell into cell, which must be an SXSSFCell or the cast throws. The
     * type is set first for every non-formula type, while formulas are copied as formula text
     * through copyCtCellFormulaValue. Types outside the listed cases leave the target untouched.
     */
    public static void copyCellValue(Cell cell, Cell fromCell) {

        CellType cellType = fromCell.getCellType();
        SXSSFCell toCell  = (SXSSFCell)cell;

        if (cellType != CellType.FORMULA) {
            toCell.setCellType(cellType);
        }

        switch (cellType) {
            case STRING:
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            case FORMULA:
                copyCtCellFormulaValue(fromCell,toCell);
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case ERROR:
                toCell.setCellValue(fromCell.getErrorCellValue());
                break;
            case BLANK:
                toCell.setBlank();
                break;
            default:

                break;
        }
    }

    private static void copyCtCellFormulaValue(Cell fromCell, Cell toCell) {
        updateCtCellFormulaValue(toCell,fromCell.getCellFormula());
    }

    /**
     * Does nothing for a null formula. The old formula is removed before the new one is set, and
     * any failure while setting it is swallowed so that one bad formula does not stop the copy.
     */
    private static void updateCtCellFormulaValue(Cell cell, String shiftedFormula) {
        if(shiftedFormula != null){
            try{
                cell.removeFormula();
                cell.setCellFormula(shiftedFormula);
            } catch(Exception e){
                // 公式无法设置时忽略
            }
        }
    }

    /**
     * baseWorkBook must produce SXSSFSheet instances and every source style must be an
     * XSSFCellStyle, since both are cast. styleMap maps a key of style hashCode, '#' and font
     * hashCode to a style index in baseWorkBook, and it is filled as new styles are cloned. A
     * workbookType equal to dynamic, in any letter case, adds thin borders to newly cloned cell
     * styles.
     */
    public static void mergeWorkBook(Workbook baseWorkBook, Workbook fromWorkBook, String workbookType, Map<String,Short> styleMap) {
        for (Sheet fromSheet : fromWorkBook) {

            int lastRowNum = fromSheet.getLastRowNum();

            // POI rejects a sheet name that already exists in baseWorkBook, so merging two
            // workbooks with a shared sheet name fails here.
            SXSSFSheet sheet = (SXSSFSheet) baseWorkBook.createSheet(fromSheet.getSheetName());

            //导出图片,需要自己的drawing
            SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
            Drawing<?> fromSheetDrawingPatriarch = fromSheet.getDrawingPatriarch();
            if(fromSheetDrawingPatriarch!=null){
                Iterator<?> iterator = fromSheetDrawingPatriarch.iterator();
                while (iterator.hasNext()) {
                    Shape shape = (Shape) iterator.next();
                    // Only XSSF pictures are copied, each reusing the source anchor so it keeps
                    // its position; other shapes in the drawing are skipped.
                    ClientAnchor anchor = (ClientAnchor) shape.getAnchor();
                    //保存图片
                    if (shape instanceof XSSFPicture) {
                        XSSFPicture xssfPicture = (XSSFPicture) shape;
                        XSSFPictureData pictureData = xssfPicture.getPictureData();
                        int pictureType = xssfPicture.getPictureData().getPictureType();
                        //添加一张图片，然后能取到 index，再创建 sxssf picture
                        int pictureIndex = baseWorkBook.addPicture(pictureData.getData(), pictureType);
                        SXSSFPicture picture = drawingPatriarch.createPicture(anchor, pictureIndex);
                        picture.setNoFill(xssfPicture.isNoFill());
                    }
                }
            }

            //默认列宽
            int defaultColumnWidth = fromSheet.getDefaultColumnWidth();
            //默认行高
            short defaultRowHeight = fromSheet.getDefaultRowHeight();
            float defaultRowHeightInPoints = fromSheet.getDefaultRowHeightInPoints();
            sheet.setDefaultColumnWidth(defaultColumnWidth);
            sheet.setDefaultRowHeight(defaultRowHeight);
            sheet.setDefaultRowHeightInPoints(defaultRowHeightInPoints);

            // 只处理有效的单元格合并区域
            List<CellRangeAddress> mergedRegions = fromSheet.getMergedRegions();
            // Regions the target rejects, such as ones overlapping a region already added, throw
            // and are skipped so the remaining regions are still copied.
            for (CellRangeAddress mergedRegion : mergedRegions) {
                try {
                    sheet.addMergedRegion(mergedRegion);
                } catch (Exception e) {
                    // 无效的合并区域忽略
                }
            }

            // 当前行、列、分隔模式
            PaneInformation paneInformation = fromSheet.getPaneInformation();
            // Only freeze panes are copied, and a split pane without freezing is left out. The
            // vertical split position is the column split and the horizontal one is the row split,
            // matching the argument order of createFreezePane.
            if (paneInformation != null) {
                boolean freezePane = paneInformation.isFreezePane();
                if(freezePane){
                    short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
                    short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
                    short horizontalSplitTopRow = paneInformation.getHorizontalSplitTopRow();
                    short verticalSplitLeftColumn = paneInformation.getVerticalSplitLeftColumn();
                    sheet.createFreezePane(verticalSplitPosition, horizontalSplitPosition, verticalSplitLeftColumn, horizontalSplitTopRow);
                }
            }
            // These maps link an outline level to the row or column indexes at that level, and
            // each level later becomes one group from its first to its last index. A map set to
            // null after it is applied is not applied a second time.
            Map<Integer,Set<Integer>> colGroupLevelMap = new HashMap<>(16);
            Map<Integer,Set<Integer>> rowGroupLevelMap = new HashMap<>(16);

            for (Row fromRow : fromSheet) {
                // Rows without cells are skipped (getLastCellNum returns -1 for them), so the
                // target has no row at that index while other rows keep their original numbers.
                if (fromRow == null || fromRow.getLastCellNum() <1) {
                    continue;
                }

                int rowIndex = fromRow.getRowNum();
                Row row = sheet.createRow(rowIndex);


                CellStyle fromRowStyle = fromRow.getRowStyle();
                if (fromRowStyle != null) {
                    // The cache key joins the style hashCode and its font hashCode, so any row,
                    // column or cell style with the same pair reuses the index stored for the
                    // first one.
                    int  fromHashCode = fromRowStyle.hashCode();
                    XSSFFont fromFont = ((XSSFCellStyle)fromRowStyle).getFont();
                    int fromFontHashCode = fromFont.hashCode();
                    Short index = styleMap.get(fromHashCode+"#"+fromFontHashCode);
                    if(index==null){
                        CellStyle rowStyle  = baseWorkBook.createCellStyle();
                        rowStyle.cloneStyleFrom(fromRowStyle);
                        row.setRowStyle(rowStyle);
                        styleMap.put(fromHashCode+"#"+fromFontHashCode,rowStyle.getIndex());
                    }else{
                        CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                        row.setRowStyle(cellStyleAt);
                    }
                }
                //copy rowHeight
                short height = fromRow.getHeight();
                row.setHeight(height);

                //add group
                int outlineLevel = fromRow.getOutlineLevel();
                if(outlineLevel>0 && rowGroupLevelMap!=null){
                    // Rows arrive in ascending order, so this set's insertion order puts the
                    // lowest index first and the highest last.
                    Set<Integer> integers = rowGroupLevelMap.computeIfAbsent(outlineLevel, (t) -> {return new LinkedHashSet<>(16);});
                    integers.add(rowIndex);
                }



                int colIndex = 0;
                for (Cell fromCell : fromRow) {
                    if (fromCell == null) {
                        continue;
                    }

                    colIndex = fromCell.getColumnIndex();

                    // 复制列样式
                    CellStyle fromColumnStyle = fromSheet.getColumnStyle(colIndex);
                    // The column style and width are applied again for every cell of the column in
                    // every row; the styleMap lookup keeps this from creating a new style each
                    // time.
                    if(fromColumnStyle!=null){
                        Integer fromHashCode = fromColumnStyle.hashCode();
                        XSSFFont fromFont = ((XSSFCellStyle) fromColumnStyle).getFont();
                        int fromFontHashCode = fromFont.hashCode();
                        Short index = styleMap.get(fromHashCode+"#"+fromFontHashCode);
                        if(index==null){
                            CellStyle cellStyle = baseWorkBook.createCellStyle();
                            cellStyle.cloneStyleFrom(fromColumnStyle);
                            sheet.setDefaultColumnStyle(colIndex,cellStyle);
                            styleMap.put(fromHashCode+"#"+fromFontHashCode,cellStyle.getIndex());
                        }else{

                            CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                            sheet.setDefaultColumnStyle(colIndex,cellStyleAt);
                        }
                    }



                    // The target cell keeps the source column index, so gaps between cells stay
                    // the same.
                    Cell cell = row.createCell(colIndex);
                    //设置cell值
                    copyCellValue(cell, fromCell);

                    // 复制cell样式
                    CellStyle fromCellStyle = fromCell.getCellStyle();
                    if (fromCellStyle != null) {
                        int fromHashCode = fromCellStyle.hashCode();
                        XSSFFont fromFont = ((XSSFCellStyle) fromCellStyle).getFont();
                        int fromFontHashCode = fromFont.hashCode();
                        Short index = styleMap.get(fromHashCode+"#"+fromFontHashCode);
                        //已缓存的样式直接复用
                        if(index==null){
                            // Borders are added only when a style is newly cloned; a key already
                            // in styleMap returns the stored style unchanged.
                            CellStyle cellStyle = baseWorkBook.createCellStyle();
                            cellStyle.cloneStyleFrom(fromCellStyle);
                            // 动态表导出时补充细边框
                            if ("dynamic".equalsIgnoreCase(workbookType)) {
                                cellStyle.setBorderRight(BorderStyle.THIN);
                                cellStyle.setBorderLeft(BorderStyle.THIN);
                                cellStyle.setBorderTop(BorderStyle.THIN);
                                cellStyle.setBorderBottom(BorderStyle.THIN);
                            }
                            cell.setCellStyle(cellStyle);
                            styleMap.put(fromHashCode+"#"+fromFontHashCode,cellStyle.getIndex());
                        }else{
                            CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                            cell.setCellStyle(cellStyleAt);
                        }
                    }

                    sheet.setColumnWidth(colIndex, fromSheet.getColumnWidth(colIndex));

                    // 复制cell注解
                    Comment fromCellComment = fromCell.getCellComment();
                    if (fromCellComment != null) {
                        ClientAnchor clientAnchor = fromCellComment.getClientAnchor();
                        // The comment anchor is rebuilt field by field from the source anchor and
                        // created through this sheet's drawing, so the comment stays on the same
                        // cells.
                        XSSFClientAnchor  xssfClientAnchor = new XSSFClientAnchor();
                        xssfClientAnchor.setDx1(clientAnchor.getDx1());
                        xssfClientAnchor.setDx2(clientAnchor.getDx2());
                        xssfClientAnchor.setDy1(clientAnchor.getDy1());
                        xssfClientAnchor.setDy2(clientAnchor.getDy2());
                        xssfClientAnchor.setCol1(clientAnchor.getCol1());
                        xssfClientAnchor.setCol2(clientAnchor.getCol2());
                        xssfClientAnchor.setRow1(clientAnchor.getRow1());
                        xssfClientAnchor.setRow2(clientAnchor.getRow2());
                        RichTextString text = fromCellComment.getString();
                        Comment cellComment = drawingPatriarch.createCellComment(xssfClientAnchor);
                        cellComment.setString(text);
                        cell.setCellComment(cellComment);
                    }

                    int columnOutlineLevel = fromSheet.getColumnOutlineLevel(colIndex);
                    if(columnOutlineLevel>0 &&colGroupLevelMap!=null){
                        // A TreeSet keeps column indexes sorted, because columns are seen row by
                        // row and can arrive out of order; e.g. level 1 columns 5, 2, 3 give one
                        // group from 2 to 5.
                        Set<Integer> integers = colGroupLevelMap.computeIfAbsent(columnOutlineLevel, (t) -> {return new TreeSet<>();});
                        integers.add(colIndex);
                    }
                }
                // 分组需在刷出行之前设置
                if(rowIndex>98){
                    // Past row 98 the groups gathered so far are applied and their maps set to
                    // null, so on long sheets the flush below, which uses the same threshold,
                    // always runs after grouping.
                    if (colGroupLevelMap!=null && colGroupLevelMap.size()>0){
                        for (Map.Entry<Integer, Set<Integer>> entry : colGroupLevelMap.entrySet()) {
                            List<Integer> value = new ArrayList<>(entry.getValue());
                            // Each level becomes one group from its first to its last recorded
                            // index, collapsed at the first index.
                            sheet.groupColumn(value.get(0).intValue(),value.get(value.size()-1).intValue());
                            sheet.setColumnGroupCollapsed(value.get(0).intValue(),true);
                        }
                        colGroupLevelMap=null;
                    }
                    if(rowGroupLevelMap!=null && rowGroupLevelMap.size()>0){
                        for (Map.Entry<Integer, Set<Integer>> entry : rowGroupLevelMap.entrySet()) {
                            List<Integer> value = new ArrayList<>(entry.getValue());
                            sheet.groupRow(value.get(0).intValue(),value.get(value.size()-1).intValue());
                            sheet.setRowGroupCollapsed(value.get(0).intValue(),true);
                        }
                        rowGroupLevelMap=null;
                    }
                }

                // For a sheet whose last row is 200 the threshold is 98, so flushing starts at row
                // 99, just after the grouping above. For a sheet whose last row is 40 the
                // threshold is 40 and no row exceeds it, so nothing is flushed here.
                if (rowIndex > Math.min(lastRowNum,98)) {
                    try {
                        // With no argument, flushRows writes out every row still held in memory,
                        // and those rows can then no longer be changed.
                        sheet.flushRows();
                    } catch (IOException e) {
                        // 刷出失败时忽略
                    }
                }
            }
            // Groups not applied inside the loop, as on sheets with at most 99 rows, are applied
            // here after all rows are copied.
            if (colGroupLevelMap!=null && colGroupLevelMap.size()>0){
                for (Map.Entry<Integer, Set<Integer>> entry : colGroupLevelMap.entrySet()) {
                    List<Integer> value = new ArrayList<>(entry.getValue());
                    sheet.groupColumn(value.get(0).intValue(),value.get(value.size()-1).intValue());
                    sheet.setColumnGroupCollapsed(value.get(0).intValue(),true);
                }
            }
            if(rowGroupLevelMap!=null && rowGroupLevelMap.size()>0){
                for (Map.Entry<Integer, Set<Integer>> entry : rowGroupLevelMap.entrySet()) {
                    List<Integer> value = new ArrayList<>(entry.getValue());
                    sheet.groupRow(value.get(0).intValue(),value.get(value.size()-1).intValue());
                    sheet.setRowGroupCollapsed(value.get(0).intValue(),true);
                }
            }
        }
    }
}
