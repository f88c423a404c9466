/*
 * Backs the read-only statistics-element layout of a budget apply bill. It loads entry rows from
 * the database for the bill id passed to the form. It takes template ids from the statistics
 * dimension column set, or from a scheme query when there is none. It hides the buttons that save
 * or edit entries and disables the entity. After the base initialisation it copies the header
 * values from the apply bill model into the form model.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applytemplatecolumn.ApplyBillModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;

/**
 * 预算申报 -  统计元素版面
 */
public class BgApplyStatisticsBillPlugin  extends BgApplyBillMultColTreePlugin {


    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {

        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
        Map<String, List<Object[]>> rowDatas = new HashMap<>(16);
        // The "billId" custom parameter is cast straight to Long, so it must be passed as a Long
        // or be absent.
        Long id = (Long) getView().getFormShowParameter().getCustomParam("billId");

        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entityname = entry.getKey();
            // Entries keyed "bizentryentity..." are skipped, so the result holds only main-layout
            // entry keys.
            if(entityname.startsWith("bizentryentity")){
                continue;
            }
            // 统计元素版面只有主版面没有辅助版面，那么没有biz版面数据
            String tablename = entry.getValue().getEntryTable();

            //获取用户模板字段列表
            List<BaseColumn> columns = entryTemplateConfig.get(entityname).getEntryColumns();
            // Columns whose key ends with "_text" are left out of the column list handed to the
            // row query.
            List<BaseColumn> main_collect = columns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());

            List<Object[]> entityData = ApplyTemplateUtils.getEntityData(tablename, id, main_collect);
            // Entry keys come from a map, so each entity gets exactly one row list.
            rowDatas.put(entityname, entityData);
        }

        return rowDatas;
    }


    @Override
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        // A non-null but empty set yields an empty id list; only null falls back to the scheme
        // query.
        Map<Long, Set<String>> statsDimColumnSet = getStatsDimColumnSet(formShowParameter);
        if (statsDimColumnSet != null) {
            return new ArrayList<>(statsDimColumnSet.keySet());
        }
        return  queryTempIdsByScheme(formShowParameter);
    }

    /**
     * Overridden as a no-op, so this layout never writes reject text onto rows.
     */
    @Override
    protected void setRowRejectTxt(String entityKey, List<Integer> rowNums) {
        //do nothing
    }

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        // The parent's hide list is applied first and these keys are added on top of it.
        super.setButtonStatus(fieldStatus);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_statsForm2Hide);
        //隐藏保存信息集
        fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
        //隐藏 新 增 删 除 分录
        fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
        //隐藏 新 增 删 除 辅助分录
        fieldStatus.addHideKeys(ApplyBillConstant.btns_biznewentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_bizdeleteentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewadj);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_queryplan);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_formatset);
    }

    @Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        super.setOtherControlStatus(fieldStatus);
        // The entity is disabled after the parent's control settings, so it stays disabled
        // whatever the parent set.
        setEntityDisable(fieldStatus);
    }

    @Override
    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        super.setFieldStatus(fieldStatus);
    }


    @Override
    protected void initBillBaseInfo(){
        super.initBillBaseInfo();
        // Runs after the base init, so these header values replace any the base set for the same
        // fields.
        initApplyStatisHeadInfo();
    }

    protected void initApplyStatisHeadInfo(){
        IDataModel iDataModel = getModel();
        ApplyBillModel info = getApplyBillInfo();
        iDataModel.setValue("org", info.getApplyOrgId());
        iDataModel.setValue("year", info.getYearId());
        iDataModel.setValue("billnumber", info.getBillNumber());
        iDataModel.setValue("applydate", info.getApplyDate());
        iDataModel.setValue("proposer", info.getApplyerId());
        iDataModel.setValue("creater", info.getCreaterId());
        iDataModel.setValue("createdate", info.getCreateDate());
        iDataModel.setValue("modifier", info.getModifierId());
        iDataModel.setValue("modifydate", info.getModifyDate());
        iDataModel.setValue("auditor", info.getAuditorId());
        iDataModel.setValue("auditdate", info.getApplyDate());
    }

}
