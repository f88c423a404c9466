/*
 * Imports a dimension-range spreadsheet for an apply template and offers a matching blank template
 * for download. Both paths build the template from the dimension configuration passed in the
 * form's custom parameters, so the columns the import expects match the file the user downloaded.
 * During import each data row is turned into a list of maps, one per dimension member plus one for
 * the status. Rows with errors are written to the inherited error workbook through recordErrorInfo
 * and getErrBookSheet. Valid rows that do not repeat an earlier row are returned to the parent
 * view, which is then closed.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportBasePlugin;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ApplyTemplateDimRangeImportPlugin extends BgApplyBillImportBasePlugin {
    private static final Log log = LogFactory.getLog(ApplyTemplateDimRangeImportPlugin.class);

    /**
     * Reads the view ids, keyed by dimension number, from the base64-serialized "viewIds" custom
     * parameter. If the parameter is absent an empty map is returned, and every lookup during
     * import then falls back to view 0.
     */
    private Map<String, Long> getDimensionViewIdMap() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object viewIdsObj = customParams.get("viewIds");
        if (viewIdsObj != null) {
            return (Map<String, Long>) SerializationUtils.deSerializeFromBase64(viewIdsObj.toString());
        }
        return new HashMap<>(16);
    }

    /**
     * Returns the business model id from the "busModelId" custom parameter, or 0 when it is
     * absent. The value is only used for the member read-permission lookup.
     */
    private Long getBusModelId() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object busModelIdObj = customParams.get("busModelId");
        if (busModelIdObj != null) {
            return IDUtils.toLong(busModelIdObj.toString());
        }
        return 0L;
    }

    /**
     * Deserializes the dimension configuration from the base64 "dimCfgList" parameter. Without the
     * parameter an empty list is returned, and the template is built from that empty list.
     */
    private List<ApplyTemplateDimCfgEntity> getDimCfgList() {
        List<ApplyTemplateDimCfgEntity> result = new ArrayList<>(16);
        Object dimCfgListObj = this.getView().getFormShowParameter().getCustomParam("dimCfgList");
        if (dimCfgListObj != null) {
            result = (List<ApplyTemplateDimCfgEntity>) SerializationUtils.deSerializeFromBase64(dimCfgListObj.toString());
        }
        return result;
    }

    /**
     * Builds the template from the dimension configuration, renders it into a workbook and sends
     * it to the view. An IOException is logged and rethrown as a business exception that carries
     * the localized message and the exception text.
     */
    @Override
    public void downLoadTemplate() {
        List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
        DimRangeImportTemplate importTemplate = ExcelHelper.createImportTemplate(dimCfgList);
        XSSFWorkbook xssfWorkBook = ExcelHelper.createExportXssfWork(importTemplate);
        try {
            ExcelHelper.downloadExcel(xssfWorkBook, importTemplate.getFileName(), this.getView());
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("下载模板发生异常：%1",
                    "ApplyTemplateDimRangeImportPlugin_0", "epm-eb-formplugin", new Object[] {ThrowableHelper.toString(e) }));
        }
    }

    /**
     * Validates every row of the uploaded workbook's first sheet against the template header. A
     * row counts as valid only when every expected column produced an entry, which the count
     * comparison further down checks.
     */
    @Override
    public void importFileData(InputStream inputStream) {
        XSSFWorkbook workbook = getWorkBook(inputStream);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<List<Map<String, String>>> returnDataToParent = new ArrayList<>(16);
        List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
        DimRangeImportTemplate importTemplate = ExcelHelper.createImportTemplate(dimCfgList);
        List<Map<String, String>> headerMapList = importTemplate.getHeaderMapList();
        // Number of entries a fully valid row must yield: one for each header with a dimension
        // number, plus the status header, which is matched by its localized title. For example,
        // two dimension columns and the status column give 3.
        long count = headerMapList.stream().filter(e -> StringUtils.isNotEmpty(e.get("number"))
                || ResManager.loadKDString("*状态",
                        "ApplyTemplateDimRangeImportPlugin_1", "epm-eb-formplugin", new Object[] {})
                                .equals(e.get("value")))
                .count();
        Set<String> importSet = new HashSet<>(16);
        XSSFSheet sheetAt = workbook.getSheetAt(0);
        int lastRowNum = sheetAt.getLastRowNum();
        Map<String, Long> dimensionViewIdMap = getDimensionViewIdMap();
        Long busModelId = getBusModelId();
        // Data rows start at index 3, so rows 0 to 2 are skipped. The same offset is why
        // lastRowNum - 2 is used as the data row count further down.
        for (int i = 3; i <= lastRowNum; i++) {
            XSSFRow xssfRow = ExcelHelper.createXssfRow(sheetAt, i);
            List<Map<String, String>> rowData = new ArrayList<>(16);
            for (Map<String, String> map : headerMapList) {
                Map<String, String> entity = new HashMap<>(16);
                String number = map.get("number");
                String colIndexStr = map.get("colIndex");
                String id = map.get("id");
                int colIndex = Integer.parseInt(colIndexStr);
                XSSFCell xssfCell = ExcelHelper.createXssfCell(xssfRow, colIndex);
                Object value = ExcelHelper.convertCellValueToString(xssfCell);
                // The template's last column holds the row status. An empty status is recorded as
                // an error and leaves the row one entry short, so the row is not returned.
                if (colIndex == importTemplate.getMaxCol()) {
                    if (value != null && !"".equals(value.toString())) {
                        entity.put("status", value.toString());
                        rowData.add(entity);
                    } else {
                        recordErrorInfo(sheetAt, xssfRow,
                                ResManager.loadKDString("状态不能为空",
                                        "ApplyTemplateDimRangeImportPlugin_2", "epm-eb-formplugin", new Object[] {}));
                    }
                }
                // Headers that carry a dimension number are member columns. For such a cell, the
                // value must be non-empty, the member must exist in the model cache under the
                // dimension's view, and the user must have read permission on it.
                if (StringUtils.isNotEmpty(number)) {
                    if (null == value || "".equals(value.toString())) {
                        recordErrorInfo(sheetAt, xssfRow,
                                ResManager.loadResFormat("维度编码[%1]不能为空",
                                        "ApplyTemplateDimRangeImportPlugin_4", "epm-eb-formplugin", new Object[] {number }));
                        // Continuing with the next header means the later columns are still
                        // checked, so one row can collect several error messages.
                        continue;
                    } else {
                        String memberNumber = value.toString();
                        Long viewId = dimensionViewIdMap.get(number);
                        // A dimension without a configured view is looked up with view id 0.
                        if (IDUtils.isEmptyLong(viewId)) {
                            viewId = 0L;
                        }
                        Member member = modelCacheHelper.getMember(number, viewId, memberNumber);
                        if (null != member) {
                            Set<Long> permMembIds =
                                    DimMembPermHelper.getPermMembIds(number, this.getModelId(), busModelId,
                                            DimMembPermType.READ, true);
                            // A null permission set places no restriction. The cell is rejected
                            // only when a non-null set lacks the member's id.
                            if (permMembIds != null && !permMembIds.contains(member.getId())) {
                                recordErrorInfo(sheetAt, xssfRow,
                                        ResManager.loadResFormat("维度编码[%1]的成员[%2]没有读取权限",
                                                "ApplyTemplateDimRangeImportPlugin_3", "epm-eb-formplugin",
                                                new Object[] {number, memberNumber }));
                                continue;
                            }
                            entity.put("dimNumber", number);
                            entity.put("dimId", id);
                            entity.put("memberNum", memberNumber);
                            rowData.add(entity);
                        } else {
                            recordErrorInfo(sheetAt, xssfRow,
                                    ResManager.loadResFormat("维度编码[%1]的成员[%2]不存在",
                                            "ApplyTemplateDimRangeImportPlugin_3", "epm-eb-formplugin",
                                            new Object[] {number, memberNumber }));
                        }
                    }
                }
            }
            // Only rows with no missing entry get this far. Their member numbers are joined in
            // header order with ';' to form a key; for example, members A1 and B2 give "A1;B2". A
            // key already seen in this file marks the row as a conflict.
            if (rowData.size() == count) {
                String dimString = rowData.stream()
                        .filter(e -> StringUtils.isNotEmpty(e.get("memberNum")))
                        .map(e -> e.get("memberNum"))
                        .collect(Collectors.joining(";"));
                if (importSet.contains(dimString)) {
                    recordErrorInfo(sheetAt, xssfRow,
                            ResManager.loadKDString("该行数据与其他待导入的数据冲突",
                                    "ApplyTemplateDimRangeImportPlugin_5", "epm-eb-formplugin", new Object[] {}));
                } else {
                    returnDataToParent.add(rowData);
                    importSet.add(dimString);
                }
            }
        }
        // When errors were recorded and no row was accepted, only the error file is downloaded and
        // the view stays open.
        boolean isAllErr = isAllError(importSet);
        String errFileName = ResManager.loadKDString("关联业务计划-导入数据错误详情",
                "ApplyTemplateDimRangeImportPlugin_6", "epm-eb-formplugin", new Object[] {});
        if (isAllErr) {
            downLoadFailFile(errFileName, true);
        } else {
            Map<String, Object> retData = new HashMap<>(16);
            // status is true only when every data row was accepted. For example, lastRowNum 7
            // means five data rows, and all five keys must be in importSet.
            retData.put("status", importSet.size() == lastRowNum - 2);
            retData.put("retData", returnDataToParent);
            // On partial success the error file is still offered, before the accepted rows are
            // handed to the parent and the form closes.
            if (errorBook.getNumberOfSheets() != 0) {
                downLoadFailFile(errFileName, false);
            }
            this.getView().returnDataToParent(retData);
            this.getView().close();
        }
    }

    /**
     * True when at least one error sheet exists and no row was accepted.
     */
    private boolean isAllError(Set<String> importSet) {
        return errorBook.getNumberOfSheets() != 0 && (importSet.size() == 0);
    }

    /**
     * Creates the error workbook and its styles lazily on first use, with one error sheet per
     * source sheet name. A newly created sheet gets header info, and addTitleRows is called for
     * the source sheet with arguments 2 and 2.
     */
    @Override
    protected XSSFSheet getErrBookSheet(XSSFSheet sheet) {
        if (errorBook == null) {
            errorBook = new XSSFWorkbook();
            initErrorBookStyle();
            initCellStyle();
        }

        String sheetName = sheet.getSheetName();
        XSSFSheet errSheet = errorBook.getSheet(sheetName);
        if (errSheet == null) {
            errSheet = errorBook.createSheet(sheetName);
            createHeaderInfo(errSheet);
            addTitleRows(sheet, 2, 2);
        }

        return errSheet;
    }

}
