/*
 * Shapes the Excel export of budget adjustment bills. init reads the model, business model and
 * bill type from the params and works out which columns are required or hidden. addBillColsInfo
 * relies on that state to title the sheet, flag and rename columns, and drop hidden ones from the
 * group's base columns. After each entry row is filled, its cells go through
 * AdjustImpExpUtil.scaleBigDecimal.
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

public class OverallBudgetAdjustEntryExportHandler extends AbstractBillExportHandler {

    /**
     * Prefixes of column keys to drop; filled in init and matched with startsWith in
     * addBillColsInfo, so init must run first or this list is null.
     */
    private List<String> detailHiddenColumns;
    private List<String> mustInputColumns;
    private Long modelId;
    private Long bizModelId;
    private String billType;
    /**
     * Custom dimensions of the business model keyed by dimension key; the map's size decides how
     * many customdimN columns stay visible.
     */
    private Map<String, Dimension> customDimMap;

    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey){
        super.init(formview, params, entityKey);
        modelId = (Long) params.get("model");
        bizModelId = (Long) params.get("bizmodel");
        billType = (String) params.get("billtype");

        List<String> headHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
        if (ModelUtil.isBGModel(modelId)) {
            headHiddenColumns.add("bizmodel");
        }
        detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        mustInputColumns = AdjustImpExpUtil.getBgmMustInputColumns();
        // Bill type "1" gets no group number column; other bill types keep it, and addBillColsInfo
        // makes it required.
        if ("1".equals(billType)) {
            detailHiddenColumns.add("groupnum");
        }
        customDimMap = AdjustImpExpUtil.getCustomDimsByBizModel(modelId,bizModelId);
        int  maxCustomDimSize = customDimMap.size();
        // Keeps one customdimN column per custom dimension and hides the rest up to customdim20:
        // with 3 dimensions, customdim4 to customdim20 are added, so customdim1 to customdim3
        // survive.
        for (int i = maxCustomDimSize +1; i < 21; i++) {
            detailHiddenColumns.add("customdim"+i);
        }
    }
    @Override
    public void addBillColsInfo(BillColGroup colConfig){
        super.addBillColsInfo(colConfig);
        // The sheet title depends on two things: whether the model is a BG model, and whether
        // billType is "1".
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
        Map<String, ExcelCol> detailColumnMap = colConfig.getBaseCols();
        Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
        while (detailIterator.hasNext()){
            Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
            String key =  excelColEntry.getKey();
            ExcelCol excelCol = excelColEntry.getValue();
            if(mustInputColumns.contains(key)){
                excelCol.setMustInput(true);
            }
            // For bill types other than "1", the group number column is retitled and made
            // required.
            if("groupnum".equals(key) && !"1".equals(billType)){
                excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                excelCol.setMustInput(true);
            }
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey()+".";
                Dimension customDim = customDimEntry.getValue();
                // Custom dimension column keys start with the map key plus a dot; the cast assumes
                // such columns are BaseDataCol, and they take the dimension's display name as
                // their title.
                if(key.startsWith(customDimKey)){
                    BaseDataCol col = (BaseDataCol) excelCol;
                    col.setTitle(customDim.getName());
                }
            }
            // Hiding runs last, after flags and titles were set, and removes through the iterator
            // so the map can change during the walk; the first matching prefix is enough.
            for (String column : detailHiddenColumns) {
                if(key.startsWith(column)){
                    detailIterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        super.afterFillOneEntryRow(entryGroup, entryRow, row);
        // Runs after the base class has filled the row, so the scaling works on cells already
        // written.
        AdjustImpExpUtil.scaleBigDecimal(entryGroup, entryRow, row);
    }
}
