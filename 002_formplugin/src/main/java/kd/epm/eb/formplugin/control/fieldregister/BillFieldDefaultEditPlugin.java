/*
 * Edits one per-bill default-control record in eb_bgcontroldefault, which pairs an application and
 * a bill with an organization field, a period field and two flags. Opening with custom parameters,
 * or changing the bill, loads any stored record for the bill's field table into the form, and
 * changing the application clears the bill and both fields. The F7 pickers narrow step by step:
 * bills by the chosen application, then fields by the chosen bill and a field type, so the
 * application must be picked before the bill and the bill before the fields. Saving checks the
 * required values, checks for overlapping match rules when multi-control is off, and then inserts
 * or updates the record for the application-bill pair inside a transaction.
 */
package kd.epm.eb.formplugin.control.fieldregister;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 单据默认管控字段（组织字段、期间字段）编辑Plugin
 */
public class BillFieldDefaultEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    /*
     * 初始化，增加按钮监听，默认不启用新增并继续
     */
    @Override
    public void initialize() {
        super.initialize();
        // 操作列表事件监听
        this.addItemClickListeners("toolbarap");
        // The "add" button is a plain click control, so it is handled in click, not in itemClick
        // with the toolbar items.
        this.addClickListeners("add");

        // Each key must name a BasedataEdit control on this form, because addBeforeF7Selected
        // casts each control it gets before registering this plugin on it.
        this.addBeforeF7Selected(Lists.newArrayList("application", "bill", "orgfield", "periodfield"));
        this.getView().setEnable(Boolean.FALSE, "barcontinue");


    }

    /*
     * 为基础资料字段注册F7选择监听
     */
    private void addBeforeF7Selected(List<String> bdEdits) {
        for (String bdEdit : bdEdits) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(bdEdit);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // baradd throws KDBizException when validation or saving fails, so the view is closed only
        // after a successful save and stays open on failure.
        if ("add".equals(key)){
            baradd();
            this.getView().close();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "barcontinue":
                // With unsaved changes the user is asked first, and the reply comes back to this
                // plugin under the callback id "changepage"; without changes the new page opens at
                // once.
                if (this.getModel().getDataChanged()) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("数据已经改变，是否跳转至新页面？", "BillFieldDefaultEditPlugin_0", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changepage", this));
                }else {
                    // Passes "barcontinue", the only key that openNewPage acts on.
                    openNewPage(evt.getItemKey());
                }
                break;
            case "barsave":
                // barsave runs the same save as the "add" button but leaves the form open.
                baradd();
                break;
            default:
                break;
        }

    }

    private void baradd() {
        Object application = this.getModel().getValue("application");
        Object bill = this.getModel().getValue("bill");
        Object orgfield = this.getModel().getValue("orgfield");
        Object periodfield = this.getModel().getValue("periodfield");
        boolean ismapping = (Boolean) this.getModel().getValue("ismapping");
        Boolean ismulticontrol = (Boolean) this.getModel().getValue("ismulticontrol");
        // Application, bill and both fields are required; the two flags are not part of this
        // check.
        if (application == null || bill == null || orgfield == null || periodfield == null) {
            throw new KDBizException(ResManager.loadKDString("为空校验失败", "BillFieldDefaultEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        // The overlap check runs before the transaction starts, so when it throws nothing has been
        // written.
        if(!ismulticontrol){
            //校验是否存在生效时间重叠的匹配规则
            checkExistSameTimeRule();
        }
        // The try-with-resources closes the handle when the block ends; markRollback in the catch
        // block discards this transaction's writes.
        try (TXHandle th = TX.required()) {
            try {
                // The record is looked up by application id and bill id together, so repeated
                // saves for the same pair update that record instead of adding another.
                QFilter qFilter = new QFilter("application", "=", ((DynamicObject) application).getLong("id"));
                qFilter.and("bill", "=", ((DynamicObject) bill).getLong("id"));
                DynamicObject save = BusinessDataServiceHelper.loadSingle("eb_bgcontroldefault", "orgfield,periodfield,fieldtable,ismapping,ismulticontrol", qFilter.toArray());
                // isSave decides between save for a new object and update for a loaded one.
                boolean isSave = false;
                if (save == null) {
                    save = BusinessDataServiceHelper.newDynamicObject("eb_bgcontroldefault");
                    save.set("application", ((DynamicObject) application).getLong("id"));
                    save.set("bill", ((DynamicObject) bill).getLong("id"));
                    isSave = true;
                }
                // fieldtable is copied from the bill on every save, because setFieldValue later
                // finds this record by fieldtable alone.
                save.set("fieldtable", ((DynamicObject) bill).getString("fieldtable"));
                save.set("orgfield", orgfield);
                save.set("periodfield", periodfield);
                save.set("ismapping", ismapping);
                save.set("ismulticontrol", ismulticontrol);
                if (isSave) {
                    SaveServiceHelper.save(new DynamicObject[]{save});
                } else {
                    SaveServiceHelper.update(save);
                }
                // The success log uses the bill id as its target.
                writeSuccessLog(ResManager.loadKDString("保存", "BillFieldDefaultEditPlugin_2", "epm-eb-formplugin", new Object[0]), ((DynamicObject) bill).getString("id"));
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BillFieldDefaultEditPlugin_3", "epm-eb-formplugin", new Object[0]));
            } catch (Exception e) {
                // Any failure, including a business exception from the save helpers, rolls back,
                // writes a failure log with an empty target and is rethrown as KDBizException with
                // the same message.
                th.markRollback();
                writeFailLog(ResManager.loadKDString("保存", "BillFieldDefaultEditPlugin_2", "epm-eb-formplugin", new Object[0]), "");
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /*
     * 在新页签打开新增页面
     */
    private void openNewPage(String key) {
        // Any other key does nothing.
        if ("barcontinue".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_bgcontroldefault");
            // The same form opens in a new main tab in add-new status, and the current view is
            // then closed.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(showParameter);
            this.getView().close();
        }
    }

    /*
     * 根据自定义参数初始化应用和单据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // These values come from whoever opened this form.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("application") != null) {
            this.getModel().setValue("application", customParams.get("application"));
        }
        // The field table is read from the custom parameters, not from the bill object; when it is
        // missing or empty, setFieldValue returns and the org and period fields keep their values.
        if (customParams.get("bill") != null) {
            this.getModel().setValue("bill", customParams.get("bill"));
            setFieldValue((String) customParams.get("fieldtable"));
        }

    }

    /*
     * 在单据更改选择时，自动切换默认的组织值和期间值
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The null check skips the lookup when the bill has been cleared.
        if ("bill".equals(name) && this.getModel().getValue("bill") != null) {
            String fieldtable = ((DynamicObject) this.getModel().getValue("bill")).getString("fieldtable");
            setFieldValue(fieldtable);
        }
        if ("application".equals(name)) {
            // Bill and both fields depend on the application through the F7 filters, so all three
            // are cleared.
            this.getModel().setValue("bill", null);
            this.getModel().setValue("orgfield", null);
            this.getModel().setValue("periodfield", null);
        }

    }

    private void setFieldValue(String fieldtable) {
        // Without a field table there is nothing to look up, so the form is left unchanged.
        if (fieldtable == null || fieldtable.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("fieldtable", "=", fieldtable);
        // The search uses fieldtable only, not the application, so a record saved under any
        // application for a bill with this table is found.
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("eb_bgcontroldefault", "orgfield,periodfield,ismapping,ismulticontrol", qFilter.toArray());

        // More than one record for a field table counts as invalid. For example, with two records
        // both are deleted, not just the extra one, and the user must set the org and period
        // fields again.
        if (dynamicObject != null && dynamicObject.length > 1) {
            // 数据有问题，批量删除错误数据
            DeleteServiceHelper.delete("eb_bgcontroldefault", qFilter.toArray());
            this.getModel().setValue("orgfield", null);
            this.getModel().setValue("periodfield", null);
            this.getView().showTipNotification(ResManager.loadKDString("存在垃圾数据，已清除，请重新设置财年和期间", "BillFieldDefaultEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (dynamicObject != null && dynamicObject.length > 0) {
            this.getModel().setValue("orgfield", dynamicObject[0].get("orgfield"));
            this.getModel().setValue("periodfield", dynamicObject[0].get("periodfield"));
            this.getModel().setValue("ismapping", dynamicObject[0].get("ismapping"));
            this.getModel().setValue("ismulticontrol",dynamicObject[0].get("ismulticontrol"));
        } else {
            this.getModel().setValue("orgfield", null);
            this.getModel().setValue("periodfield", null);
        }
    }

    /*
     * 基础数据设置过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfse) {
        // The four checks are independent ifs keyed by the source control's key, and at most one
        // of them matches for a given event.
        if (((BasedataEdit) bfse.getSource()).getKey().equals("application")) {
            ListShowParameter showParameter = (ListShowParameter) bfse.getFormShowParameter();
            // Filters already set on the control are kept and extended; a new list is created when
            // the control returns null.
            List<QFilter> qFilters = ((BasedataEdit) this.getControl("application")).getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(16);
            }
            // The application list shows only tree nodes of the application type.
            qFilters.addAll(getModelIdQfilter(BgBillTreeTypeEnum.APPLICATION.getNumber()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
        if (((BasedataEdit) bfse.getSource()).getKey().equals("bill")) {
            ListShowParameter showParameter = (ListShowParameter) bfse.getFormShowParameter();
            List<QFilter> billQfilters = ((BasedataEdit) this.getControl("bill")).getQFilters();
            DynamicObject application = (DynamicObject) this.getModel().getValue("application");
            // Without an application the bill list cannot be narrowed, so the F7 is cancelled with
            // a tip.
            if (application == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择应用", "BillFieldDefaultEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                bfse.setCancel(true);
                return;
            }
            // 单据只能从所选应用下选择
            Long parent = application.getLong("id");
            if (billQfilters == null) {
                billQfilters = new ArrayList<>(16);
            }
            // The bill must be a child of the chosen application, and its node type must be bill.
            billQfilters.add(new QFilter("parent", "=", parent));
            billQfilters.addAll(getModelIdQfilter(BgBillTreeTypeEnum.BILL.getNumber()));
            showParameter.setListFilterParameter(new ListFilterParameter(billQfilters, null));
        }
        // The org field picker needs both an application and a bill, and each missing value gets
        // its own tip.
        if (((BasedataEdit) bfse.getSource()).getKey().equals("orgfield")) {
            ListShowParameter showParameter = (ListShowParameter) bfse.getFormShowParameter();
            List<QFilter> fieldQfilters = ((BasedataEdit) this.getControl("orgfield")).getQFilters();
            DynamicObject application = (DynamicObject) this.getModel().getValue("application");
            if (application == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择应用和单据", "BillFieldDefaultEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                bfse.setCancel(true);
                return;
            }
            DynamicObject bill = (DynamicObject) this.getModel().getValue("bill");
            if (bill == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单据", "BillFieldDefaultEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                bfse.setCancel(true);
                return;
            }
            String applicationId = application.getString("id");
            String billId = bill.getString("id");
            if (fieldQfilters == null) {
                fieldQfilters = new ArrayList<>(16);
            }
            // The field list is limited to fields of type ORG on the chosen bill.
            fieldQfilters.add(getFieldQfilter(applicationId, billId, "ORG"));
            showParameter.setListFilterParameter(new ListFilterParameter(fieldQfilters, null));
        }
        // Same steps as the org field picker, with field type PERIOD.
        if (((BasedataEdit) bfse.getSource()).getKey().equals("periodfield")) {
            ListShowParameter showParameter = (ListShowParameter) bfse.getFormShowParameter();
            List<QFilter> fieldQfilters = ((BasedataEdit) this.getControl("periodfield")).getQFilters();
            DynamicObject application = (DynamicObject) this.getModel().getValue("application");
            if (application == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择应用和单据", "BillFieldDefaultEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                bfse.setCancel(true);
                return;
            }
            DynamicObject bill = (DynamicObject) this.getModel().getValue("bill");
            if (bill == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单据", "BillFieldDefaultEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                bfse.setCancel(true);
                return;
            }
            String applicationId = application.getString("id");
            String billId = bill.getString("id");
            if (fieldQfilters == null) {
                fieldQfilters = new ArrayList<>(16);
            }
            fieldQfilters.add(getFieldQfilter(applicationId, billId, "PERIOD"));
            showParameter.setListFilterParameter(new ListFilterParameter(fieldQfilters, null));
        }
    }

    /*
     * 按单据和字段类型过滤单据头字段
     */
    private QFilter getFieldQfilter(String applicationId, String billId, String type) {
        // Matches fields whose bizunitid is the bill id converted to a long, whose type is the
        // given value, and whose isentryfield is "0".
        QFilter qFilter = new QFilter("bizunitid", "=", IDUtils.toLong(billId));
        qFilter.and("type", "=", type);
        qFilter.and("isentryfield", "=", "0");
        return qFilter;
    }

    /*
     * 按单据树节点类型过滤
     */
    private Collection<? extends QFilter> getModelIdQfilter(String billTreeType) {
        // Returns a one-element list, so callers can append it with addAll.
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("billtype", "=", billTreeType));
        return qFilters;

    }

    @Override
    public Long getModelId() {
        // Returns the fixed model id 0.
        return 0L;
    }

    /**
     * Loads the match rules whose bill structure has the current bill's field table. If two rules
     * in the same model, business model and bill have crossing effective windows, it throws
     * KDBizException and the save stops.
     */
    private void checkExistSameTimeRule(){
        StringBuilder querySql=new StringBuilder("select distinct a.fmodelid,c.fbussmodelid,c.fbillid,c.fnumber,c.feffectivetime,c.finvalidtime from");
        querySql.append(" t_eb_dimmaterule a,t_eb_dimmateruleapp b,t_eb_dimmaterulebill c,t_eb_structofbill d where a.fid =b.fid and b.fentryid =c.fentryid and d.fid=c.fbillid");
        querySql.append(" and d.ffieldtable = ?");
        // The bill is non-null here because baradd checks it before calling this method.
        Object bill = this.getModel().getValue("bill");
        List<Map<String, Object>> allDimmateRule;
        // The field table is passed as a bind parameter, and the DataSet is closed once it has
        // been turned into a list of row maps.
        try (DataSet ds = DB.queryDataSet("queryModel", BgBaseConstant.epm, querySql.toString(), new Object[]{((DynamicObject) bill).getString("fieldtable")})){
            allDimmateRule=CommonServiceHelper.transDataSet(ds);
        }
        // The group key joins three ids with "-": model 1, business model 2 and bill 3 give
        // "1-2-3". Rows that differ only in number or time fall into the same group.
        Map<String, List<Map<String, Object>>> groupingByBill =allDimmateRule.stream().collect(Collectors.groupingBy(k->k.get("fmodelid")+"-"+k.get("fbussmodelid")+"-"+k.get("fbillid")));
        for(Map.Entry<String, List<Map<String, Object>>> grp:groupingByBill.entrySet()){
            List<Map<String, Object>> sameBillrules=grp.getValue();
            // A group with one rule has nothing to overlap with.
            if(sameBillrules.size()<2){
                continue;
            }
            // Every ordered pair is compared, so each pair of rules is checked twice, and the
            // first crossing pair throws. For example, rule A effective from day 1 to day 90 and
            // rule B from day 60 to day 180 in the same group throw if isTimeCross reports them
            // crossing.
            for(int i=0;i<sameBillrules.size();i++){
                for(int j=0;j<sameBillrules.size();j++){
                    if(i!=j && DateTimeUtils.isTimeCross((Date)sameBillrules.get(i).get("feffectivetime"),(Date)sameBillrules.get(i).get("finvalidtime"),(Date)sameBillrules.get(j).get("feffectivetime"),(Date)sameBillrules.get(j).get("finvalidtime"))){
                        throw new KDBizException(ResManager.loadKDString("存在多个生效的匹配规则组，请禁用/删除部分规则组后重试", "BillFieldDefaultEditPlugin_8", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

}
