/*
 * Builds the approval-adjustment submenu entries and collects the report cells covered by the
 * current spreadsheet selection, together with their dimension members. getCellDataBySel picks a
 * path by report type. For a fixed report, getFixMultAreaManager first finds the area that
 * contains the selection, and that area's manager supplies the dimension members. For a dynamic
 * report, the spread manager supplies them. Both paths scan sheet 0 from the clipped start to the
 * selection end and keep only cells that resolve at least one dimension member.
 */
package kd.epm.eb.formplugin.decompose.plugin.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.decompose.plugin.adjust.entity.SpreadCell;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class ApprovalAdjustmentUtils {
    /**
     * Returns maps with "text" and "name" keys, in insertion order: two entries with the
     * adjustment entry first when onlyRecord is false, and only the record entry when it is true.
     */
    public static List<Map<String, Object>> getSubMenus(boolean onlyRecord){
        List<Map<String, Object>> subMenus = new LinkedList<>();
        if(!onlyRecord){
            Map<String, Object> adjustMenu = new HashMap<>();
            adjustMenu.put("text",getAdjustMenuCn());
            adjustMenu.put("name","openAdjustmementPage");
            subMenus.add(adjustMenu);
        }

        Map<String, Object> adjustRecordMenu = new HashMap<>();
        adjustRecordMenu.put("text", getAdjustRecordMenuCn());
        adjustRecordMenu.put("name","openAdjuestmementLogPage");
        subMenus.add(adjustRecordMenu);

        return subMenus;
    }


    /**
     * Loads localized text by resource key, with the Chinese literal as the default.
     */
    private static String getAdjustRecordMenuCn() {
        return ResManager.loadKDString("调整记录","DynamicReportProcess_23",
                "epm-eb-formplugin", new Object[0]);
    }

    private static String getAdjustMenuCn() {
        return ResManager.loadKDString("审批调整","DynamicReportProcess_24",
                "epm-eb-formplugin", new Object[0]);
    }


    /**
     * Precondition: the plugin must be a FixReportProcess or a DynamicReportProcess, because any
     * other type fails the cast on the dynamic path.
     */
    public static List<SpreadCell> getCellDataBySel(AbstractReportPlugin plugin) {
        if (plugin instanceof FixReportProcess){
            return getCellDataByFix((FixReportProcess)plugin);
        }
        return getCellDataByDynamic((DynamicReportProcess)plugin);
    }

    private static List<SpreadCell> getCellDataByDynamic(DynamicReportProcess plugin) {
        List<SpreadCell> datas = new ArrayList<>(10);
        SpreadSelector spreadSelector = plugin.getSpreadSelector();
        IEbSpreadManager spreadManager = plugin.getSpreadManager();
        // Only the first sheet is read.
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // The start is the larger of the selection start and the value-area start, so the scan
        // never begins before the selection; the end rows and columns come from the selection alone.
        int selStartRow = Math.max(spreadSelector.getStartRow(), sheet.getValueAreaRowStart());
        int selEndRow = spreadSelector.getEndRow();
        int selStartCol = Math.max(spreadSelector.getStartCol(),sheet.getValueAreaColStart());
        int selEndCol = spreadSelector.getEndCol();
        // For example, with a selection of rows 1 to 5 and a value area starting at row 3, rows 3
        // to 5 are scanned. If the selection ends before the value area starts, the loop never
        // runs and the list is empty.
        for(int x=selStartRow;x<=selEndRow;x++){
            for(int y=selStartCol;y<=selEndCol;y++){
                SpreadCell scell = new SpreadCell(x,y);
                // Row members go in first, then column members. A column member with the same key
                // overwrites the row member, and row keys keep their earlier position in the
                // LinkedHashMap.
                scell.getDimInfo().putAll(spreadManager.getRowpartitionDimMemsByRow(x));
                scell.getDimInfo().putAll(spreadManager.getColpartitionDimMemsByCol(y));
                // Cells with no dimension members are skipped, so the returned list can be shorter
                // than the selection.
                if(!scell.getDimInfo().isEmpty()){
                    scell.setValue(sheet.getECellNotAdd(x,y).getValue());
                    datas.add(scell);
                }
            }
        }
        return datas;
    }

    private static List<SpreadCell> getCellDataByFix(FixReportProcess plugin) {
        List<SpreadCell> datas = new ArrayList<>(10);
        SpreadSelector spreadSelector = plugin.getSpreadSelector();
        IEbSpreadManager spreadManager = plugin.getSpreadManager();

        MultiAreaManager fixMultAreaManager = getFixMultAreaManager(plugin);
        // When no area contains the selection, the result is an empty list rather than null.
        if (fixMultAreaManager == null){
            return datas;
        }

        MultiAreaManager.ValueArea valueArea = fixMultAreaManager.getValueAreaStart();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Same start choice as the dynamic case, but against the start of the matched area's value
        // area.
        int selStartRow = Math.max(spreadSelector.getStartRow(), valueArea.getRow_start());
        int selEndRow = spreadSelector.getEndRow();
        int selStartCol = Math.max(spreadSelector.getStartCol(),valueArea.getCol_start());
        int selEndCol = spreadSelector.getEndCol();
        for(int x=selStartRow;x<=selEndRow;x++){
            for(int y=selStartCol;y<=selEndCol;y++){
                SpreadCell scell = new SpreadCell(x,y);
                // Dimensions come from the matched area's manager, not the spread manager as in
                // the dynamic path.
                scell.getDimInfo().putAll(fixMultAreaManager.getRowpartitionDimMemsByRow(x));
                scell.getDimInfo().putAll(fixMultAreaManager.getColpartitionDimMemsByCol(y));
                if(!scell.getDimInfo().isEmpty()){
                    scell.setValue(sheet.getECellNotAdd(x,y).getValue());
                    datas.add(scell);
                }
            }
        }
        return datas;
    }

    /**
     * Returns the first area, in list order, whose range contains the whole selection, or null
     * when none does. Selections that span areas or fall outside all areas therefore yield null.
     */
    public static MultiAreaManager getFixMultAreaManager(FixReportProcess plugin) {
        SpreadSelector spreadSelector = plugin.getSpreadSelector();
        List<MultiAreaManager> multiAreaManager = plugin.getSpreadManager().getMultiAreaManager();
        int selStartRow = spreadSelector.getStartRow();
        int selEndRow = spreadSelector.getEndRow();
        int selStartCol = spreadSelector.getStartCol();
        int selEndCol = spreadSelector.getEndCol();

        for (MultiAreaManager areaManager:multiAreaManager){

            RangeModel areaRange = areaManager.getAreaRange();

            // The RangeModel arguments are passed as start row, end row, start column, end column.
            // The first match wins, so list order decides between overlapping areas.
            if (areaRange.checkIsInArea(new RangeModel(selStartRow,selEndRow,selStartCol,selEndCol))){
                return areaManager;
            }

        }
        return null;
    }
}
