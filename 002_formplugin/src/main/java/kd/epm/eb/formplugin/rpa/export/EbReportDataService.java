/*
 * Builds an XSSF workbook only when at least one sheet qualifies. It loads the scheme and resolves
 * its integration id, whether the field holds a loaded row or a bare id. It then walks the
 * integration's sheets by name and skips any that are marked non-effective, have no mapping row or
 * blank mapping data, or have no data areas. Each remaining sheet becomes a workbook sheet of the
 * same name, with each mapping entry placed by writeCell. As a side output, float ranges are
 * collected into the caller's map by sheet id, in the shape JqIniService.createINIFile reads.
 */
package kd.epm.eb.formplugin.rpa.export;

import kd.epm.eb.common.utils.Point;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.common.utils.ExcelUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds the workbook handed to the RPA robot for one organisation of a scheme: one sheet per sheet of the
 * scheme's integration that has a saved cell mapping (eb_rpa_integration_cell), each mapped cell written at its
 * target (JoinCheer) position.
 */
public class EbReportDataService {

    /**
     * Holder-class singleton: the instance is created at the first getInstance call, under the
     * JVM's class-initialisation locking.
     */
    private static class InnerClass {
        private static final EbReportDataService instance = new EbReportDataService();
    }

    public static EbReportDataService getInstance() {
        return InnerClass.instance;
    }

    private EbReportDataService() {
    }

    /**
     * The workbook of the organisation, or null when the scheme's integration has no mapped sheet. The float
     * ranges of each sheet (index to area, from the mapping's floatIndexMap) go into floatRowRangeMap by sheet id.
     */
    public XSSFWorkbook createWorkbook(long rpaSchemeId, Long entityId, String fileName,
                                      Map<Long, Map<Integer, String>> floatRowRangeMap, IFormView formView) {
        DynamicObject scheme = RpaSchemeDao.getInstance().loadToDyObj(rpaSchemeId);
        if (scheme == null) {
            return null;
        }
        Object integration = scheme.get("rpaintegration");
        // A loaded row gives its primary key; otherwise the field itself is cast to Long, and it
        // is null when unset.
        Long integrationId = integration instanceof DynamicObject ? (Long) ((DynamicObject) integration).getPkValue()
                : (Long) integration;
        if (integrationId == null) {
            return null;
        }
        XSSFWorkbook workbook = null;
        // The map's keys are the sheet names and become the workbook's sheet names.
        for (Map.Entry<String, DynamicObject> sheetEntry : RpaIntegrationSheetDao.getInstance().getNameMapping(integrationId).entrySet()) {
            DynamicObject sheetRow = sheetEntry.getValue();
            if (RpaConstants.EffectStatus.NONEFFECTIVE.getValue().equals(sheetRow.getString("effectStatus"))) {
                continue;
            }
            Long sheetId = sheetRow.getLong("id");
            DynamicObject cellRow = QueryServiceHelper.queryOne("eb_rpa_integration_cell", "mappingdata",
                    new QFilter[]{new QFilter("sheet", "=", sheetId)});
            String mappingData = cellRow == null ? null : cellRow.getString("mappingdata");
            // A sheet with no mapping row, or with blank mapping data, gets no workbook sheet.
            if (StringUtils.isBlank(mappingData)) {
                continue;
            }
            JSONObject mapping = JSONObject.parseObject(mappingData);
            JSONArray areas = mapping.getJSONArray("data");
            if (areas == null || areas.isEmpty()) {
                continue;
            }
            if (workbook == null) {
                // Created only at the first qualifying sheet, so a null return means none
                // qualified.
                workbook = new XSSFWorkbook();
            }
            XSSFSheet sheet = workbook.createSheet(sheetEntry.getKey());
            for (int i = 0; i < areas.size(); i++) {
                JSONArray cells = areas.getJSONObject(i).getJSONArray("mappings");
                for (int j = 0; cells != null && j < cells.size(); j++) {
                    JSONObject cell = cells.getJSONObject(j);
                    // The ebCell, jqCell and value fields fill the source cell, target cell and
                    // fixed value of each mapping.
                    writeCell(sheet, new CellMapping(cell.getString("ebCell"), cell.getString("jqCell"), cell.getString("value")));
                }
            }
            JSONObject floatIndexMap = mapping.getJSONObject("floatIndexMap");
            if (floatIndexMap != null && !floatIndexMap.isEmpty()) {
                // Ranges build up per sheet id; a repeated index overwrites the earlier area.
                Map<Integer, String> ranges = floatRowRangeMap.computeIfAbsent(sheetId, k -> new HashMap<>(8));
                // Only the entries' values are read; an entry {"index":2,"area":"A5:D9"} puts 2 ->
                // "A5:D9".
                for (Object info : floatIndexMap.values()) {
                    JSONObject floatInfo = (JSONObject) info;
                    ranges.put(floatInfo.getInteger("index"), floatInfo.getString("area"));
                }
            }
        }
        return workbook;
    }

    /**
     * Writes the mapping's fixed value at its target cell; a mapping without fixed value keeps its cell empty
     * for the robot to fill from the source cell.
     */
    private void writeCell(XSSFSheet sheet, CellMapping cellMapping) {
        String target = cellMapping.getJqCell();
        if (StringUtils.isBlank(target)) {
            return;
        }
        int rowIndex;
        int colIndex;
        // A target containing the separator is read as row then column and passed straight to POI,
        // which counts both from zero.
        if (target.contains(RpaConstants.STR_SPLIT)) {
            String[] parts = target.split(RpaConstants.STR_SPLIT);
            rowIndex = Integer.parseInt(parts[0].trim());
            colIndex = Integer.parseInt(parts[1].trim());
        } else {
            // Otherwise the target is a cell reference, and pos2Point gives its column as x and
            // its row as y.
            Point point = ExcelUtils.pos2Point(target);
            rowIndex = point.y;
            colIndex = point.x;
        }
        // Existing rows and cells are reused, so when two mappings hit one cell, the later value
        // stays.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        // isNotEmpty lets a value made only of spaces still be written.
        if (StringUtils.isNotEmpty(cellMapping.getValue())) {
            cell.setCellValue(cellMapping.getValue());
        }
    }
}
