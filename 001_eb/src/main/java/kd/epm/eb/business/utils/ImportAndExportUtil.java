/*
 * Builds xlsx workbooks from string tables with Apache POI and returns a download URL for them.
 * export makes one sheet per tuple of sheet name, header row and data rows. writeFile serializes
 * the workbook in memory and saves it to the temporary file cache with a timeout. addTempFileCheck
 * then stores the temp file's id with its entity number and app number in a distributed cache for
 * the same timeout.
 */
package kd.epm.eb.business.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.UrlUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导入导出工具类
 *
 */
public class ImportAndExportUtil {



    /**
     * Shared distributed cache that holds the temp file check entries written by addTempFileCheck.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * 导出excel
     *
     * @param fileName 文件名
     * @param sheets   【sheetName，表头，数据集合】
     */
    @SafeVarargs
    public static String export(String fileName, ThreeTuple<String, String[], List<String[]>>... sheets) {
        // 创建一个工作簿
        XSSFWorkbook workBook = new XSSFWorkbook();
        // A single left-aligned, vertically centred style is shared by every header cell; data
        // cells keep the default style.
        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        for (ThreeTuple<String, String[], List<String[]>> sheet : sheets) {
            // 建立新的sheet对象（excel的表单）
            XSSFSheet xssfSheet = workBook.createSheet(sheet.item1);
            // 在sheet里创建第一行，参数为行索引(excel的行)
            XSSFRow headerRow = xssfSheet.createRow(0);
            // 创建表头单元格
            String [] columnNames = sheet.item2;
            // The header fills row 0, one string cell per column name.
            for (int i = 0; i < columnNames.length; i++) {
                XSSFCell cell = headerRow.createCell(i, CellType.STRING);
                cell.setCellValue(columnNames[i]);
                cell.setCellStyle(style);
            }
            List<String []> datas = sheet.item3;
            // Data row i goes to sheet row i + 1 below the header, and rows may differ in length.
            for (int i = 0; i < datas.size(); i++) {
                String[] row = datas.get(i);
                //第2行开始是内容(excel的第2行)
                int rowIndex = i + 1;
                XSSFRow xssfRow = xssfSheet.createRow(rowIndex);
                for (int j = 0; j < row.length; j++) {
                    XSSFCell cell = xssfRow.createCell(j, CellType.STRING);
                    cell.setCellValue(row[j]);
                }
            }
        }
        // 导出，设置临时文件 timeOut 10000
        try {
            // An IOException from writing or saving is rethrown as a KDException with a system
            // error code.
            return writeFile(workBook, fileName);
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    /**
     * 写入文件
     *
     * @param wb
     * @param fileName 文件名
     * @return 文件下载地址
     * @throws IOException
     */
    public static String writeFile(Workbook wb, String fileName) throws IOException {
        // Uses a default timeout of 10000, which is passed unchanged to both the file cache and
        // the check entry.
        return writeFile(wb, fileName, 10000);
    }

    public static String writeFile(Workbook wb, String fileName, int timeout) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is buffered as a byte array, which the input stream then hands to
            // the file cache.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // ".xlsx" is appended to the given file name.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, timeout);
            // Registers the file against entity "epm_model" and the budget application's number.
            addTempFileCheck(url, "epm_model", ApplicationTypeEnum.BGMD.getAppnum(), timeout);
            return url;
        } finally {
            // Both streams are closed even if writing or saving fails.
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    public static void addTempFileCheck(String url, String entityNum, String appId, int timeoutSeconds) {
        // The cache key is the URL's "id" parameter with a fixed prefix; the value is a two-entry
        // JSON map that expires with the file.
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap<>(2);
        refEntitiyMap.put("entityNum", entityNum);
        refEntitiyMap.put("appId", appId);
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), timeoutSeconds);
    }
}
