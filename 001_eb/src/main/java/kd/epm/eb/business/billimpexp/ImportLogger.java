/*
 * Collects error messages keyed by Excel row index through addLog, and later writes them into a
 * sheet with writeLog2Sheet. Writing shifts the existing columns one place to the right and puts a
 * header in the new first cell. Each logged row's first cell then gets that row's messages, joined
 * by newlines and shown in the red error style.
 */
package kd.epm.eb.business.billimpexp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * @Description: 导入日志记录类
 */
public class ImportLogger {

    //Excel文件行号对应的日志信息
    private Map<Integer, List<String>> logInfos = new HashMap<>(16);

    private static final int maxInfoSize = 1000;

    /**
     * Several messages for the same row accumulate in one list in the order they were added.
     */
    public void addLog(int rowIndex, String logInfo) {
        List<String> infos = logInfos.computeIfAbsent(rowIndex, key -> new LinkedList<>());
        infos.add(logInfo);
    }

    /**
     * 将日志信息写入sheet
     *
     * @param sheet excel文件sheet
     */
    public void writeLog2Sheet(Sheet sheet) {
        if (!logInfos.isEmpty()) {
            //在第一列插入1列
            int lastRowNum = sheet.getLastRowNum();
            // An empty sheet, or one without a first row, gets row 0 created so the header cell
            // can be written into it.
            if (lastRowNum < 0 || sheet.getRow(0) == null){
                sheet.createRow(0);
            }
            CellStyle redStyle = POIUtils.getErrorStyle(sheet.getWorkbook());
            redStyle.setWrapText(false);
            WriteExcelUtil.moveColumns(sheet,0, 1);
            //修改第一列的宽度
            sheet.setColumnWidth(0,8000);
            //设置第一行内容和样式
            Cell firstCell = sheet.getRow(0).createCell(0);
            firstCell.setCellValue(ResManager.loadKDString("错误信息","ImportLogger_1","epm-eb-business"));
            //遍历，写入错误文件信息
            int endRowIndex = sheet.getLastRowNum();
            StringBuilder sb = new StringBuilder();
            logInfos.forEach((rowIndex, infos) -> {
                if (rowIndex < 0 || rowIndex > endRowIndex){
                    return;
                }
                infos.forEach(infoStr -> {
                    sb.append(infoStr)
                            .append('\n');
                });
                // Each message ends with a newline, and longer text is cut to its first 1000
                // characters: ten 120-character messages give 1210 characters, trimmed to 1000.
                String errorInfo =sb.length()>maxInfoSize? sb.substring(0,maxInfoSize):sb.toString();
                Row row = sheet.getRow(rowIndex);
                if(row != null){
                    Cell cell = row.createCell(0);
                    if(cell != null){
                        cell.setCellStyle(redStyle);
                        cell.setCellValue(errorInfo);
                    }
                }
                // The builder is shared across rows, so it is cleared here before the next row's
                // messages are appended.
                sb.setLength(0);
            });
        }
    }

    public boolean hasLogInfo(){
        return logInfos.size() > 0;
    }

    public Map<Integer, List<String>> getLogInfos() {
        return logInfos;
    }
}
