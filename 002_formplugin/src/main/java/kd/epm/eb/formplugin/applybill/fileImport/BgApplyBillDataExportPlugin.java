/*
 * Writes apply bill rows to an xlsx workbook and offers it for download. For each
 * entry-to-template pair, export loads the template's columns and the rows of the chosen bills. It
 * turns member ids into member numbers, converts amounts to the export unit, optionally sums rows
 * by a statistics dimension, and writes one sheet per template. One shared instance is reached
 * through getInstance, and the class keeps no state between calls; subclasses can change which
 * bills are exported by overriding getBillNumbers.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgService;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 申报单数据导出：每个模板一页，前三行为模板名称、模板 id 与单位、列标题（与导入的格式一致），
 * 其后是单据各行，维度列写成员编码，金额按导出单位换算。
 */
public class BgApplyBillDataExportPlugin {

    protected static final Log log = LogFactory.getLog(BgApplyBillDataExportPlugin.class);

    private static final BgApplyBillDataExportPlugin instance = new BgApplyBillDataExportPlugin();

    public static BgApplyBillDataExportPlugin getInstance() {
        return instance;
    }

    /** 要导出的单据：本单据 */
    protected Set<String> getBillNumbers(String applyBillNumber, Long modelId) {
        // Returns a mutable set holding just the given number.
        return new HashSet<>(Collections.singleton(applyBillNumber));
    }

    /** 有集中审批显示信息时取其中的申报单，否则取 getBillNumbers */
    protected Set<String> getExportBillNumbers(CentralAppShowInfo showInfo, String billNumber, Long modelId) {
        // The display-info bill numbers are copied into a new set, so adding the current bill
        // leaves showInfo's collection untouched; e.g. {B1, B2} with billNumber B3 gives {B1, B2,
        // B3}. An empty billNumber without display info exports nothing.
        if (showInfo != null && showInfo.getReportBillNos() != null && !showInfo.getReportBillNos().isEmpty()) {
            Set<String> billNumbers = new HashSet<>(showInfo.getReportBillNos());
            if (StringUtils.isNotEmpty(billNumber)) {
                billNumbers.add(billNumber);
            }
            return billNumbers;
        }
        return StringUtils.isEmpty(billNumber) ? new HashSet<>(0) : getBillNumbers(billNumber, modelId);
    }

    /**
     * 导出：templateIds 为分录 -> 模板，enableCols 为模板 -> 可编辑列（标题带 *），entityUnitSet 为分录 -> 导出单位，
     * defineDimensions 为模板 -> 统计维度（行按该维度汇总），onlyTemplate 时只导出表头。
     */
    public void export(CentralAppShowInfo showInfo, Map<String, Long> templateIds, Long modelId, IFormView view, String billNumber,
                       Map<Long, List<String>> enableCols, Map<String, String> entityUnitSet, Map<Long, String> defineDimensions,
                       boolean onlyTemplate, Long reportSchemeId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // With onlyTemplate the set stays empty, which leaves the rows empty below, so each sheet
        // gets only its three header rows.
        Set<String> billNumbers = onlyTemplate ? new HashSet<>(0) : getExportBillNumbers(showInfo, billNumber, modelId);
        XSSFWorkbook workbook = new XSSFWorkbook();
        for (Map.Entry<String, Long> entry : templateIds.entrySet()) {
            Long templateId = entry.getValue();
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateId, "eb_applytemplate");
            // A template id that cannot be loaded gets no sheet.
            if (template == null) {
                continue;
            }
            // Columns of category "b" and columns flagged ignoreDB are left out of both the query
            // and the sheet.
            List<BaseColumn> columns = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(templateId).getColumns().stream()
                    .filter(col -> !"b".equals(col.getCategory()) && !col.isIgnoreDB()).collect(Collectors.toList());
            // The entry's export unit takes precedence; without one, the template's amountunit is
            // used. The chosen unit is also written to the sheet's second row.
            String unit = entityUnitSet == null ? null : entityUnitSet.get(entry.getKey());
            if (unit == null) {
                unit = template.getString("amountunit");
            }
            BigDecimal unitData = BgApplyBillUtils.getInstance().getUnitData(unit);
            ApplyTemplateTableCfgEntity tableCfg = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(templateId);
            // A missing table config, or no bills to read, gives an empty row list instead of a
            // query.
            List<Object[]> rows = tableCfg == null || billNumbers.isEmpty() ? new ArrayList<>(0)
                    : ApplyTemplateUtils.getBatchBillData(tableCfg.getTablename(), billNumbers, columns);
            String defineDim = defineDimensions == null ? null : defineDimensions.get(templateId);
            List<BaseColumn> exportColumns = selectExportColumns(columns, defineDim, modelCacheHelper);
            // Rows are summed only when a statistics dimension is set for this template.
            List<Object[]> exportRows = toExportRows(rows, columns, exportColumns, unitData, modelCacheHelper, defineDim != null);
            String sheetName = template.getString("name");
            // An empty template name, or one already used by an earlier sheet, falls back to the
            // template id as the sheet name.
            XSSFSheet sheet = workbook.createSheet(StringUtils.isEmpty(sheetName) || workbook.getSheet(sheetName) != null
                    ? String.valueOf(templateId) : sheetName);
            writeSheet(sheet, template, templateId, unit, exportColumns, exportRows,
                    enableCols == null ? Collections.emptyList() : enableCols.getOrDefault(templateId, Collections.emptyList()));
        }
        // No sheet means every template failed to load; the user gets a tip and no file.
        if (workbook.getNumberOfSheets() == 0) {
            view.showTipNotification(ResManager.loadKDString("没有可导出的模板。", "BgApplyBillDataExportPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        // E.g. bill BX001 downloads as BX001.xlsx; with no bill number the file is applybill.xlsx.
        download(view, workbook, (StringUtils.isEmpty(billNumber) ? "applybill" : billNumber) + ".xlsx");
    }

    /** 统计维度不为空时只导出该维度列和数值列，否则导出全部列 */
    protected List<BaseColumn> selectExportColumns(List<BaseColumn> columns, String defineDim, IModelCacheHelper modelCacheHelper) {
        // Without a statistics dimension all columns are exported. With one, only columns whose
        // dimension (or related dimension) number matches it, plus number and integer fields,
        // remain, so other dimension columns and text columns are dropped.
        if (defineDim == null) {
            return columns;
        }
        return columns.stream().filter(col -> defineDim.equals(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(col, modelCacheHelper))
                || isNumber(col)).collect(Collectors.toList());
    }

    private List<Object[]> toExportRows(List<Object[]> rows, List<BaseColumn> columns, List<BaseColumn> exportColumns, BigDecimal unitData,
                                        IModelCacheHelper modelCacheHelper, boolean aggregate) {
        int fixCount = ApplyTemplateUtils.FIX_COLUMNS.length;
        Map<String, Object[]> result = new LinkedHashMap<>(16);
        int seq = 0;
        for (Object[] row : rows) {
            Object[] out = new Object[exportColumns.size()];
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < exportColumns.size(); i++) {
                BaseColumn column = exportColumns.get(i);
                // Each raw row starts with the fixed columns, so a column's value sits at the
                // fixed count plus the column's index in columns.
                Object value = row[fixCount + columns.indexOf(column)];
                String dimNumber = BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(column, modelCacheHelper);
                if (dimNumber != null) {
                    Long memberId = IDUtils.toLong(value);
                    // A null or zero id, or an id not found in the dimension, is written as an
                    // empty cell and adds an empty part to the key.
                    Member member = memberId == null || memberId == 0L ? null : modelCacheHelper.getMember(dimNumber, memberId);
                    value = member == null ? "" : member.getNumber();
                    key.append(value).append('!');
                } else if (value instanceof BigDecimal && unitData.signum() != 0) {
                    value = ((BigDecimal) value).divide(unitData, 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
                }
                out[i] = value;
            }
            // When aggregating, rows with the same member numbers share a key and merge; otherwise
            // seq gives each row its own key, so none merge. The LinkedHashMap keeps rows in
            // first-seen order.
            String rowKey = aggregate ? key.toString() : String.valueOf(seq++);
            Object[] exist = result.get(rowKey);
            if (exist == null) {
                result.put(rowKey, out);
            } else {
                // On a key match, each column where both values are BigDecimal is added into the
                // first row; other values keep the first row's value. E.g. two rows keyed "D1!"
                // with 2.5 and 1.5 give one row with 4.0.
                for (int i = 0; i < out.length; i++) {
                    if (exist[i] instanceof BigDecimal && out[i] instanceof BigDecimal) {
                        exist[i] = ((BigDecimal) exist[i]).add((BigDecimal) out[i]);
                    }
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    private void writeSheet(XSSFSheet sheet, DynamicObject template, Long templateId, String unit, List<BaseColumn> columns,
                            List<Object[]> rows, List<String> enableCols) {
        // The first three rows follow the import layout: number and name, then template id and
        // unit, then titles; data starts on row 3.
        sheet.createRow(0).createCell(0).setCellValue(template.getString("number") + " " + template.getString("name"));
        XSSFRow row1 = sheet.createRow(1);
        row1.createCell(0).setCellValue(String.valueOf(templateId));
        row1.createCell(1).setCellValue(unit == null ? "" : unit);
        XSSFRow titleRow = sheet.createRow(2);
        for (int i = 0; i < columns.size(); i++) {
            BaseColumn column = columns.get(i);
            String title = column.getTitle() == null ? column.getKey() : column.getTitle();
            // Editable columns get a leading "*" on their title; a missing title falls back to the
            // column key.
            titleRow.createCell(i).setCellValue(enableCols.contains(column.getKey()) ? "*" + title : title);
        }
        for (int r = 0; r < rows.size(); r++) {
            XSSFRow row = sheet.createRow(r + 3);
            Object[] values = rows.get(r);
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                // Amounts are written as numeric cells through double; everything else is written
                // as text, and null as an empty string.
                if (value instanceof BigDecimal) {
                    row.createCell(i).setCellValue(((BigDecimal) value).doubleValue());
                } else {
                    row.createCell(i).setCellValue(value == null ? "" : value.toString());
                }
            }
        }
    }

    private boolean isNumber(BaseColumn column) {
        return column.getFieldtype() == FieldTypeEnum.NumberField || column.getFieldtype() == FieldTypeEnum.IntField;
    }

    private void download(IFormView view, XSSFWorkbook workbook, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // The workbook bytes go to the temp file cache; an empty url means no download action
            // is sent.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 10000);
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);
            }
        } catch (IOException e) {
            // An IOException from writing becomes a KDException with the system error code.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }
}
