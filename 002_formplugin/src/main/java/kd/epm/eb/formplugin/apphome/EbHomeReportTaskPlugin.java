/*
 * Shows report preparation counts for the user's most recently selected budget model in three
 * labels, and opens the preparation list filtered by status when a label is clicked. queryReport
 * finds the model, checks it against the user's permitted models, and counts report processes in
 * the three statuses. The counts fill the labels, which are enabled only when the user has some
 * permitted model. Each status code used in the counts matches the code showForm sends for the
 * same label.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 主页-报表填报插件
 */
public class EbHomeReportTaskPlugin extends AbstractFormPlugin {

    /**
     * Filled by queryReport and read by addKeyToMap, so queryReport has to run first.
     */
    private long report_submitnum;
    private long report_savenum;
    private long report_approvenum;
    /**
     * True when the user has at least one permitted model; it sets whether the labels are enabled.
     */
    private boolean enable;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("savenum","submitnum","approvenum");
        String parentPage = this.getView().getParentView().getPageId();
        this.getPageCache().put("appPageId",parentPage);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        queryReport();
        Map<String, Long> taskMap = addKeyToMap();
        setLableValue(taskMap);
    }

    private void queryReport() {
        // Takes the newest user selection with a non-null date for the current user and
        // application "6"; its model becomes the model to count.
        QFilter qFilter = new QFilter("application","=","6");
        qFilter.and("modifier","=",UserUtils.getUserId());
        qFilter.and("date","is not null","");
        List<DynamicObject> query = QueryServiceHelper.query("epm_userselect", "model,model.reporttype", qFilter.toArray(), "date desc",1);
        long modelId = 0L;
        if(CollectionUtils.isNotEmpty(query)){
            modelId = query.get(0).getLong("model");
        }
        //查询有权限的模型id
        Set<Long> permIds = new HashSet<>(16);
        ApplicationTypeEnum application = ApplicationTypeEnum.BG;
        String entityId = this.getView().getEntityId();
        Set<Long>  effectives = FunPermissionHelper.getEffectiveByPermModel(entityId, application);
        Set<Long>  manageModelIds = MemberPermHelper.getLimitedModelListByUser(application);
        Set<Long>  perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId().longValue(),"epm_model",application);
        permIds.addAll(effectives);
        permIds.addAll(manageModelIds);
        permIds.addAll(perRoleids);
        // When any permitted model exists, a selected model that is not permitted or no longer in
        // epm_model is replaced by 0. When none exists, the model stays as found and the labels
        // are disabled.
        if(permIds.size()>0){
            if(!permIds.contains(modelId)||!QueryServiceHelper.exists("epm_model",modelId)){
                modelId = 0;
            }
            enable = true;
        }else {
            enable = false;
        }
        // Each count is filtered by status code and by model, using the single parameter in
        // params.
        String saveSql = "select count(fid) from t_eb_reportprocess where fstatus = '7' and fmodel = ?";
        String submitSql = "select count(fid) from t_eb_reportprocess where fstatus = '3'  and fmodel = ?";
        String approveSql = "select count(fid) from t_eb_reportprocess where fstatus = '5'  and fmodel = ?";
        Object[] params = new Object[1];
        params[0] = modelId;
        // A count query returns one row, so each loop stores the count from that row.
        try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), saveSql, params)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                this.report_savenum = next.getLong(0);
            }
        }
        try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), submitSql, params)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                this.report_submitnum = next.getLong(0);
            }
        }
        try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), approveSql, params)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                this.report_approvenum = next.getLong(0);
            }
        }

    }

    private void setLableValue(Map<String, Long> taskMap) {
        for (Map.Entry<String,Long> entry:taskMap.entrySet())
        {
            ((Label) this.getControl(entry.getKey())).setText(entry.getValue().toString());
            // All three labels share the same enabled state.
            this.getView().setEnable(this.enable,new String[]{entry.getKey()});
        }
    }



    private Map<String,Long> addKeyToMap() {
        Map<String, Long> taskMap = new HashMap<>(16);
        taskMap.put("savenum",report_savenum);
        taskMap.put("submitnum",report_submitnum);
        taskMap.put("approvenum",report_approvenum);
        return taskMap;
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        switch (control.getKey()){
            case "savenum":
            case "submitnum":
            case "approvenum":
                this.showForm(control.getKey());
                break;
            default:break;
        }
    }

    private void showForm(String key) {
        FormShowParameter param = new FormShowParameter();
        // The key is part of the page id, so each count gets its own tab, and clicking the same
        // count again reuses that tab.
        param.setPageId(StringUtils.join("eb_rptpreparation_nbg", "_", key, "_", this.getView().getPageId()));
        param.setCustomParam("formid","eb_rptpreparation_nbg");
        param.setCustomParam("showtype","10");
        param.setCustomParam("isFormBegin",key);
        param.setCustomParam("newEbForm","true");
        // savenum, submitnum and approvenum map to 7, 3 and 5, the codes counted in queryReport.
        // Any other key keeps "0".
        String status = "0";
        if("savenum".equals(key)){
            status = "7";
        }else  if("submitnum".equals(key)){
            status = "3";
        }else  if("approvenum".equals(key)){
            status = "5";
        }
        param.setCustomParam("status", status);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("eb_rptpreparation_nbg");
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            param.setParentPageId(parentView.getPageId());
        }
        IFormView childFormView = this.getView().getView(param.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(param);
        }
    }

}
