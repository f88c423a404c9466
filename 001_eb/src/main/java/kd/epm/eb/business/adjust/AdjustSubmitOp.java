/*
 * Submits budget adjustment bills. verify rejects a batch whose bills span more than one model, or
 * whose status (read from the database, else from the bill) is neither save nor submit. Only when
 * the reduce-bill control parameter is on for the model and bill type does submit go further. It
 * then drops bills already booked and posts the rest through the parent's EB or BGM path. Finally
 * it records each negative adjustment as the submitted value, both on the in-memory rows and in
 * t_eb_adjdetail.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

public class AdjustSubmitOp extends AbstractAdjust{
    private  static  final Log log= LogFactory.getLog(AdjustSubmitOp.class);
    public static AdjustSubmitOp get(){
        return new AdjustSubmitOp();
    }

    public void submit(DynamicObject[] bills){
        if( bills == null || bills.length == 0){
            return;
        }
        verify(bills,true);

        // The first bill's model and bill type stand for the whole batch; verify has already
        // ensured every bill shares that model. A null bill type falls back to the adjust type.
        Long modelId = bills[0].getDynamicObject("model").getLong("id");
        IModelCacheHelper cacheHelper= ModelCacheContext.getOrCreate(modelId);
        String formType = bills[0].getString("billtype");
        if(formType == null){
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        List<Object> billIds = Lists.newArrayListWithCapacity(bills.length);
        for(DynamicObject  adjust:bills){
            billIds.add(adjust.getLong("id"));
        }

        if(ControlParamsSettingUtil.isOpenReduceBill(modelId, formType)){
            // A bill whose detail rows already hold a negative submitted value was booked earlier,
            // so it is left out to avoid counting its reduction twice.
            List<DynamicObject> unbooked = Lists.newArrayListWithCapacity(bills.length);
            for(DynamicObject  adjust:bills){
                // Each bill is queried on its own rows. A booked id is removed by value:
                // Long.valueOf selects remove(Object) rather than remove(int index).
                if(hasSubmitData(Lists.newArrayList(adjust.getLong("id")))){
                    billIds.remove(Long.valueOf(adjust.getLong("id")));
                }else{
                    unbooked.add(adjust);
                }
            }
            bills = unbooked.toArray(new DynamicObject[0]);
            if(bills.length > 0) {
                // EB models post the collected BgData only when there is any; other models hand
                // the bills to the BGM path. Both calls pass the submit flag true.
                if (cacheHelper.getModelobj().isModelByEB())  {
                    List<BgData> adjustData = getAdjustData(bills, cacheHelper, true);
                    if (!adjustData.isEmpty()) {
                        submitByEb(adjustData, cacheHelper, true);
                    }
                }else{
                    submitByBgm(bills,cacheHelper,true);
                }
                if(billIds.isEmpty()){
                    return;
                }

                for(DynamicObject  adjust:bills){
                    DynamicObjectCollection entries = adjust.getDynamicObjectCollection("adjdetailentity");
                    if(entries == null)
                        continue;

                    BigDecimal adjustValue;
                    // Only negative rows are set, matching the fadjustdata < 0 filter of the
                    // update below. For example, a row with adjustdata -500 gets submitvalue -500,
                    // while a row with 300 is left as is.
                    for(DynamicObject entry:entries){
                        adjustValue = entry.getBigDecimal("adjustdata");
                        if(adjustValue != null &&adjustValue.compareTo(BigDecimal.ZERO) < 0){
                            entry.set("submitvalue",adjustValue);
                        }
                    }
                }
                SqlBuilder sql = new SqlBuilder();
                sql.append("update t_eb_adjdetail set fsubmitvalue = fadjustdata where ");
                sql.appendIn("fid", billIds);
                sql.append(" and fadjustdata < 0");
                // The update runs in its own new transaction. On failure it is marked for
                // rollback, and the error is logged and rethrown as a KDBizException carrying the
                // original message.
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
        }
    }

    /**
     * Runs the parent checks, then loads the stored status of all bills in one query. If a bill
     * has no stored status, its in-memory billstatus is used instead. Throws on the first bill
     * whose model differs from the first bill's, or whose status is neither save nor submit.
     */
    @Override
    protected void verify(DynamicObject[] adjusts,boolean isSubmit) {
        super.verify(adjusts,isSubmit);
        if(adjusts == null || adjusts.length == 0){
            return;
        }
        Long modelId = null;
        Long billModelId;
        String billStatus;
        Set<String> status = new HashSet();
        status.add(AdjustBillStateEnum.SAVE.getShortNumber());
        status.add(AdjustBillStateEnum.SUBMIT.getShortNumber());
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

            billStatus = billStatusMap.get(adjust.getLong("id"));
            if(billStatus == null){
                billStatus = adjust.getString("billstatus");
            }
            if(!status.contains(billStatus)){
                throw new KDBizException(ResManager.loadKDString("调整、调剂单不是保存或者提交状态，不能提交", "Adjust_Submit_2", "epm-eb-business"));
            }
        }

    }

    /**
     * 是否有提交数值数据
     */
    private boolean hasSubmitData(List<Object> billIds) {
        // A null or empty id list counts as already submitted. Otherwise a bill has submit data
        // when any detail row holds a negative fsubmitvalue; top 1 stops the query at the first
        // match.
        if (billIds == null || billIds.isEmpty()) {
            return true;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select top 1 fid from t_eb_adjdetail where ");
        sql.appendIn("fid", billIds);
        sql.append(" and fsubmitvalue < 0");
        try (DataSet ds = DB.queryDataSet("query submit value", BgBaseConstant.epm, sql)) {
            if (ds == null || !ds.hasNext()) {
                return false;
            }
            return true;
        }
    }

}
