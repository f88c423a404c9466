/*
 * Adapts the OLAP query sync for the Excel client. It passes every constructor argument to the
 * parent unchanged and adds the cell's number format to each cell map the parent packages, under
 * the key "fm".
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class ExcelOlapQuerySync extends OlapQuerySync {
    public ExcelOlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer, String pageid, OlapQuerySync.ViewArea viewArea, Set<Integer> refreshedRows, Map<String, Set<CellDimMember>> alldimensionWithMembers, IModelCacheHelper modelCacheHelper) {
        super(templateModel, ebSpreadManager, spreadContainer, pageid, viewArea, refreshedRows, alldimensionWithMembers, modelCacheHelper);
    }

    @Override
    protected Map<String, Object> getPacageCellMap(ECell cell){
        // The parent builds the map first, and the format entry is added afterwards, so an "fm"
        // key already set by the parent is replaced. The cast requires every cell passed here to
        // be a StyleCell; any other ECell type throws ClassCastException.
        Map<String, Object> cellMap = super.getPacageCellMap(cell);
        // 增加格式化处理
        cellMap.put("fm", ((StyleCell)cell).getFormatter());
        return cellMap;
    }
}
