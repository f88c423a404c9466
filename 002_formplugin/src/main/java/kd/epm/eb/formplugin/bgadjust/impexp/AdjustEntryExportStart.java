/*
 * Exports the adjustment bill's detail entry rows that are held in the current form's data model
 * by overriding three hooks of the base export flow. The selected-id hook returns no ids, and the
 * read hook takes the "adjdetailentity" rows from the model, so the exported rows are the ones on
 * screen. Column setup keeps only the entry's column group, lets each export handler edit it,
 * renumbers it, and switches the entity key to the entry.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;

/**
 * 调整单明细分录导出启动类
 *  直接导出调整单分录明细数据，而不包含单据头部分
 */
public class AdjustEntryExportStart extends BillExportStart {

    /**
     * Bill model supplied at construction; its "adjdetailentity" collection is the sole source of
     * exported rows.
     */
    private IDataModel dataModel;

    public AdjustEntryExportStart(String entityKey, IDataModel dataModel) {
        super(entityKey);
        this.dataModel = dataModel;
    }

    @Override
    protected List<Long> getSelectedBillIds(IFormView formView, Map<String, Object> params) {
        // No ids are needed, because readBillObjs below never reads the list it is given.
        return null;
    }

    /**
     * 不导出调整单表头部分，直接取当前数据模型中的调整明细分录
     */
    @Override
    protected DynamicObject[] readBillObjs(List<Long> selectedBillIds) {
        DynamicObjectCollection adjdetailentity = dataModel.getDataEntity().getDynamicObjectCollection("adjdetailentity");
        // An empty entry collection yields an empty array.
        return adjdetailentity.toArray(new DynamicObject[0]);
    }

    /**
     * 调整单明细分录不需要导出调整单表头部分，
     * 因此只取调整明细分录的列配置，并把实体Key改为调整明细分录
     * @param entityKey 调整单实体key
     * @param exportHandlers 导出handler集合
     * @return 调整明细分录的列配置
     */
    @Override
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillExportHandler> exportHandlers) {
        //获取调整单导出的配置列
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, entityType, true);

        // 获取调整单分录的配置列
        Map<String, BillColGroup> childEntrys = billColGroup.getChildEntrys();
        // The header's own columns are dropped here; only this child group is configured and
        // returned.
        BillColGroup adjdetailentity = childEntrys.get("adjdetailentity");
        // 直接重新设置新的固定实体Key
        setEntityKey("adjdetailentity");
        //只导出调整明细分录实体列
        exportHandlers.forEach(handler -> handler.addBillColsInfo(adjdetailentity));
        //更新列索引
        BillImpExpUtils.updateColIndex(adjdetailentity, new Count(0));
        // Renumbers from 0 after handlers may have removed columns, so the remaining columns sit
        // side by side in the sheet.
        return adjdetailentity;
    }

}
