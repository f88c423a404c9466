/*
 * Shapes the export columns of the adjustment detail entry according to the bill's model and bill
 * type. init reads the "model" and "billtype" params, loads the default hidden and required column
 * lists, and loads the model's custom dimensions. It then extends the hidden list from these.
 * addBillColsInfo walks the entry's base columns once: it marks required columns, retitles
 * groupnum and custom-dimension columns, and drops hidden ones. init must run before
 * addBillColsInfo, which reads the fields it fills. After each entry row is filled, the shared
 * utility adjusts the amount scale in that row.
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

import org.apache.poi.ss.usermodel.Row;

/**
 * 调整单明细分录导出handler
 */
public class ExpenseBudgetAdjustEntryExportHandler extends AbstractBillExportHandler {
    private List<String> detailHiddenColumns;
    private List<String> mustInputColumns;
    private String billType;
    private Map<String, Dimension> customDimMap;

    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        Long modelId = (Long) params.get("model");
        this.billType = (String) params.get("billtype");

        //拿调整单分录属性隐藏列集合
        detailHiddenColumns = AdjustImpExpUtil.getDetailHiddenColumns();
        //拿调整单分录属性必填集合
        mustInputColumns = AdjustImpExpUtil.getMustInputColumns();
        // For bill type "1", groupnum is hidden. For any other type it stays, and addBillColsInfo
        // makes it required with its own title.
        if ("1".equals(billType)) {
            //若是费用预算，则不显示调剂组号
            detailHiddenColumns.add("groupnum");
        }
        //拿调整单对应模型的自定义维度
        this.customDimMap = AdjustImpExpUtil.getCustomDimsByModel(modelId);

        // Example: a model with 2 custom dimensions makes the loop add customdim3 through
        // customdim6. With 0 it adds customdim1 through customdim6, and with 6 or more it adds
        // none.
        int maxCustomDimSize = customDimMap.size();
        //大于该模型实际的自定义维度个数的分录自定义维度属性，都预先隐藏掉
        for (int i = maxCustomDimSize + 1; i < 7; i++) {
            String customDim = "customdim" + i + "";
            // Hidden names are matched by prefix in addBillColsInfo, so this also removes any
            // column whose key starts with this name, such as its sub-properties.
            detailHiddenColumns.add(customDim);
        }
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        Map<String, ExcelCol> detailColumnMap = colConfig.getBaseCols();
        // An explicit iterator is used so hidden columns can be removed from the map while walking
        // it.
        Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
        //bos分录属性，对应excel列
        while (detailIterator.hasNext()) {
            Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
            //分录属性number
            String key = excelColEntry.getKey();
            // 分录属性对应的excel列
            ExcelCol excelCol = excelColEntry.getValue();

            //若分录属性number包含在分录必填集合中，则对应excel列设为必填
            if (mustInputColumns.contains(key)) {
                excelCol.setMustInput(true);
            }
            if ("groupnum".equals(key) && !"1".equals(billType)) {
                //若不是费用预算类型，设置调剂组号标题并设为必填
                excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                excelCol.setMustInput(true);
            }
            //遍历维度名称集合
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                // The trailing "." limits the match to sub-property columns of exactly this
                // dimension field. The cast below assumes such columns are BaseDataCol.
                String customDimKey = customDimEntry.getKey() + ".";
                Dimension customDim = customDimEntry.getValue();
                //则证明分录属性number属于维度属性
                if (key.startsWith(customDimKey)) {
                    BaseDataCol col = (BaseDataCol) excelCol;
                    //excel标题，更新为维度名称
                    col.setTitle(customDim.getName());
                }
            }
            //遍历需要隐藏的分录属性集合
            for (String column : detailHiddenColumns) {
                // Removal runs after any retitling above. The break matters: a second remove on
                // the same entry would throw IllegalStateException.
                if (key.startsWith(column)) {
                    //遍历到需要隐藏的分录属性，则移除对应excel列
                    detailIterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * 填充分录行后，处理行中金额字段的小数位数
     *
     * @param entryGroup 分录信息
     * @param entryRow   完整的分录行
     * @param row        excel行
     */
    @Override
    public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        super.afterFillOneEntryRow(entryGroup, entryRow, row);
        // Runs after the base hook, so the scale is adjusted on the row as the base class filled
        // it.
        AdjustImpExpUtil.scaleBigDecimal(entryGroup, entryRow, row);
    }

}
