/*
 * Runs a data gathering for one collection execution, identified by the form's "executeId" and
 * "modelId" custom parameters. afterCreateNewData preselects the execution's units and defaults
 * the time fields to the current year and month. afterBindData shows either the budget period
 * field or the year and period fields. beforeF7Select limits each lookup to the same model's
 * members. Clicking btn_save validates the fields, builds a DataGatherHandCallParam, calls
 * DataGatherRunService, optionally messages the supervisors, returns "1" to the parent and closes.
 * The application type from ModelUtil.queryApp picks the branch in five places, and they must stay
 * in step.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.service.DataCollectionService;
import kd.epm.eb.business.dataGather.service.DataGatherRunService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 执行数据采集
 */
public class ExecuteDataCollectionPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    private static final String BTN_SAVE = "btn_save";
    private static final String ENTITY = "entity";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String BUDGETPERIOD = "budgetperiod";
    /**
     * A positive value from this field is copied into GlobalVar.splitSize before the run starts.
     */
    private static final String SPLIT_SIZE = "splitsize";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_SAVE});
        this.addF7SelectListener(ENTITY,YEAR,PERIOD,BUDGETPERIOD);
    }
    /**
     * Keys whose control is not found (null) are skipped rather than failing.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取当前采集方案的执行单位实体
        List<Long> executeProjectByEntity = this.getExecuteEntryId();
        // The entity field holds several base data rows, so passing every id preselects all
        // execution units of this execution.
        this.getModel().setValue(ENTITY, executeProjectByEntity.toArray());
        // This builder filters on the model and on leaf members. setYearAndPeriod adds a level=3
        // condition to the same object, while setBudgetPeriod uses it unchanged.
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        qfBuilder.add(new QFilter("isleaf", "=", Boolean.TRUE));
        // Only BGM and BGMD use the budget period field; every other application fills year and month
        // instead, which matches the field visibility set in afterBindData.
        if(!usesBudgetPeriod()){
            setYearAndPeriod(qfBuilder);
        }else {
            //设置预算期间
            setBudgetPeriod(qfBuilder);
        }
    }
    /**
     * BGM and BGMD run on a budget period; every other application on a year and a month.
     */
    private boolean usesBudgetPeriod() {
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        return app == ApplicationTypeEnum.BGM || app == ApplicationTypeEnum.BGMD;
    }

    private void setBudgetPeriod(QFBuilder qfBuilder) {
        Calendar instance = Calendar.getInstance();
        String year = String.valueOf(instance.get(Calendar.YEAR));
        year = String.join("","FY",year);
        String month = String.valueOf(instance.get(Calendar.MONTH) + 1);
        // The month is zero-padded to two digits: month 3 becomes "M03" and month 11 stays "M11",
        // giving a key of the form FY<year>.M03.
        month = month.length() == 1 ? String.join("", "M", "0", month) : String.join("", "M", month);
        String dimenMember = String.join(".", year, month);
        // Every leaf budget period member of the model is scanned for that number. If none
        // matches, the field stays empty.
        DynamicObjectCollection collection = QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id,number,name",qfBuilder.toArray());
        for (DynamicObject object:collection) {
            String number = object.getString("number");
            if(dimenMember.equals(number)){
                this.getModel().setValue(BUDGETPERIOD,object.getLong("id"));
            }
        }
    }

    /**
     * 设置年和期间
     */
    private void setYearAndPeriod(QFBuilder qfBuilder) {
        // This mutates the caller's builder, so the year query only sees leaf members at level 3.
        qfBuilder.add(new QFilter("level", "=", 3));
        DynamicObjectCollection query_year = QueryServiceHelper.query("epm_yearmembertree", "id,number,name", qfBuilder.toArray());
        for (DynamicObject object:query_year) {
            // 默认设置当前年
            String number = object.getString("number");
            if(number.startsWith("FY")){
                // Characters 2 to 5 are the four digits after "FY", so "FY2023" yields "2023",
                // which is compared with the current year formatted as yyyy.
                String substring = number.substring(2, 6);
                SimpleDateFormat sim = new SimpleDateFormat("yyyy");
                String format = sim.format(new Date());
                if(substring.equals(format)){
                    this.getModel().setValue(YEAR,object.getLong("id"));
                }
            }
        }
        // A fresh builder is used so that the period query does not inherit the level=3 filter
        // added above.
        QFBuilder qfPeriod = new QFBuilder("model", "=", this.getModelId());
        qfPeriod.add(new QFilter("isleaf", "=", Boolean.TRUE));
        DynamicObjectCollection query_period = QueryServiceHelper.query("epm_periodmembertree", "id,number,name,effmonth,effday,expmonth,expday", qfPeriod.toArray());
        Calendar instance = Calendar.getInstance();
        int month = instance.get(Calendar.MONTH) + 1;
        // Periods are matched on effective month (1 to 12) against the current month. If several
        // leaf periods share that month, the last one returned wins.
        for (DynamicObject object:query_period) {
            int effmonth = object.getInt("effmonth");
            if(effmonth==month){
                this.getModel().setValue(PERIOD,object.getLong("id"));
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        // The lookup filters match the defaults: entity is limited to this execution's units, year
        // to the model's leaf level-3 members, and period or budget period to the model's leaf
        // members.
        switch(propKey) {
            case ENTITY:
                List<Long> executeProjectByEntity = this.getExecuteEntryId();
                filterParameter.getQFilters().add(new QFilter("id", "in", executeProjectByEntity));
                break;
            case YEAR:
                filterParameter.getQFilters().add(new QFilter("model", "=", this.getModelId()));
                filterParameter.getQFilters().add(new QFilter("isleaf", "=", Boolean.TRUE));
                filterParameter.getQFilters().add(new QFilter("level", "=", 3));
                break;
            case BUDGETPERIOD:
            case PERIOD:
                filterParameter.getQFilters().add(new QFilter("model", "=", this.getModelId()));
                filterParameter.getQFilters().add(new QFilter("isleaf", "=", Boolean.TRUE));
                break;
            default:
                break;
        }
    }

    private int getSqlBatch(){
        // A null value falls back to "8000". A value that commons-lang isNumeric rejects, such as
        // "-5" or "8000.5", also returns 8000, while "12000" returns 12000.
        String sqlBatch = this.getModel().getValue("sqlbatch")==null ? "8000" : this.getModel().getValue("sqlbatch").toString();
        if (StringUtils.isNumeric(sqlBatch)) {
            return Integer.parseInt(sqlBatch);
        }
        return 8000;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        if(BTN_SAVE.equals(key)) {
            DynamicObject year = (DynamicObject)this.getModel().getValue(YEAR);
            DynamicObject period = (DynamicObject)this.getModel().getValue(PERIOD);
            DynamicObject budgetPeriod = (DynamicObject)this.getModel().getValue(BUDGETPERIOD);
            // checkParam shows a tip for the first missing field and returns false, which ends the
            // click without running anything.
            boolean checkParam = this.checkParam(year,period,budgetPeriod);
            if(!checkParam){
                return;
            }
            Integer splitSize = (Integer) this.getModel().getValue(SPLIT_SIZE);
            // A null or non-positive split size leaves GlobalVar.splitSize as it was.
            if(splitSize!=null && splitSize>0){
                GlobalVar.splitSize.set(splitSize);
            }
            if(!usesBudgetPeriod()){
                String number = period.getString("number");
                // For year-and-period applications, period numbers starting with "Q_" or "HF_" are
                // refused, so only month-level periods reach the run.
                if(number.startsWith("Q_")||number.startsWith("HF_")){
                    this.getView().showTipNotification(ResManager.loadKDString("无法执行期间为季度或半年,请重新选择明细为月份的期间。", "ExecuteCollectionTask_2", "epm-eb-formplugin"), 5000);
                    return;
                }
            }
            DynamicObjectCollection entry = (DynamicObjectCollection)this.getModel().getValue(ENTITY);
            // Duplicate organization numbers collapse in the set. Each row's "fbasedataid" is the
            // selected unit.
            Set<String> org = new HashSet(entry.size());
            entry.forEach((f) -> {
                org.add(f.getDynamicObject("fbasedataid").getString("number"));
            });
            DataGatherHandCallParam param = this.getDataGatherHandCallParam(org,year,period,budgetPeriod);
            String executeId = (String)this.getView().getFormShowParameter().getCustomParam("executeId");
            List<Long> executes = new ArrayList(5);
            executes.add(Long.parseLong(executeId));
            // 移除临时缓存
            GlobalVar.fetch.remove();
            DataGatherRunService.getInstance().doDataGatherRun(this.getModelId(),executes, param);
            QFBuilder qfBuilder = new QFBuilder(new QFilter("id", "=", Long.parseLong(executeId)));
            // The execution record is reloaded after the run to read its remind flag and
            // supervisors.
            DynamicObject load =  BusinessDataServiceHelper.loadSingle("eb_collectionexecute", "remind,supervisors,modifier", qfBuilder.toArray());
            boolean remind = load.getBoolean("remind");
            if (remind){
                DynamicObjectCollection supervisors = (DynamicObjectCollection) load.get("supervisors");
               messqge(supervisors);
            }

            // The parent receives "1" through returnDataToParent before this view closes.
            this.getView().returnDataToParent("1");
            this.getView().close();
        }
    }

    /**
     * 校验参数
     */
    private boolean checkParam(DynamicObject year, DynamicObject period, DynamicObject budgetPeriod){
        DynamicObjectCollection entry = (DynamicObjectCollection)this.getModel().getValue(ENTITY);
        if(checkDynamic(entry == null || entry.size() == 0,ResManager.loadKDString("预算组织不能为空", "ExecuteDataCollectionPlugin_1", "epm-eb-formplugin"))){
            return false;
        }
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
        // This uses the same split as usesBudgetPeriod: BGM and BGMD need only a budget period,
        // and every other application needs both year and period.
        switch(applicationTypeEnum) {
            case BGM:
            case BGMD:
                if(checkDynamic(budgetPeriod == null,ResManager.loadKDString("预算期间不能为空", "ExecuteDataCollectionPlugin_2", "epm-eb-formplugin"))){
                    return false;
                }
                break;
            default:
                if(checkDynamic(year == null,ResManager.loadKDString("预算期间不能为空", "ExecuteDataCollectionPlugin_2", "epm-eb-formplugin"))){
                    return false;
                }
                if(checkDynamic(period == null,ResManager.loadKDString("预算月份不能为空", "ExecuteDataCollectionPlugin_3", "epm-eb-formplugin"))){
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Returns true when the check fails, after showing the message, which is why callers return
     * false on a true result.
     */
    private boolean checkDynamic(boolean flag,String msg){
        if(flag){
            this.getView().showTipNotification(msg);
            return true;
        }
        return false;
    }

    private DataGatherHandCallParam getDataGatherHandCallParam(Set<String> org, DynamicObject year,DynamicObject period,DynamicObject budgetPeriod){
        DataGatherHandCallParam param = new DataGatherHandCallParam();
        param.setOrgNums(org);
        param.setSqlBatch(this.getSqlBatch());
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
        // BGM and BGMD both send BGM's app number with the budget period number as the period, and
        // leave the year unset. Other applications send the year and period numbers with EB's app
        // number.
        switch(applicationTypeEnum) {
            case BGM:
            case BGMD:
                param.setPeriodNum(budgetPeriod.getString("number"));
                param.setAppNum(ApplicationTypeEnum.BGM.getAppnum());
                break;
            default:
                param.setYearNum(year.getString("number"));
                param.setPeriodNum(period.getString("number"));
                param.setAppNum(ApplicationTypeEnum.EB.getAppnum());
                break;
        }
        return param;
    }

    /**
     * 发送执行通知
     */
    private void messqge(DynamicObjectCollection supervisors){
        List<Long> receiver = new ArrayList(16);
        // Receivers are the supervisors' "fbasedataid_id" values. An empty collection still sends
        // the message, with an empty user list.
        if (supervisors.size() > 0) {
            supervisors.forEach(e-> receiver.add(e.getLong("fbasedataid_id")));
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle(ResManager.loadKDString("执行数据采集", "ExecuteCollectionTask_0", "epm-eb-formplugin"));
        messageInfo.setContent(ResManager.loadKDString("您有一个正在执行的数据采集,请及时查看。", "ExecuteCollectionTask_1",  "epm-eb-formplugin" ));
        messageInfo.setUserIds(receiver);
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setType("message");
        messageInfo.setEntityNumber("eb_collectionexecute");
        messageInfo.setNotifyType("sms");
        messageInfo.setPubaccNumber("systempubacc");
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 获取执行单位实体
     */
    private List<Long> getExecuteEntryId() {
        String executeId = (String)this.getView().getFormShowParameter().getCustomParam("executeId");
        // The units come from DataCollectionService for this model and the execution id parsed
        // from the "executeId" custom parameter.
        return DataCollectionService.getExecuteProjectByEntity(this.getModelId(), Long.parseLong(executeId));
    }

    /**
     * 获取模型
     */
    @Override
    public Long getModelId() {
        // This override makes every filter and the run itself use the "modelId" custom parameter
        // passed to the form.
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("modelId");
        return Long.valueOf(modelId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only BGM and BGMD show the budget period field, matching the budget period that
        // checkParam asks them for.
        if(usesBudgetPeriod()){
            this.getView().setVisible(true, BUDGETPERIOD);
            this.getView().setVisible(false, PERIOD);
            this.getView().setVisible(false, YEAR);
        }else {
            this.getView().setVisible(false, BUDGETPERIOD);
            this.getView().setVisible(true, PERIOD);
            this.getView().setVisible(true, YEAR);
        }
    }
}
