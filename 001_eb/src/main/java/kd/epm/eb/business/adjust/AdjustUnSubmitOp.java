/*
 * Withdraws submitted budget adjustment bills. verify requires every bill to share one model and
 * one bill type, with a stored status of submit or auditing. unSubmit then reruns the parent's
 * posting helpers with the submit flag false and, in a new transaction, sets fsubmitvalue to 0 on
 * every detail row of the bills. Last, it saves the bill objects. There is no reduce-bill
 * parameter check, so every verified batch goes through posting and the reset.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.model.BgData;

public class AdjustUnSubmitOp extends AbstractAdjust{
    private  static  final Log log= LogFactory.getLog(AdjustUnSubmitOp.class);
    public static AdjustUnSubmitOp get(){
        return new AdjustUnSubmitOp();
    }


    public void unSubmit(DynamicObject[] adjusts){
        if(adjusts == null || adjusts.length == 0){
            return ;
        }
        verify(adjusts,false);
        // The first bill's model serves the whole batch, which verify has already limited to a
        // single model.
        Long modelId = adjusts[0].getDynamicObject("model").getLong("id");
        IModelCacheHelper modelCacheHelper =getModelCacheHelper(modelId);

        List<Object> billIds = Lists.newArrayListWithCapacity(adjusts.length);
        for(DynamicObject  adjust:adjusts){
            billIds.add(adjust.getLong("id"));
        }

        // Posting and the database reset run before SaveServiceHelper.save, so a failure in them
        // throws before any bill is saved.
        budgetOccupation(billIds,adjusts,modelCacheHelper);
        SaveServiceHelper.save(adjusts);
    }

    /**
     * Does nothing when the id list or bill array is null or empty, or the cache helper is
     * missing. EB models post the BgData built from the bills, skipping the call when none is
     * built; other models go through the BGM path.
     */
    protected void budgetOccupation(List<Object> billIds, DynamicObject[] adjusts, IModelCacheHelper modelCacheHelper ){
        if(billIds == null || billIds.isEmpty() || adjusts == null || adjusts.length == 0
                || modelCacheHelper == null){
            return;
        }

        String formType = adjusts[0].getString("billtype");
        if(formType == null){
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        if (modelCacheHelper.getModelobj().isModelByEB())  {
            List<BgData> adjustData = getAdjustData(adjusts, modelCacheHelper, false);
            if (!adjustData.isEmpty()) {
                submitByEb(adjustData, modelCacheHelper, false);
            }
        }else{
            submitByBgm(adjusts,modelCacheHelper,false);
        }

        // Clears fsubmitvalue on all detail rows of the bills, not only negative ones. Once no row
        // holds a negative value, hasSubmitData in a later submit no longer treats these bills as
        // booked.
        SqlBuilder sql = new SqlBuilder();
        sql.append("update t_eb_adjdetail set fsubmitvalue = 0 where ").appendIn("fid", billIds);
        // Failure handling matches submit: the new transaction is marked for rollback, and the
        // error is logged and rethrown as a KDBizException.
        try(TXHandle tx = TX.requiresNew()) {
            try {
                DB.execute(BgBaseConstant.epm, sql);
            }  catch (Exception ex) {
                tx.markRollback();
                log.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Throws on the first bill whose model or bill type differs from the first bill's. Status is
     * taken only from the stored value, with no fallback to the bill object. A bill with no stored
     * status is therefore refused, like one in any state other than submit or auditing.
     */
    @Override
    protected void verify(DynamicObject[] adjusts,boolean isSubmit) {
        super.verify(adjusts,isSubmit);
        if(adjusts == null || adjusts.length == 0){
            return;
        }
        Long modelId = null;
        String formType = null;
        Long billModelId;
        String billStatus;
        Set<String> status = new HashSet();
        status.add(AdjustBillStateEnum.SUBMIT.getShortNumber());
        status.add(AdjustBillStateEnum.AUDITING.getShortNumber());
        List<Object> billIds = Lists.newArrayListWithCapacity(adjusts.length);
        for(DynamicObject  adjust:adjusts){
            billIds.add(adjust.getLong("id"));
        }
        String entityNumber = adjusts[0].getDataEntityType().getName();
        Map<Long, String> billStatusMap = queryBillStatus(billIds,entityNumber);
        for(DynamicObject  adjust:adjusts){
            billModelId = adjust.getDynamicObject("model").getLong("id");
            if(modelId == null){
                modelId = billModelId;
            }else if(billModelId.compareTo(modelId) != 0){
                throw new KDBizException(ResManager.loadKDString("不允许同时提交不同体系下的预算调整、调剂单。", "Adjust_Submit_0", "epm-eb-business"));
            }

            if(formType == null){
                formType = adjust.getString("billtype");
            }else if(!formType.equals(adjust.getString("billtype"))){
                throw new KDBizException(ResManager.loadKDString("不允许同时提交预算调整单和调剂单", "Adjust_Submit_6", "epm-eb-business"));
            }

            billStatus = billStatusMap.get(adjust.getLong("id"));
            if(billStatus == null || !status.contains(billStatus)){
                throw new KDBizException(ResManager.loadKDString("调整、调剂单不是提交状态，不能撤销", "Adjust_Submit_3", "epm-eb-business"));
            }
        }

    }

}
