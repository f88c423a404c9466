/*
 * Imports budget apply bill entry rows from an uploaded .xlsx file and offers the matching blank
 * template for download. Both paths build on an entry template config that arrives as JSON in the
 * form's "bizEntryConfig" custom parameter. The import checks the header row of the first sheet
 * against that template, then turns each data row into a map of column key to typed value. Rows
 * that fail a check are written to an error workbook, and rows that pass go back to the parent
 * view. The templateData field must be loaded before the header check and the error-book builder
 * run, since both read it.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.BizEntityImAndExpUtil;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BgApplyBillImportPlugin extends BgApplyBillImportBasePlugin {

    /**
     * Reloaded at the start of every import, and read by checkFileFormat and createErrorBook, so
     * neither may run before importFileData assigns it.
     */
    private ImportEntity templateData = null;

    private static final Log log = LogFactory.getLog(BgApplyBillImportPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final Map<String, Object> dataMap = new HashMap<>(4);
        // Sets maxatmcount to 1 on the attachmentpanelap control after the base class has set up
        // the new data.
        dataMap.put("maxatmcount", 1);
        getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    /**
     * 导入Excel文件具体的处理逻辑
     */
    @Override
    protected void importFileData(InputStream importStream) {
        // Must come first, because the header check and the error workbook below are built from
        // this template.
        templateData = BizEntityImAndExpUtil.getInstance().getTemplateData(getEntryConfig());
        // 获取当前模板中列集合，包含度量，因为导入的需要度量列
        Map<Integer, BaseColumn> columnIndex2KeyMap = getColumnIndex2KeyMap();

        XSSFWorkbook xssfWorkbook = null;
        try {
            // Any failure to open the stream as an XSSF workbook, such as an .xls or non-Excel
            // upload, is logged and shown as a request to upload an Excel document.
            xssfWorkbook = new XSSFWorkbook(importStream);
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "BgApplyBillImportPlugin_5",
                    "epm-eb-formplugin", new Object[0]));
        }
        // 表头校验
        checkFileFormat(xssfWorkbook);

        // 创建错误文件
        errorBook = createErrorBook();

        // 设置错误报告的单元格格式
        initCellStyle();

        // 构造导入的数据集
        List<Map<String, Object>> scanDatas = new ArrayList<>(10);
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        boolean hasError = false;

        // Row index 2 holds the headers, so data starts at index 3. The first empty row ends the
        // scan, which means rows after a blank row are never read.
        for (int i = 3; i <= sheet.getLastRowNum(); i++) {
            XSSFRow row = sheet.getRow(i);
            if (isRowEmpty(row)) {
                break;
            }
            Map<String, Object> data = new HashMap<>(16);
            // 用来保存获取到的单元格的值
            Object value;
            // Cell j is read against column j because getColumnIndex2KeyMap numbers columns 0..n-1
            // in config order.
            for (int j = 0; j < columnIndex2KeyMap.size(); j++) {
                BaseColumn column = columnIndex2KeyMap.get(j);
                if (column == null) {
                    break;
                }
                // getStringValue returns "" for missing, blank, boolean and formula cells, so
                // those count as empty in the checks below.
                value = getStringValue(row.getCell(j));
                String strValue = (String) value;
                String tip = column.getTitle();
                // Breaking out leaves the row's map short of a full set of keys, so the check
                // after the loop drops the row.
                if (column.getIsmustinput() && StringUtils.isEmpty(strValue)) {
                    tip = ResManager.loadResFormat("%1为必填项", "BgApplyBillImportPlugin_7",
                            "epm-eb-formplugin", tip);
                    recordErrorInfo(sheet, row, tip);
                    hasError = true;
                    break;
                }
                // 处理度量的数据 (an optional cell left blank keeps its empty value, unchecked)
                FieldTypeEnum type = StringUtils.isEmpty(strValue) ? null : column.getFieldtype();
                // This one message serves both the int and the number checks below.
                tip = ResManager.loadResFormat("%1存在非法字符", "BgApplyBillImportPlugin_8",
                        "epm-eb-formplugin", tip);
                if (FieldTypeEnum.IntField == type) {
                    if (!isNumeric(strValue)) {
                        recordErrorInfo(sheet, row, tip);
                        hasError = true;
                        break;
                    }
                    // isNumeric accepts decimals, so a value such as "1.5" in an int column passes
                    // the check and is rejected here when parsing fails. Digits beyond int
                    // range are rejected the same way.
                    try {
                        value = Integer.parseInt(strValue);
                    } catch (NumberFormatException ex) {
                        recordErrorInfo(sheet, row, tip);
                        hasError = true;
                        break;
                    }
                } else if (FieldTypeEnum.NumberField == type) {
                    if (!isNumeric(strValue)) {
                        recordErrorInfo(sheet, row, tip);
                        hasError = true;
                        break;
                    }
                    // The value goes through a double, so long values are rounded. For example,
                    // "0.1" becomes 0.1, but digits past about 17 significant places are lost.
                    value = BigDecimal.valueOf(Double.parseDouble(strValue));
                } else if (FieldTypeEnum.EnumField == type) {
                    // 枚举可按枚举值或中文名称匹配
                    String compareValue = value.toString();
                    value = null;
                    List<ComboItem> enumData = column.getEnumdata();
                    for (ComboItem enumDatum : enumData) {
                        // 枚举值
                        String enumValue = enumDatum.getValue();
                        if (enumValue.equals(compareValue)) {
                            // 导入数据为枚举值
                            value = compareValue;
                            break;
                        }
                        // A caption with no zh_CN entry yields null here, and the equals call
                        // below then simply fails.
                        String enumName = enumDatum.getCaption().get(LanguageUtils.getLang(Lang.zh_CN).toString());
                        if (compareValue.equals(enumName)) {
                            // 导入数据为枚举名称
                            value = enumValue;
                            break;
                        }
                    }
                    if (value == null) {
                        recordErrorInfo(sheet, row, ResManager.loadResFormat("度量列%1中不存在%2的枚举。", "BgApplyBillImportPlugin_13",
                                "epm-eb-formplugin", new Object[]{column.getTitle(), compareValue}));
                        hasError = true;
                        break;
                    }
                } else if (FieldTypeEnum.Date == type) {
                    //时间格式解析
                    value = DateTimeUtils.parseToDate(value.toString(), true);
                    if (value == null) {
                        recordErrorInfo(sheet, row, ResManager.loadResFormat("时间解析失败：%1", "BgApplyBillImportPlugin_14",
                                "epm-eb-formplugin", new Object[]{strValue}));
                        hasError = true;
                        break;
                    }
                    // The stored value is Timestamp's text form, yyyy-mm-dd hh:mm:ss.f, not a Date
                    // object.
                    value = new Timestamp(((Date) value).getTime()).toString();
                }
                data.put(column.getKey(), value);
            }
            // The map reaches the column count only when no column broke out early and all column
            // keys are distinct. Only such rows are returned.
            if (data.size() == columnIndex2KeyMap.size()) {
                scanDatas.add(data);
            }
        }

        String fileName = ResManager.loadKDString("错误详情", "BgApplyBillImportPlugin_12",
                "epm-eb-formplugin", new Object[0]);

        // With no valid rows, the view stays open and only the error file is offered. With partial
        // success, the error file is offered and the valid rows are still returned.
        if (scanDatas.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("导入失败，请查看详情。",
                    "BgApplyBillImportPlugin_9", "epm-eb-formplugin", new Object[0]));
            downLoadFailFile(fileName, false);
        } else if (hasError) {
            getView().showTipNotification(ResManager.loadKDString("导入部分失败，请查看详情。",
                    "BgApplyBillImportPlugin_10", "epm-eb-formplugin", new Object[0]));
            downLoadFailFile(fileName, false);
            getView().returnDataToParent(scanDatas);
            getView().close();
        } else {
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                    "BgApplyBillImportPlugin_11", "epm-eb-formplugin", new Object[0]));
            getView().returnDataToParent(scanDatas);
            getView().close();
        }

    }

    private EntryTemplateConfig getEntryConfig() {
        // The config is parsed again on each call, so every import and download reads the current
        // parameter.
        String bizEntryConfig = (String) getView().getFormShowParameter().getCustomParam("bizEntryConfig");
        return SerializationUtils.fromJsonString(bizEntryConfig, EntryTemplateConfig.class);
    }

    @Override
    protected void downLoadTemplate() {
        ImportEntity importEntity = BizEntityImAndExpUtil.getInstance().getTemplateData(getEntryConfig());
        FileImportUtils instance = FileImportUtils.getInstance(importEntity);
        // The download action is sent only when saving produced a non-empty URL.
        String url = instance.saveFileAsUrl(instance.createImportTemplate(), importEntity.getTemplateName());
        if (StringUtils.isNotEmpty(url)) {
            getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * 获取Excel文件的表头列索引与整合之后的key值的映射关系
     */
    private Map<Integer, BaseColumn> getColumnIndex2KeyMap() {
        // Map keys are positions in the config's column list. The uploaded sheet's columns must
        // therefore follow the same order.
        Map<Integer, BaseColumn> map = new HashMap<>(16);
        List<BaseColumn> columns = BizEntityImAndExpUtil.getInstance().getColumns(getEntryConfig());
        for (int i = 0; i < columns.size(); i++) {
            map.put(i, columns.get(i));
        }
        return map;
    }

    /**
     * 校验上传的数据是否是正确的格式
     */
    private void checkFileFormat(XSSFWorkbook uploadBook) {
        XSSFSheet uploadSheet = uploadBook.getSheetAt(0);
        // Index 2, the third row, is the header row. A sheet without it is rejected outright.
        XSSFRow row3 = uploadSheet.getRow(2);
        if (null == row3) {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。",
                    "BgApplyBillImportPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        for (Map.Entry<String, Header> entry : templateData.getSheetHeaderMap().entrySet()) {
            // Header map keys are column indexes held as strings. Each header cell's trimmed text
            // must equal the template header exactly.
            int colNum = Integer.parseInt(entry.getKey());
            XSSFCell cell = row3.getCell(colNum);
            if (!getStringValue(cell).equals(entry.getValue().getHeader())) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。",
                        "BgApplyBillImportPlugin_6", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 创建错误报告的表
     */
    private XSSFWorkbook createErrorBook() {
        XSSFWorkbook errorBook = new XSSFWorkbook();
        FileImportUtils instance = FileImportUtils.getInstance(templateData);
        instance.createImportSheetIndex(errorBook, 2);
        return errorBook;
    }

    /**
     * 获取指定单元格的字符串值
     */
    private String getStringValue(XSSFCell cell) {
        // Numeric cells go through NumberToTextConverter, so a cell holding 12.0 yields "12" and
        // passes the integer check.
        if (cell == null) {
            return "";
        }
        if (CellType.NUMERIC == cell.getCellType()) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        } else if (CellType.STRING == cell.getCellType()) {
            return cell.getStringCellValue().trim();
        }
        return "";
    }

    private boolean isNumeric(String str) {
        // "-0"不视为合法数值
        if ("-0".equals(str)) {
            return false;
        }

        // Allows an optional minus sign followed by a plain integer or decimal with no leading
        // zeros, for example "0.5", "12" or "-3.25". Rejects "01", ".5", "1." and exponents.
        Pattern pattern = Pattern.compile("^-?(([1-9][0-9]*\\.[0-9][0-9]*)|([0]\\.[0-9][0-9]*)|([1-9][0-9]*)|([0]{1}))$");
        return pattern.matcher(str).matches();
    }

}
