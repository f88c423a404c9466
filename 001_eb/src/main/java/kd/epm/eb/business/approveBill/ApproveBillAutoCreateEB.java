/*
 * Subclass that stores the period, year and version dimensions on the bill head and saves report
 * data before each sub-task's bill is built.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;

/**
 * 自动创建提交单
 * 优先检查是否存在退回或待处理单据，否则新创建一个单据
 */
public class ApproveBillAutoCreateEB extends ApproveBillAutoCreate {


    /**
     * Replaces the base header hook, so org view, processing type and data type are not set here.
     * rptInfo must be an ApproveBillSubMitInfoEB, or the cast throws.
     */
    @Override
    protected void setHeasFieldsSpec(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
        //日期
        billData.set("dim_period", ((ApproveBillSubMitInfoEB) rptInfo).getSubmitDims().getPeriodId());
        //年
        billData.set("dim_year", ((ApproveBillSubMitInfoEB) rptInfo).getSubmitDims().getYearId());
        //版本
        billData.set("dim_version", ((ApproveBillSubMitInfoEB) rptInfo).getSubmitDims().getVersionId());
    }

    /**
     * 保存报表
     */
    @Override
    protected void saveReportData(ApproveBillSubMitInfo rptInfo) {

        List<DynamicObject> needSaveReportDatas = getNeedSaveReportData(rptInfo);
        // Saves only when the list has items, because the entity type is read from its first
        // element.
        if (needSaveReportDatas.size() > 0) {
            SaveServiceHelper.save(needSaveReportDatas.get(0).getDataEntityType(),
                    needSaveReportDatas.toArray(new Object[]{}));
        }

    }

    /**
     * 获取需要保存的报表
     */
    private List<DynamicObject> getNeedSaveReportData(ApproveBillSubMitInfo rptInfo) {

        List<DynamicObject> saveDynamicObjects = new ArrayList<>(16);

        return saveDynamicObjects;
    }


}
