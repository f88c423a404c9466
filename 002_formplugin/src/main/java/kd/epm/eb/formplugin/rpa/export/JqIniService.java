/*
 * Builds the ini text in memory and returns it as a string. A [base] section comes first, with the
 * scheme, entity and file names, plus the scheme's file type and paths when the scheme loads. Then
 * there is one section per sheet in floatRowRangeMap, with a floatN=area line for each range.
 * Sheet ids are mapped back to names through the scheme's integration, so section names match the
 * workbook sheet names EbReportDataService gives.
 */
package kd.epm.eb.formplugin.rpa.export;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.entity.RpaScheme;

/**
 * Writes the ini file that tells the RPA robot what to import: where the exported workbook lies, where to
 * install it, and the float row ranges of each sheet.
 */
public class JqIniService {

    /**
     * Every line ends with a carriage return and line feed.
     */
    private static final String LINE = "\r\n";

    private static class InnerClass {
        private static final JqIniService instance = new JqIniService();
    }

    public static JqIniService getInstance() {
        return InnerClass.instance;
    }

    private JqIniService() {
    }

    public String createINIFile(long rpaSchemeId, Long entityId, String fileName, String downloadFileName,
                                Map<Long, Map<Integer, String>> floatRowRangeMap) {
        RpaScheme scheme = RpaSchemeDao.getInstance().loadToModel(rpaSchemeId);
        StringBuilder ini = new StringBuilder();
        ini.append("[base]").append(LINE);
        ini.append("schemeid=").append(rpaSchemeId).append(LINE);
        ini.append("entityid=").append(entityId).append(LINE);
        ini.append("filename=").append(fileName).append(LINE);
        ini.append("downloadname=").append(downloadFileName).append(LINE);
        if (scheme != null) {
            // Missing scheme values are written as empty values rather than the text null.
            ini.append("filetype=").append(nullToEmpty(scheme.getFileType())).append(LINE);
            ini.append("exportpath=").append(nullToEmpty(scheme.getExportPath())).append(LINE);
            ini.append("installpath=").append(nullToEmpty(scheme.getInstallPath())).append(LINE);
        }
        // With no float ranges, the ini ends after the base section.
        if (floatRowRangeMap == null || floatRowRangeMap.isEmpty()) {
            return ini.toString();
        }
        Map<Long, String> sheetNames = new TreeMap<>();
        DynamicObject schemeRow = RpaSchemeDao.getInstance().loadToDyObj(rpaSchemeId);
        Object integration = schemeRow == null ? null : schemeRow.get("rpaintegration");
        // The integration is resolved the same way as in EbReportDataService: a loaded row's key,
        // else the raw id.
        Long integrationId = integration instanceof DynamicObject ? (Long) ((DynamicObject) integration).getPkValue()
                : (Long) integration;
        if (integrationId != null) {
            RpaIntegrationSheetDao.getInstance().getNameMapping(integrationId)
                    .forEach((name, row) -> sheetNames.put(row.getLong("id"), name));
        }
        for (Map.Entry<Long, Map<Integer, String>> sheet : floatRowRangeMap.entrySet()) {
            // A sheet id not found among the integration's sheets is written under its number, for
            // example [1001].
            String sheetName = sheetNames.getOrDefault(sheet.getKey(), String.valueOf(sheet.getKey()));
            ini.append("[").append(sheetName).append("]").append(LINE);
            // Copied into a TreeMap so the lines come in ascending index order, float1 before
            // float3.
            new TreeMap<>(sheet.getValue()).forEach((index, area) ->
                    ini.append("float").append(index).append("=").append(area).append(LINE));
        }
        return ini.toString();
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
