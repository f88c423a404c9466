/*
 * Shapes the Excel export of a whole budget adjustment bill. init reads the model, business model
 * and bill type from the params and builds the hidden and required column lists that
 * addBillColsInfo then uses. That method titles the sheet and drops hidden head columns. It also
 * removes the entryentity child group and edits only the adjdetailentity group's columns. Each
 * filled entry row is then scaled by AdjustImpExpUtil.scaleBigDecimal. init must run before
 * addBillColsInfo, since the lists and customDimMap stay null until then.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.poi.ss.usermodel.Row;

public class OverallBudgetAdjustExportPlugin extends AbstractBillExportHandler {

    /**
     * Prefixes of head column keys to drop; BG models also hide bizmodel.
     */
    private List<String> headHiddenColumns;
    private List<String> detailHiddenColumns;
    private List<String> mustInputColumns;
    private Long modelId;
    private Long bizModelId;
    private String billType;
    /**
     * Custom dimensions keyed by dimension key; used both to count visible customdimN columns and
     * to retitle them.
     */
    private Map<String, Dimension> customDimMap;

    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey){
        super.init(formview, params, entityKey);
        modelId = (Long) params.get("model");
        bizModelId = (Long) params.get("bizmodel");
        billType = (String) params.get("billtype");

        headHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
        if (ModelUtil.isBGModel(modelId)){
            headHiddenColumns.add("bizmodel");
        }
        detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        mustInputColumns = AdjustImpExpUtil.getBgmMustInputColumns();
        if ("1".equals(billType)){
            detailHiddenColumns.add("groupnum");
        }
        customDimMap = AdjustImpExpUtil.getCustomDimsByBizModel(modelId,bizModelId);
        int  maxCustomDimSize = customDimMap.size();
        // With 2 custom dimensions, customdim3 through customdim20 are hidden, leaving customdim1
        // and customdim2.
        for (int i = maxCustomDimSize +1; i < 21; i++) {
            detailHiddenColumns.add("customdim"+i);
        }
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig){
        super.addBillColsInfo(colConfig);
        if(ModelUtil.isBGModel(modelId)){
            if ("1".equals(billType)) {
                colConfig.setTitle(ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26", "epm-eb-formplugin", new Object[0]));
            } else {
                colConfig.setTitle(ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27", "epm-eb-formplugin", new Object[0]));
            }
        }else {
            if ("1".equals(billType)) {
                colConfig.setTitle(ResManager.loadKDString("全面预算调整单", "AdjustBillListPlugin_28", "epm-eb-formplugin", new Object[0]));
            } else {
                colConfig.setTitle(ResManager.loadKDString("全面预算调剂单", "AdjustBillListPlugin_29", "epm-eb-formplugin", new Object[0]));
            }
        }

        // Head columns go first: any key starting with a hidden prefix is removed through the
        // iterator, which keeps the walk valid while the map shrinks.
        Map<String, ExcelCol> headColumnMap = colConfig.getBaseCols();
        Iterator<Map.Entry<String, ExcelCol>> headIterator = headColumnMap.entrySet().iterator();
        while (headIterator.hasNext()){
            Map.Entry<String, ExcelCol> headEntry = headIterator.next();
            String fieldKey = headEntry.getKey();
            for (String column : headHiddenColumns) {
                if(fieldKey.startsWith(column)){
                    headIterator.remove();
                    break;
                }
            }
        }

        Map<String, BillColGroup> childMap = colConfig.getChildEntrys();
        Iterator<Map.Entry<String, BillColGroup>> childIterator = childMap.entrySet().iterator();
        while (childIterator.hasNext()){
            Map.Entry<String, BillColGroup> childEntry = childIterator.next();
            String fieldKey = childEntry.getKey();
            // The entryentity group is left out of the export entirely.
            if("entryentity".equals(fieldKey)) {
                childIterator.remove();
                continue;
            }
            // Only adjdetailentity has its columns edited; any other child group passes through
            // unchanged.
            if(!"adjdetailentity".equals(fieldKey)){
                continue;
            }
            BillColGroup billColGroup = childEntry.getValue();
            Map<String, ExcelCol> detailColumnMap = billColGroup.getBaseCols();
            Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
            while (detailIterator.hasNext()){
                Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
                String key =  excelColEntry.getKey();
                ExcelCol excelCol = excelColEntry.getValue();
                // Required flags come from the shared list; groupnum is also required when
                // billType is not "1", and it gets a new title then.
                if(mustInputColumns.contains(key)){
                    excelCol.setMustInput(true);
                }
                if("groupnum".equals(key) && !"1".equals(billType)){
                    excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                    excelCol.setMustInput(true);
                }
                for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                    String customDimKey = customDimEntry.getKey()+".";
                    Dimension customDim = customDimEntry.getValue();
                    // A custom dimension column matches its map key plus a dot, must be a
                    // BaseDataCol for the cast to succeed, and is titled with the dimension's
                    // name.
                    if(key.startsWith(customDimKey)){
                        BaseDataCol col = (BaseDataCol) excelCol;
                        col.setTitle(customDim.getName());
                    }
                }
                // Hidden detail columns are removed last, so any flag or title set above on them
                // is simply discarded.
                for (String column : detailHiddenColumns) {
                    if(key.startsWith(column)){
                        detailIterator.remove();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        super.afterFillOneEntryRow(entryGroup, entryRow, row);
        AdjustImpExpUtil.scaleBigDecimal(entryGroup, entryRow, row);
    }
}
