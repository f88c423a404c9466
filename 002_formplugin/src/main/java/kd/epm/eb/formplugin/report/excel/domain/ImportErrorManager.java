/*
 * Collects import errors at three levels and turns the sheet and cell ones into error workbooks
 * keyed by file name. File-wide messages go into a flat list, while sheet-level and cell-level
 * messages go into maps keyed first by workbook index, then by sheet name. For each failing sheet,
 * writeTableData2ErrorWorkBook copies the data into a new sheet, shifted down one row if the sheet
 * has sheet errors and right one column if it has cell errors. buildErrorWorkBook then writes the
 * messages into that freed first row and first column in red, bold, wrapped text.
 * buildErrorWorkBook needs the workbook created by the earlier step, so the calls must come in
 * that order for each file.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataErrorInfo;
import kd.epm.eb.spread.report.excel.helper.POIHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportErrorManager {

    /**
     * 错误信息导出的工作簿，key为文件名
     *
     */
    Map<String, Workbook> errorWorkBookMap = new HashMap<>(16);

    /**
     * File-level messages only; they are the only ones hasErrorInfo looks at.
     */
    private final List<ReportImportDataErrorInfo> importDataErrorInfos = new ArrayList<>(16);

    /**
     * Workbook index, then sheet name, then the sheet-level messages for that sheet.
     */
    private final Map<Integer, Map<String, List<ReportImportDataErrorInfo>>> importDataSheetErrorInfosMap = new HashMap<>(16);

    /**
     * Same nesting as the sheet map, but each entry also carries the row and column it refers to.
     */
    private final Map<Integer, Map<String, List<ReportImportDataErrorInfo>>> importDataCellErrorInfosMap = new HashMap<>(16);

    /**
     * Returns the live map itself, so callers see workbooks added later and can change it.
     */
    public Map<String, Workbook> getErrorWorkBookMap() {
        return errorWorkBookMap;
    }

    /**
     * 添加错误信息
     * 
     * @param errorInfo 错误信息
     */
    public void addErrorInfo(String errorInfo) {
        // A file-level entry has no sheet name or position.
        ReportImportDataErrorInfo reportImportDataErrorInfo = new ReportImportDataErrorInfo(ReportImportDataErrorInfo.ErrorLevel.FILE, errorInfo);
        importDataErrorInfos.add(reportImportDataErrorInfo);
    }

    public void addSheetErrorInfo(Integer currentWorkbookIndex, String errorInfo, String sheetName) {

        // Sheet-level entries are stored at row 0 and column 0. Their placement comes from
        // buildErrorWorkBook, which writes them into row 0 of the sheet.
        ReportImportDataErrorInfo reportImportDataErrorInfo = new ReportImportDataErrorInfo(ReportImportDataErrorInfo.ErrorLevel.SHEET, errorInfo, sheetName, 0, 0);

        // computeIfAbsent creates the inner map and list on first use, and repeated messages for
        // the same sheet are appended rather than replaced.
        List<ReportImportDataErrorInfo> reportImportDataErrorInfos = importDataSheetErrorInfosMap
                .computeIfAbsent(currentWorkbookIndex, t -> new HashMap<>(16))
                .computeIfAbsent(sheetName, t -> new ArrayList<>(16));

        reportImportDataErrorInfos.add(reportImportDataErrorInfo);

    }

    public void addCellErrorInfo(Integer currentWorkbookIndex, String errorInfo, String sheetName, int rowIndex,
            int colIndex) {

        // The row index is relative to the table data. buildErrorWorkBook adds the same row offset
        // that writeTableData2ErrorWorkBook used, so each message lands beside its data row. The
        // column index is stored but not used when writing.
        ReportImportDataErrorInfo reportImportDataErrorInfo = new ReportImportDataErrorInfo(ReportImportDataErrorInfo.ErrorLevel.CELL, errorInfo, sheetName, rowIndex, colIndex);

        List<ReportImportDataErrorInfo> reportImportDataErrorInfos = importDataCellErrorInfosMap
                .computeIfAbsent(currentWorkbookIndex, t -> new HashMap<>(16))
                .computeIfAbsent(sheetName, t -> new ArrayList<>(16));

        reportImportDataErrorInfos.add(reportImportDataErrorInfo);

    }

    public boolean hasSheetOrCellErrorInfo(Integer currentWorkBookIndex, String sheetName) {

        return hasSheetErrorInfo(currentWorkBookIndex, sheetName) || hasCellErrorInfo(currentWorkBookIndex,
                sheetName);
    }

    /**
     * True only for file-level messages; sheet and cell errors do not make it true.
     */
    public boolean hasErrorInfo() {

        return CollectionUtils.isNotEmpty(importDataErrorInfos);
    }

    public boolean hasSheetErrorInfo(Integer currentWorkBookIndex, String sheetName) {

        // Returns false when no workbook has any sheet errors, when this workbook has none, or
        // when the sheet is absent or has an empty list.
        if (importDataSheetErrorInfosMap.size() == 0) {
            return false;
        }

        Map<String, List<ReportImportDataErrorInfo>> reportImportDataSheetErrorInfosMap = importDataSheetErrorInfosMap
                .get(currentWorkBookIndex);

        if (reportImportDataSheetErrorInfosMap != null && reportImportDataSheetErrorInfosMap.size() > 0) {

            List<ReportImportDataErrorInfo> reportImportDataErrorInfos = reportImportDataSheetErrorInfosMap
                    .get(sheetName);

            return CollectionUtils.isNotEmpty(reportImportDataErrorInfos);
        }

        return false;
    }

    public boolean hasCellErrorInfo(Integer currentWorkBookIndex, String sheetName) {

        if (importDataCellErrorInfosMap.size() == 0) {
            return false;
        }

        Map<String, List<ReportImportDataErrorInfo>> reportImportDataCellErrorInfosMap = importDataCellErrorInfosMap
                .get(currentWorkBookIndex);

        if (reportImportDataCellErrorInfosMap != null && reportImportDataCellErrorInfosMap.size() > 0) {

            List<ReportImportDataErrorInfo> reportImportDataErrorInfos = reportImportDataCellErrorInfosMap
                    .get(sheetName);

            return CollectionUtils.isNotEmpty(reportImportDataErrorInfos);
        }

        return false;
    }

    /**
     * 将当前sheet的数据写入到错误文件中
     */
    public void writeTableData2ErrorWorkBook(Integer currentWorkBookIndex, String fileName, String sheetName, List<List<ImportCell>> tableData ) {

        // Returns early when no sheet or cell errors exist for any workbook at all.
        if (importDataSheetErrorInfosMap.size() == 0 && importDataCellErrorInfosMap.size() == 0) {
            return;
        }

        //初始化 工作表管理
        ImportSheetManager importSheetManager = new ImportSheetManager(sheetName, tableData);
        DataFormatter formatter = new DataFormatter();

        Map<String, List<ReportImportDataErrorInfo>> reportImportDataSheetErrorInfosMap = importDataSheetErrorInfosMap
                .get(currentWorkBookIndex);
        Map<String, List<ReportImportDataErrorInfo>> reportImportDataCellErrorInfosMap = importDataCellErrorInfosMap
                .get(currentWorkBookIndex);


        // The empty default is replaced by whatever the map holds, which is null if the sheet is
        // absent; isNotEmpty treats null as empty, so both cases count as no errors.
        List<ReportImportDataErrorInfo> reportImportDataSheetErrorInfos = new ArrayList<>(16);
        if (reportImportDataSheetErrorInfosMap != null) {
            reportImportDataSheetErrorInfos = reportImportDataSheetErrorInfosMap.get(sheetName);
        }

        List<ReportImportDataErrorInfo> reportImportDataCellErrorInfos = new ArrayList<>(16);
        if (reportImportDataCellErrorInfosMap != null) {
            reportImportDataCellErrorInfos = reportImportDataCellErrorInfosMap.get(sheetName);
        }

        // Sheets without errors are never copied, so an error workbook holds only the sheets that
        // failed.
        boolean hasErrorInfo = CollectionUtils.isNotEmpty(reportImportDataSheetErrorInfos)
                || CollectionUtils.isNotEmpty(reportImportDataCellErrorInfos);

        if (hasErrorInfo) {
            // One XSSF workbook is created per file name and reused for every failing sheet of
            // that file.
            Workbook workbook = errorWorkBookMap.get(fileName);
            if (workbook == null) {
                workbook = new XSSFWorkbook();
                errorWorkBookMap.put(fileName, workbook);
            }

            // Apache POI rejects a second sheet with the same name, so each sheet name can be
            // written only once per file.
            Sheet sheet = workbook.createSheet(sheetName);
            // Example: with both kinds of errors, table cell (0,0) goes to Excel cell (1,1), which
            // leaves row 0 and column 0 free for messages.
            int rowOffset = 0, colOffset = 0;
            //是否有行偏移
            if (CollectionUtils.isNotEmpty(reportImportDataSheetErrorInfos)) {
                rowOffset = 1;
            }

            //是否有列偏移
            if (CollectionUtils.isNotEmpty(reportImportDataCellErrorInfos)) {
                colOffset = 1;
            }

            for (int rowIndex = 0; rowIndex < tableData.size(); rowIndex++) {
                List<ImportCell> colList = tableData.get(rowIndex);
                // Empty rows are skipped, but rowIndex still advances, so later rows keep their
                // positions and cell-error rows stay aligned.
                if (CollectionUtils.isEmpty(colList)) {
                    continue;
                }
                int excelRowIndex = rowIndex + rowOffset;
                Row row = sheet.getRow(excelRowIndex);
                if (row == null) {
                    row = sheet.createRow(excelRowIndex);
                }
                //写入具体数据
                for (int colIndex = 0; colIndex < colList.size(); colIndex++) {
                    // The blank test uses the value from ImportSheetManager, but the value written
                    // comes from the ImportCell through the DataFormatter. Blank cells are left
                    // uncreated.
                    String cellValue = importSheetManager.getCellValue(rowIndex, colIndex);
                    ImportCell importCell = colList.get(colIndex);
                    if (!StringUtils.isBlank(cellValue)) {
                        int excelColIndex = colIndex + colOffset;
                        Cell cell = row.getCell(excelColIndex);
                        if (cell == null) {
                            cell = row.createCell(excelColIndex);
                        }
                        cell.setCellValue(importCell.getDataValue(formatter));
                    }
                }

            }
        }


    }

    /**
     * A red, bold, wrapped style so long joined messages stay visible in the widened first column.
     */
    private CellStyle createErrorInfoStyle(Workbook workbook) {
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        //设置字体颜色为红色
        font.setColor(IndexedColors.RED.getIndex());
        //设置工作表字体加粗
        font.setBold(true);
        cellStyle.setFont(font);
        cellStyle.setWrapText(true);
        return cellStyle;
    }

    public void buildErrorWorkBook(String fileName, Integer currentWorkBookIndex) {

        // Also returns when no workbook exists for fileName, i.e. when
        // writeTableData2ErrorWorkBook created none for it.
        if (importDataSheetErrorInfosMap.size() == 0 && importDataCellErrorInfosMap.size() == 0) {
            return;
        }

        Map<String, List<ReportImportDataErrorInfo>> reportImportDataSheetErrorInfosMap = importDataSheetErrorInfosMap
                .get(currentWorkBookIndex);
        Map<String, List<ReportImportDataErrorInfo>> reportImportDataCellErrorInfosMap = importDataCellErrorInfosMap
                .get(currentWorkBookIndex);

        Workbook workbook = errorWorkBookMap.get(fileName);

        if (workbook == null) {
            return;
        }

        // Each call adds a new style and font to the workbook.
        CellStyle cellStyle = createErrorInfoStyle(workbook);

        boolean hasErrorInfo = false;

        if (reportImportDataSheetErrorInfosMap != null && reportImportDataSheetErrorInfosMap.size() > 0) {

            hasErrorInfo = true;

            for (Map.Entry<String, List<ReportImportDataErrorInfo>> entry : reportImportDataSheetErrorInfosMap
                    .entrySet()) {

                String sheetName = entry.getKey();
                List<ReportImportDataErrorInfo> value = entry.getValue();

                // All sheet-level messages for one sheet are joined with ';' into cell (0,0).
                List<String> errorInfos = value.stream().map(ReportImportDataErrorInfo::getErrorDesc)
                        .collect(Collectors.toList());

                Sheet sheet = workbook.getSheet(sheetName);
                if (sheet == null) {
                    sheet = workbook.createSheet(sheetName);
                }
                // Widens column 0, which holds the messages.
                sheet.setColumnWidth(0, 25784);

                Row row = sheet.getRow(0);
                if (row == null) {
                    row = sheet.createRow(0);
                }

                // If the cell already has text, that text is added after the new messages. For
                // example, messages [A, B] and existing text C give "A;B;C".
                Cell cell = row.getCell(0);

                if (cell == null) {
                    cell = row.createCell(0);
                } else {
                    errorInfos.add(POIHelper.getCellValue(cell) + "");
                }
                cell.setCellValue(String.join(";", errorInfos));
                cell.setCellStyle(cellStyle);
            }

        }

        if (reportImportDataCellErrorInfosMap != null && reportImportDataCellErrorInfosMap.size() > 0) {
            hasErrorInfo = true;

            for (Map.Entry<String, List<ReportImportDataErrorInfo>> entry : reportImportDataCellErrorInfosMap
                    .entrySet()) {

                String sheetName = entry.getKey();
                List<ReportImportDataErrorInfo> errorInfos = entry.getValue();

                Sheet sheet = workbook.getSheet(sheetName);
                if (sheet == null) {
                    sheet = workbook.createSheet(sheetName);
                }
                sheet.setColumnWidth(0, 25784);

                for (ReportImportDataErrorInfo errorInfo : errorInfos) {

                    StringBuilder errorInfoStr = new StringBuilder();
                    //目前只记录行号，不记录列号
                    int rowIndex = errorInfo.getRowIndex() + (hasSheetErrorInfo(currentWorkBookIndex, sheetName) ? 1 : 0);
                    Row row = sheet.getRow(rowIndex);
                    if (row == null) {
                        row = sheet.createRow(rowIndex);
                    }

                    // Existing text comes first and the new message is appended after ';'. This
                    // way several cell errors on one row, or a sheet message already in row 0,
                    // accumulate as "e1;e2".
                    Cell cell = row.getCell(0);

                    if (cell == null) {
                        cell = row.createCell(0);
                    } else {
                        errorInfoStr.append(POIHelper.getCellValue(cell));

                    }

                    if (StringUtils.isNotBlank(errorInfoStr)) {
                        cell.setCellValue(errorInfoStr + ";" + errorInfo.getErrorDesc());
                    } else {
                        cell.setCellValue(errorInfo.getErrorDesc());
                    }
                    cell.setCellStyle(cellStyle);
                }

            }
        }

        if (hasErrorInfo) {
            errorWorkBookMap.put(fileName, workbook);
        }

    }

    /**
     * Returns the live list of file-level messages, not a copy.
     */
    public List<ReportImportDataErrorInfo> getImportDataErrorInfos() {
        return importDataErrorInfos;
    }



}
