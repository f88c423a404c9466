/*
 * Builds the import template for a template's business-plan dimension ranges and delivers it to
 * the browser. createImportTemplate turns dimension configs into column headers, reading dimension
 * names from epm_dimension. createExportXssfWork writes those headers into a new workbook.
 * downloadExcel serializes the workbook to a temporary file and sends the client a download
 * action. The row and cell getters and setCellValue are shared building blocks, and
 * convertCellValueToString turns a cell of any type into text.
 */
package kd.epm.eb.common.applyTemplate.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 关联业务计划维度成员范围的 Excel 模板：表头占前三行（说明、维度、列名），数据从第四行（行号 3）起。
 * 每个业务计划维度占两列（编码、名称），最后一列是状态。
 */
public class ExcelHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 表头行数；数据行从这一行号开始 */
    private static final int HEADER_ROWS = 3;

    private ExcelHelper() {
    }

    /**
     * 按维度配置中的业务计划维度（按列表顺序）构建模板列头。
     */
    public static DimRangeImportTemplate createImportTemplate(List<ApplyTemplateDimCfgEntity> dimCfgList) {
        // Keeps the business-plan dimensions in list order; a null or plan-free list yields a
        // template holding just the status column.
        List<ApplyTemplateDimCfgEntity> planDims = new ArrayList<>(16);
        List<Long> dimIds = new ArrayList<>(16);
        if (dimCfgList != null) {
            for (ApplyTemplateDimCfgEntity dimCfg : dimCfgList) {
                if (StringUtils.equals(dimCfg.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())) {
                    planDims.add(dimCfg);
                    dimIds.add(dimCfg.getDimid());
                }
            }
        }
        Map<Long, String> dimNames = new HashMap<>(16);
        // A single query fetches the names of all selected dimensions, and it is skipped when
        // there are none, so no empty IN filter is sent.
        if (!dimIds.isEmpty()) {
            for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "id,name",
                    new QFilter[]{new QFilter("id", "in", dimIds)})) {
                dimNames.put(dim.getLong("id"), dim.getString("name"));
            }
        }
        List<Map<String, String>> headerMapList = new ArrayList<>(16);
        int colIndex = 0;
        for (ApplyTemplateDimCfgEntity dimCfg : planDims) {
            // Falls back to the dimension number when epm_dimension has no row for the id.
            String dimName = dimNames.getOrDefault(dimCfg.getDimid(), dimCfg.getDimnum());
            Map<String, String> numberCol = new HashMap<>(8);
            // Only number columns carry number, id and name; createExportXssfWork uses the
            // presence of number to draw the merged dimension title over this column and the next
            // one.
            numberCol.put("number", dimCfg.getDimnum());
            numberCol.put("id", String.valueOf(dimCfg.getDimid()));
            numberCol.put("name", dimName);
            numberCol.put("colIndex", String.valueOf(colIndex));
            // The leading asterisk marks a required column, as the note row written by
            // createExportXssfWork explains.
            numberCol.put("value", ResManager.loadResFormat("*%1编码", "ExcelHelper_0", "epm-eb-common", dimName));
            headerMapList.add(numberCol);
            // Two columns per dimension. With dimensions A and B the columns are A number 0, A
            // name 1, B number 2, B name 3, and status 4, so maxCol ends as 4.
            colIndex++;
            Map<String, String> nameCol = new HashMap<>(4);
            nameCol.put("colIndex", String.valueOf(colIndex));
            nameCol.put("value", ResManager.loadResFormat("%1名称", "ExcelHelper_1", "epm-eb-common", dimName));
            headerMapList.add(nameCol);
            colIndex++;
        }
        Map<String, String> statusCol = new HashMap<>(4);
        statusCol.put("colIndex", String.valueOf(colIndex));
        statusCol.put("value", ResManager.loadKDString("*状态", "ExcelHelper_2", "epm-eb-common", new Object[0]));
        headerMapList.add(statusCol);

        DimRangeImportTemplate template = new DimRangeImportTemplate();
        template.setHeaderMapList(headerMapList);
        // After the loop colIndex is the status column's index, which is 0 when there are no plan
        // dimensions.
        template.setMaxCol(colIndex);
        template.setFileName(ResManager.loadKDString("关联业务计划引入模板", "ExcelHelper_3", "epm-eb-common", new Object[0]) + ".xlsx");
        return template;
    }

    /**
     * 按模板建一个只有表头的工作簿：第 1 行说明，第 2 行维度（编码、名称两列合并），第 3 行列名。
     */
    public static XSSFWorkbook createExportXssfWork(DimRangeImportTemplate template) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(ResManager.loadKDString("关联业务计划", "ExcelHelper_4", "epm-eb-common", new Object[0]));
        XSSFCellStyle headerStyle = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setBold(true);
        headerStyle.setFont(font);
        int maxCol = template.getMaxCol();
        // The note goes into row 0 with no style, so it keeps the default font.
        setCellValue(sheet, null, 0, 0, ResManager.loadKDString("说明：带*的列必填；状态填写“启用”或“禁用”；数据从第4行开始填写。",
                "ExcelHelper_5", "epm-eb-common", new Object[0]));
        // With maxCol 0 the merge would cover a single cell, which POI rejects, so no merge is
        // added.
        if (maxCol > 0) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, maxCol));
        }
        for (Map<String, String> header : template.getHeaderMapList()) {
            // colIndex was stored as a string by createImportTemplate and is parsed back here.
            int colIndex = Integer.parseInt(header.get("colIndex"));
            String number = header.get("number");
            if (StringUtils.isNotEmpty(number)) {
                // Row 1 shows "name(number)"; the merge spans this number column and the name
                // column after it, for example columns 0 to 1 for the first dimension.
                setCellValue(sheet, headerStyle, 1, colIndex, header.get("name") + "(" + number + ")");
                sheet.addMergedRegion(new CellRangeAddress(1, 1, colIndex, colIndex + 1));
            }
            // HEADER_ROWS - 1 is row 2, the last header row, so data entry starts at row 3.
            setCellValue(sheet, headerStyle, HEADER_ROWS - 1, colIndex, header.get("value"));
            // Width is given in 1/256ths of a character, so this sets 20 characters.
            sheet.setColumnWidth(colIndex, 20 * 256);
        }
        return workbook;
    }

    /**
     * 取行，没有时新建。
     */
    public static XSSFRow createXssfRow(XSSFSheet sheet, int rowIndex) {
        // Reuses an existing row, because XSSFSheet.createRow on an existing index replaces that
        // row and would drop the cells already written.
        XSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 取单元格，没有时新建。
     */
    public static XSSFCell createXssfCell(XSSFRow row, int colIndex) {
        // Reuses an existing cell for the same reason: createCell at an occupied index replaces
        // the cell.
        XSSFCell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        return cell;
    }

    /**
     * 写单元格文本；样式为空时保留单元格原样式。
     */
    public static void setCellValue(XSSFSheet sheet, XSSFCellStyle style, int rowIndex, int colIndex, String value) {
        XSSFCell cell = createXssfCell(createXssfRow(sheet, rowIndex), colIndex);
        cell.setCellValue(value);
        if (style != null) {
            cell.setCellStyle(style);
        }
    }

    /**
     * 单元格内容转文本：数字去掉多余的小数位，日期按 yyyy-MM-dd，公式取其结果；空单元格为 null。
     */
    public static String convertCellValueToString(XSSFCell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType();
        // A formula cell is read by the type of its cached result, so the value last computed is
        // returned and the formula is not re-evaluated.
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case STRING:
                // Surrounding whitespace is trimmed from text.
                return cell.getStringCellValue().trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    // SimpleDateFormat is not thread-safe, so a new one is made on each call.
                    return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                }
                // Trailing zeros are dropped and scientific notation avoided; for example, 12.50
                // gives "12.5" and 1000.0 gives "1000".
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            // A blank cell gives "", while error and other types give null, so callers can tell an
            // empty cell from an unreadable one.
            case BLANK:
                return "";
            default:
                return null;
        }
    }

    /**
     * 把工作簿存为临时文件，交给前端下载。
     */
    public static void downloadExcel(XSSFWorkbook workbook, String fileName, IFormView view) throws IOException {
        byte[] bytes;
        // The workbook is written to memory and then re-read as a stream for the temp-file cache.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            bytes = out.toByteArray();
        }
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 10000);
            // The client gets a download action only when a URL comes back; otherwise nothing is
            // sent and no error is raised.
            if (StringUtils.isNotEmpty(url)) {
                view.getService(IClientViewProxy.class).addAction("download", url);
            }
        }
    }
}
