/*
 * Shows a bill list of notes limited to one model, one process and one member key, all passed in
 * as custom parameters when the form opens. afterCreateNewData checks the parameters and stores
 * them as strings in the page cache, then refreshBillList applies the filter built by getqFilter.
 * The set-filter listener added in registerListener rebuilds the same filter from the page cache
 * on each query, so the cache is the state both paths share. If the list queries before the cache
 * is filled, validateModel shows a tip and the filter falls back to model -1.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 批注展示页面
 */
public class ModifyNotePlugin extends AbstractFormPlugin {

    private static final String BILLLIST = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) this.getControl(BILLLIST);
        billList.addSetFilterListener(
                new SetFilterListener() {
                    @Override
                    public void setFilter(SetFilterEvent setFilterEvent) {
                        // Built per query, so each load uses whatever model, process and member
                        // key the page cache holds at that moment.
                        QFilter filter = getqFilter();
                        setFilterEvent.getQFilters().add(filter);
                    }
                }
        );
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("modelId");
        String processId = null;
        String processType = (String) formShowParameter.getCustomParam("processtype");
        String membersKey = (String) formShowParameter.getCustomParam("memberskey");

        // All three parameters are required; if any is null or empty, the cache stays unfilled and
        // the list is not refreshed here.
        if (StringUtils.isEmpty(modelId) || StringUtils.isEmpty(processType) || StringUtils.isEmpty(membersKey)) {
            getView().showTipNotification(ResManager.loadKDString("读取记录失败，请返回后重试",
                    "ModifyNotePlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        getPageCache().put("model", modelId);
        // A report process takes its id from reportproid, any other type from taskproid; a missing
        // id becomes "0" instead of null.
        if(ProcessTypeEnum.REPORT.getNumber().equals(processType)){
            Object reportproid = formShowParameter.getCustomParam("reportproid");
            processId = reportproid == null? "0":reportproid.toString();
        }
        else{
            Object taskproid = formShowParameter.getCustomParam("taskproid");
            processId = taskproid == null? "0":taskproid.toString();
        }

        if(StringUtils.isEmpty(processId)){
            getView().showTipNotification(ResManager.loadKDString("读取记录失败，请返回后重试",
                    "ModifyNotePlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        getPageCache().put("processId",processId);
        getPageCache().put("processType",processType);
        getPageCache().put("membersKey",membersKey);
        refreshBillList();
    }

    private String getProcessType(){

        return getPageCache().get("processType");
    }


    protected QFilter getqFilter() {
        QFilter qFilter = null;
        if (validateModel()) {
            qFilter = new QFilter("model", "=", getModelId());
            // Report notes match the cached process id on rptentity, all other types on
            // taskprocess; model and memberskey are always added with AND.
            if(ProcessTypeEnum.REPORT.getNumber().equals(getProcessType())){
                qFilter.and(new QFilter("rptentity", "=", getProcessId()));
            }else{
                qFilter.and(new QFilter("taskprocess", "=", getProcessId()));
            }
            qFilter.and(new QFilter("memberskey", "=", getMembersKey()));
        } else {
            qFilter = new QFilter("model", "=", -1);
        }
        return qFilter;
    }

    protected boolean validateModel() {
        if (StringUtils.isEmpty(getPageCache().get("model"))) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                    "ModifyNotePlugin_1", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public Long getModelId() {
        String modelId = getPageCache().get("model");
        // A missing model gives 0; cached text that is not a number makes Long.valueOf throw
        // NumberFormatException.
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }

    public String getMembersKey(){
        String membersKey = getPageCache().get("membersKey");
        if(StringUtils.isEmpty(membersKey)){
            return "";
        }
        return membersKey;
    }

    public long getProcessId(){
        String processId = getPageCache().get("processId");
        // Same rule as getModelId: empty gives 0, for example a cached "0" from a missing
        // reportproid also yields 0, and non-numeric text throws.
        if(StringUtils.isEmpty(processId)){
            return 0l;
        }
        return Long.parseLong(processId);
    }

    private void refreshBillList() {
        QFilter filter = getqFilter();
        BillList billList = (BillList) getView().getControl(BILLLIST);
        billList.setFilter(filter);
        // Clears any selection from the earlier result before reloading with the new filter.
        billList.setClearSelection(true);
        billList.refresh();
    }

}
