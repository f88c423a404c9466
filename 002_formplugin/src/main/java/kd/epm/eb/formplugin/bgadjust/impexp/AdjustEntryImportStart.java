/*
 * Imports adjustment detail entry rows from a sheet and hands them back to the parent form instead
 * of saving them. Column setup mirrors the export: only the "adjdetailentity" group is kept, the
 * entity key is switched to it, and each import handler adjusts it. The columns are then either
 * matched against the uploaded sheet's header or indexed in order from 0. Each parsed row becomes
 * a standalone entry instance made from a fresh bill's entry type, saveData is a no-op, and
 * finishImport decides from the logger whether to return the rows, close the form, or offer an
 * error workbook.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.formplugin.billimpexp.star.BillImportStart;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 调整单明细分录引入启动类
 *  直接引入调整单分录明细数据，而不包含单据头部分
 */
public class AdjustEntryImportStart extends BillImportStart {

    public AdjustEntryImportStart(String entityKey) {
        super(entityKey);
    }

    /**
     * 调整单明细分录不需要引入调整单表头部分，
     * 因此只取调整明细分录的列配置，并把实体Key改为调整明细分录
     * @param entityKey       实体key
     * @param impHandlerList 引入handler集合
     * @param sheet           引入的sheet，为空时按默认顺序设置列索引
     * @return 调整明细分录的列配置
     */
    @Override
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillImportHandler> impHandlerList, Sheet sheet) {
        //获取调整单的配置列
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, entityType, true);

        // 获取调整单分录的配置列
        Map<String, BillColGroup> childEntrys = billColGroup.getChildEntrys();
        BillColGroup adjdetailentity = childEntrys.get("adjdetailentity");
        // 直接重新设置新的固定实体Key
        setEntityKey("adjdetailentity");
        //只引入调整明细分录实体列
        impHandlerList.forEach(handler -> handler.addBillColsInfo(adjdetailentity));
        // With a sheet, column positions come from the file's header and checkBillColGroup
        // compares them with the configured group. Without one, indexes follow the configured
        // order starting at 0.
        if (sheet != null) {
            Map<String, BillColGroup> billColGroupMap = readBillColGroupOnFile(sheet);
            checkBillColGroup(billColGroupMap, adjdetailentity);
        } else {
            BillImpExpUtils.updateColIndex(adjdetailentity, new Count(0));
        }
        return adjdetailentity;
    }

    /**
     * 新建一个调整单，取其分录类型创建并返回一个分录实例
     * @param colGroup 调整明细分录的列配置
     * @param mainObj 父对象
     * @param args 参数，含实体key
     * @return 新的分录实例
     */
    @Override
    protected DynamicObject doBuildObj(BillColGroup colGroup, DynamicObject mainObj, Map<String, Object> args){
        // args must carry "entityKey" naming the bill entity. The entry type is then reached
        // through the colGroup's group key on a new bill, so the returned row is not attached to
        // any saved bill.
        String entityKey = (String) args.get("entityKey");
        //造一个新的调整单
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityKey);
        //获取调整单明细分录类型对应的实例，并直接返回
        return dynamicObject.getDynamicObjectCollection(colGroup.getGroupKey()).getDynamicObjectType().createInstance();
    }
    /**
     * Left empty so imported rows are not persisted here; they reach the parent through
     * finishImport instead.
     */
    @Override
    public void saveData(Map<Integer, DynamicObject> dynamicObjects) {
        // 重写父类的saveData方法，不做实际保存操作
    }

    /**
     * 引入的数据不在此保存，而是回传给父页面
     * @param formView 当前页面
     * @param dynamicObjects 引入的分录数据
     * @param sheets 工作簿
     * @param sheet 引入的sheet
     * @param errorBillSize 错误单据数
     */
    @Override
    public boolean finishImport(IFormView formView , Map<Integer, DynamicObject> dynamicObjects, Workbook sheets, Sheet sheet, int errorBillSize) {
        boolean result = false;
        // The error-free path is taken only when the logger holds no messages.
        if (getLogger().getLogInfos().isEmpty()) {
            IFormView parentView = formView.getParentView();
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("data", dynamicObjects);
            returnData.put("sheets", sheets);
            returnData.put("hasError", "false");
            formView.returnDataToParent(returnData);
            // Unlike the partial-error branch, this path sends the action to the parent and does
            // not call close.
            formView.sendFormAction(parentView);
            result = true;
        } else {
            // 写入异常信息
            getLogger().writeLog2Sheet(sheet);
            // If rows are still present in spite of errors, they are returned with hasError "true"
            // together with the annotated workbook, and the form is closed.
            if (dynamicObjects.size() > 0){
                // 执行回传父页面
                Map<String, Object> returnData = new HashMap<>(3);
                returnData.put("data", dynamicObjects);
                returnData.put("sheets", sheets);
                returnData.put("hasError", "true");
                formView.returnDataToParent(returnData);
                // 执行关闭动态表单
                formView.close();
            }else{
                // 提示导入失败信息, 并下载含错误信息的文件
                formView.showTipNotification(ResManager.loadKDString("引入失败,请查看失败详情",
                    "BillImportStart_18", "epm-eb-formplugin", new Object[0]));
                // No rows remain, so nothing is returned to the parent. The user gets a tip and a
                // download of the workbook holding the error messages.
                WriteExcelUtil.downFile(formView, sheets, ResManager.loadKDString("调整明细分录引入错误信息.xlsx",
                    "OverallBudgetAdjustEntryImportHandler_4", "epm-eb-formplugin", new Object[0]));
            }
        }
        // This is true only on the error-free path; both error branches return false.
        return result;
    }
}
