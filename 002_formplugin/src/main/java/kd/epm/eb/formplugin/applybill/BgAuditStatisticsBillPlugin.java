/*
 * Drives the read-only audit status query page for a multi-column bill with the dimension tree on
 * the right. Buttons for stats and for adding or deleting entries are hidden. Data comes from
 * getAuditBillData, metric columns are narrowed to the central approval show info, and the entry
 * grid is disabled.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;

/**
 * 审核状态查询页面---新预算单具体分录多列右侧树形（维度）
 */
public class BgAuditStatisticsBillPlugin extends BgApplyBillMultColTreePlugin implements IApAuditBill{



    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_statsForm2Hide);

        //查询页面不需要新增删除行
        fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
    }

    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        // Data is read through getAuditBillData with its flag set to false, in place of the
        // parent's database query.
        return this.getAuditBillData(bgApplyENtryInfo,false);
    }

    /**
     * 按审批展示信息过滤指标列
     */
    @Override
    protected void setColumnStatus(BillFieldStatus fieldStatus) {
        super.setColumnStatus(fieldStatus);

        //动态指标列绑定服务端展示列
        filterMetricCol4AuditBill(fieldStatus,getCentralAppShowInfo());
    }

    @Override
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {

        //优先取统计维度列对应的模板，否则按方案查询模板
        Map<Long,Set<String>> statsDimColumnSet = getStatsDimColumnSet(formShowParameter);
        // Template ids come from the keys of the stats dimension column map when it is present;
        // only a null map falls back to the scheme's templates.
        if(statsDimColumnSet !=null){
            return new ArrayList<>(statsDimColumnSet.keySet());
        }
        return queryTempIdsByScheme(formShowParameter);
    }

    @Override
    protected void initBillBaseInfo(){
         super.initBillBaseInfo();
     }
    @Override
    protected void setFieldStatus(BillFieldStatus fieldStatus){
          super.setFieldStatus(fieldStatus);
     }
    @Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus){
        super.setOtherControlStatus(fieldStatus);

        //分录不可以编辑
        setEntityDisable(fieldStatus);
    }

}
