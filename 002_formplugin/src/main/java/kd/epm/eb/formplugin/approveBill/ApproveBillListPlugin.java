/*
 * Backs the approval-bill list: it limits rows to the chosen model and to the current user's
 * tasks, then adds each row's current handler and source name page by page, and opens the workflow
 * page to audit one bill. setFilter runs first and removes keyword quick-search conditions from
 * the database query. It stores them in the page cache under "fastQFilter", and the wrapped data
 * provider applies them in memory after enrichment. The page cache also holds "modelId", written
 * on filter search and read by getModelId, and "setFilterCount", which keeps the choose-a-model
 * tip from repeating.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.epm.eb.business.approveBill.ApproveUpdata;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Members used here but not declared here, such as getSelectedMainOrgIds, getUserId, modelIdSet,
 * queryHasPremModel and getPermModelIdSet, are inherited from the parent list plugin or the
 * implemented interfaces.
 */
public class ApproveBillListPlugin extends filterContainerModelListPlugin
                                    implements ClickListener, BeforeF7SelectListener, CommonMethod {

    /**
     * Used to log the time each data page takes to enrich and any failure while handlers are
     * filled in.
     */
    private static Log log = LogFactory.getLog(ApproveBillListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getModelId() {
        // The cached id comes from filterContainerSearchClick; when it is absent, the model is
        // taken from the bill in the current selected row instead.
        String modelCache = getPageCache().get("modelId");
        if (StringUtils.isEmpty(modelCache)) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
            if (row != null) {
                // Loads the full approval bill by primary key, using the entity type taken from a
                // fresh, empty eb_approvebill object.
                DynamicObject load = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), BusinessDataServiceHelper.newDynamicObject("eb_approvebill").getDataEntityType());
                return load.getLong("modelid.id");
            }
            // 0 means no model is known; getBillsByModel treats 0 as "all approval bills".
            return 0L;
        } else {
            // Long.valueOf throws if the cached text is not numeric, so only numeric ids may be
            // stored under "modelId".
            return Long.valueOf(modelCache);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // With no model chosen, the list is limited to id 0, which in practice empties it until
        // the user picks a model.
        if (e.getMainOrgQFilter()==null){
            QFilter qFilter = new QFilter("id", "=", 0L);
            e.getQFilters().add(qFilter);

            //启动加载不请求多次
            if (StringUtils.isEmpty(getPageCache().get("setFilterCount"))){
                getPageCache().put("setFilterCount", "1");
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系","DecomposeSchemeListPlugin_27","epm-eb-formplugin",new Object[0]));
            }
        }else{
            getPageCache().remove("setFilterCount");
        }
        String userPerm = null;
        // userperm is the "my tasks / all tasks" combo value. It is removed from the query
        // conditions and kept aside, and the loop breaks right after the removal so the for-each
        // iterator is not used again on the changed list.
        for (QFilter qFilter : e.getQFilters()) {
            if ("userperm".equals(qFilter.getProperty())) {
                userPerm = (String)qFilter.getValue();
                e.getQFilters().remove(qFilter);
                break;
            }
        }

        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // 所有审批任务进来要切换模型
        if ("2".equals(userPerm)) {
            if (mainOrgQFilter!=null){
                // 看一下模型权限
                List<Long> modelIds = this.getSelectedMainOrgIds();
                // Assumes a non-empty list whenever a main organisation filter exists.
                Long modelId = modelIds.get(0);
                if (modelId == null || modelId == 0){
                    userPerm = "1";
                }else{
                    boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
                    if (!modelManage){
                        userPerm = "1";
                    }
                }
            }else{
                userPerm = "1";
            }

        }

        // 处理我的审批任务过滤条件
        if ("1".equals(userPerm)) {
            // A bill is listed when the user created it, OR is one of its current approvers, OR
            // has an approve comment on it; the three parts form one OR condition that is ANDed
            // with the other filters.
            QFilter filter = new QFilter("createrid.id", "=", getUserId());

            QFilter curUserQf = getCurUserQf();
            if (curUserQf != null) {
                filter.or(curUserQf);
            }
            List<Long> approvedBills = getCurUserApprovedBill();
            if (approvedBills != null && approvedBills.size() > 0) {
                filter.or(new QFilter("id", "in", approvedBills));
            }
            e.getQFilters().add(filter);
        }

        // 快速过滤实现关键字模糊查询
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        List<QFilter> fastQFilter = new ArrayList<>(qFilters.size());
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            String cp = next.getCP();
            String property = next.getProperty();
            if ("1".equals(property) && "ftlike".equals(cp)) {
                fastQFilter.add(next);
                iterator.remove();
            }
        }
        // The list was already changed through the iterator; it is set back so the event holds the
        // trimmed list.
        e.setQFilters(qFilters);
        // Overwritten on every filter pass, with an empty list when there is no quick search, so
        // stale keywords never outlive a new search.
        getPageCache().put("fastQFilter", SerializationUtils.serializeToBase64(fastQFilter));

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // These buttons require at least one selected row; the KDBizException aborts the click
        // before the parent handler and the admin-mode check run.
        if (Arrays.asList("btn_delete", "btn_submit", "btn_cancel", "btn_viewflow", "btn_unaudit").contains(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billlist.getSelectedRows();
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "ApproveBillListPlugin_13", "epm-eb-formplugin"));
            } else {
                this.checkApproveBillStatus(listSelectedRows);
            }
        }
        super.beforeItemClick(evt);

        // The admin-mode check applies to every toolbar item except btn_close.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt,this.getModelId(),this.getView(), Sets.newHashSet("btn_close"));
    }

    private void checkApproveBillStatus(ListSelectedRowCollection selectedRows) {
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the standard provider so every page, after loading, is enriched with handler and
        // source name and then trimmed by the quick-search keywords. A page can therefore hold
        // fewer than limit rows.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                long t1 = System.currentTimeMillis();

                DynamicObjectCollection collection = super.getData(start, limit);
                List<String> pkId = new ArrayList<>(16);
                collection.forEach(v -> pkId.add(String.valueOf(v.getPkValue())));
                // Enrichment reads collection.get(0), so it is skipped for an empty page.
                if (pkId.size() > 0) {
                    try {
                        setOtherInfoAndFilterDataByFastQFilter(collection, pkId);
                    } catch (Exception e) {
                        log.info("ErWorkFlowFlexListForOtherPlugin >>>>> 设置审批人时出现异常");
                    }
                }

                long t2 = System.currentTimeMillis();
                log.info("审核人数据加载B 用时： " + (t2 - t1) + "ms");

                return collection;
            }
        });
    }

    private void setOtherInfoAndFilterDataByFastQFilter(DynamicObjectCollection collection, List<String> pkIds) {
        // One workflow call fetches the process status of every bill on the page instead of one
        // call per row.
        Map<String, String> auditorsNameMap = getNextAuditor(pkIds);

        // The same set of source ids is looked up in both the report-scheme and the task-list
        // entities, because a bill's source can be either.
        Set<Object> sourceIds = collection.stream().map(dynamicObject -> dynamicObject.get("source_id"))
                .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", sourceIds);
        Map<Object, DynamicObject> scheme = BusinessDataServiceHelper.loadFromCache("eb_rptscheme", "name", qFilter.toArray());
        Map<Object, DynamicObject> taskList = BusinessDataServiceHelper.loadFromCache("eb_tasklist", "name", qFilter.toArray());
        Iterator<DynamicObject> iterator = collection.iterator();
        // The row type is the same for the whole page, so the property set of the first row is
        // read once and used to check which fields exist.
        DataEntityPropertyCollection properties = collection.get(0).getDynamicObjectType().getProperties();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();

            // Handler and source name must be set before the keyword check, because that check
            // reads handlertext and sourcename.
            setNextAuditor(next, auditorsNameMap);
            setSourceName(next, scheme, taskList);
            boolean needRemove = filterDataByFastQFilter(next,properties);
            if(needRemove){
                iterator.remove();
            }
        }
    }

    /**
     * 快速过滤数据：按单据编号、模板名称、来源名称、当前审批人匹配关键字，
     * 任一快速过滤条件不匹配时返回 true
     */
    private boolean  filterDataByFastQFilter(DynamicObject next, DataEntityPropertyCollection properties) {
        // Each filter value has the form "fields#keywords", with keywords separated by the
        // backspace character. A filter passes if any keyword is contained in any listed field;
        // all filters must pass. For example, "billno#AB" keeps billno "AB-001" but removes
        // "XY-9". The cached list is deserialised again for every row.
        String fastQFilter = getPageCache().get("fastQFilter");
        boolean needRemove=false;
        if (StringUtils.isNotEmpty(fastQFilter)) {
            List<QFilter> qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(fastQFilter);
            if (CollectionUtils.isNotEmpty(qFilters)) {
                for (QFilter qFilter : qFilters) {
                    //默认该单据需要被过滤
                    boolean filterValid = false;
                    String value = (String) qFilter.getValue();
                    String[] split = value.split("#");
                    // A value without exactly one "#" returns at once with needRemove still false,
                    // so the row is kept and later filters are not checked.
                    if (split.length != 2) {
                        return needRemove;
                    }
                    String keyStr = split[0];
                    String queryValue;
                    String[] values;
                    queryValue= split[1];
                    values = queryValue.split("\b");
                    String tem = "";
                    for (String keyword : values) {
                        // Each field is checked only if the field list names it and the row type
                        // has the matching property; both conditions must hold.
                        if (keyStr.contains("billno") && properties.containsKey("billno")) {
                            tem = next.getString("billno");
                            if (tem.contains(keyword)) {
                                filterValid = true;
                                break;
                            }
                        }
                        if (keyStr.contains("entryentity.tempid.name") && properties.containsKey("entryentity.tempid")) {
                            tem = next.getDynamicObject("entryentity.tempid").getString("name");
                            if(tem.contains(keyword)){
                                filterValid = true;
                                break;
                            }

                        }
                        if (keyStr.contains("source.name") && properties.containsKey("sourcename")) {
                            tem = next.getString("sourcename");
                            if (tem.contains(keyword)) {
                                filterValid = true;
                                break;
                            }

                        }

                        if (keyStr.contains("handler.name") && properties.containsKey("handlertext")) {
                            tem = next.getString("handlertext");
                            if (tem.contains(keyword)) {
                                filterValid = true;
                                break;
                            }

                        }
                    }
                    // No keyword matched any field for this filter, so the row is removed and the
                    // remaining filters are skipped.
                    if(!filterValid){
                        needRemove=true;
                        break;
                    }
                }
            }

        }
        return needRemove;
    }

    private void setNextAuditor(DynamicObject next, Map<String, String> auditorsNameMap) {
        String pkIdTemp = String.valueOf(next.getPkValue());
        String handlerText = auditorsNameMap.get(pkIdTemp);
        // The handler text is written only when the workflow returned an entry for this bill and
        // the bill status is not "A".
        if (handlerText != null && !"A".equals(next.getString("billstatus"))) {
            next.set("handlertext", handlerText);
        }
    }


    private Map<String, String> getNextAuditor(List<String> pkIds) {
        Map<String,String> nodeMap = new HashMap<>();
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        // Only status entries with process status "1" count. The text is the node name, followed
        // by " / " and the participant when that name is not blank, e.g. "Review / Approver1".
        // When one bill has several such entries, the last one overwrites the earlier ones.
        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            String pkid = entry.getKey();
            List<BizProcessStatus> node = entry.getValue();
            node.forEach(e->{
                if(e.getProcessStatus().equals("1")){
                    String nodeStr = e.getCurrentNodeName();
                    String auditor = e.getParticipantName();
                    if(auditor != null && !"".equals(auditor.trim())){
                        nodeStr = nodeStr + " / " + auditor;
                    }
                    nodeMap.put(pkid,nodeStr);
                }
            });
        }
        return nodeMap;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event)
    {}

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<Long> selectMainOrgIds = args.getSearchClickEvent().getSelectMainOrgIds();
        // Stores the first selected model, or null when none is selected, so getModelId reflects
        // the latest search.
        getPageCache().put("modelId", selectMainOrgIds.size()>0? selectMainOrgIds.get(0).toString() : null);
        // 每次切换模型就更新选中联动项数组内容
        if (selectMainOrgIds.size() == 1) {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), selectMainOrgIds.get(0));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> filterCol = commonFilterColumns.stream().filter(e->{
            return e.getFieldName().equals("modelid.name");
        }).collect(Collectors.toList());
        List<FilterColumn> userPermfcol = commonFilterColumns.stream().filter(e->{
            return e.getFieldName().equals("userperm");
        }).collect(Collectors.toList());
        // filterCol comes from collect and is never null; the modelid.name column is assumed
        // present whenever userperm is, because filterCol.get(0) is read without a size check.
        if (filterCol != null && userPermfcol != null && !userPermfcol.isEmpty()) {
            CommonFilterColumn userPermfc = (CommonFilterColumn)userPermfcol.get(0);
            CommonFilterColumn cfc = (CommonFilterColumn)filterCol.get(0);

            ControlFilters filters = cfc.getContext().getControlFilters();

            List<ComboItem> comboItems = new ArrayList<>(16);
            // "My tasks" (value "1") is always offered. "All tasks" (value "2") is added only when
            // a model id is known and the user manages that model.
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("我的审核任务", "ApproveBillListPlugin_10","epm-eb-formplugin", new Object[0])), "1"));
            // With no model id in the control filters or in the page cache, the combo keeps only
            // "my tasks".
            if ((filters == null || filters.getFilter("modelid.id")==null || filters.getFilter("modelid.id").size()<=0)
                    && StringUtils.isEmpty(this.getPageCache().get("modelId"))) {
            } else {
                String selectModelFilterId="";
                // A model id in the control filters takes priority over the cached one.
                if(filters != null && filters.getFilter("modelid.id") != null && filters.getFilter("modelid.id").size()>0){
                    selectModelFilterId = filters.getFilter("modelid.id").get(0).toString();
                }else{
                    selectModelFilterId = this.getPageCache().get("modelId");
                }
                if(!"".equals(selectModelFilterId)){
                    // parseLong throws if the id text is not numeric.
                    boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(Long.parseLong(selectModelFilterId));
                    if (modelManage) {
                        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有审核任务", "ApproveBillListPlugin_11","epm-eb-formplugin", new Object[0])), "2"));
                    }
                }
            }
            userPermfc.setComboItems(comboItems);
            // When "my tasks" is the only item, it becomes the default, so the userperm filter
            // always carries a value.
            if (comboItems.size() == 1) {
                userPermfc.setDefaultValue(comboItems.get(0).getValue());
            }
            // Uses the model remembered from the user's earlier selection as the default of the
            // model column; null or 0 leaves the default unchanged.
            Long model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model",false);
            if (model!=null && model!=0l) {
                cfc.setDefaultValue(String.valueOf(model));
            }
        }
    }

    /**
     * Returns approval-bill ids as strings because the workflow services take business keys as
     * strings. A null model gives an empty list, 0 gives every approval bill, and any other id
     * gives that model's bills.
     */
    private List<String> getBillsByModel(Long modelId){
        List<String> list = new ArrayList<>(16);
        if (modelId==null){
            return list;
        }
        DynamicObjectCollection bills;
        if (modelId == 0L) {
            bills = QueryServiceHelper.query("eb_approvebill", "id", null);
        }else{
            bills = QueryServiceHelper.query("eb_approvebill", "id", new QFilter[]{new QFilter("modelid", "=", modelId)});
        }
        if (bills != null && bills.size() > 0) {
            for (DynamicObject bill : bills) {
                list.add(bill.getString("id"));
            }
        }
        return list;
    }

    private QFilter getCurUserQf() {
        QFilter qf;
        Long modelId = getModelId();
        List<String> billIds = getBillsByModel(modelId);
        if (billIds==null || billIds.size()==0){
            return null;
        }
        Long userId = this.getUserId();
        // Maps each bill id (business key) to the ids of its current approvers, using one call for
        // all bills of the model.
        Map<String, List<Long>> keyMap = WorkflowServiceHelper.getApproversMapByBusinessKeys(billIds.toArray(new String[billIds.size()]));
        if (keyMap != null && keyMap.size() != 0) {
            List<Long> auditList = Lists.newArrayListWithExpectedSize(keyMap.size());
            Set<Long> userIds = Sets.newLinkedHashSet();

            for (Map.Entry<String, List<Long>> entry : keyMap.entrySet()) {
                // The set is cleared and refilled for each bill, and is used only to test whether
                // the current user is among that bill's approvers.
                userIds.clear();
                userIds.addAll(entry.getValue());
                if (userIds.contains(userId)) {
                    auditList.add(IDUtils.toLong(entry.getKey()));
                }
            }
            // Can be an "id in" condition over an empty list when the user approves none of the
            // bills; null is returned only when there are no bills or no approver data.
            qf = new QFilter("id", "in", auditList);
            return qf;
        } else {
            return null;
        }
    }

    private List<Long> getCurUserApprovedBill() {
        Long modelId = getModelId();
        List<String> billIds = getBillsByModel(modelId);
        if (billIds==null || billIds.size()==0){
            return null;
        }
        List<Long> list = new ArrayList<>(16);
        Long curUserId = UserUtils.getUserId();
        // Finds workflow comment records with decision "approve" written by the current user on
        // bills of the current model; a bill the user approved several times appears several
        // times, which the later "in" condition tolerates.
        QFilter qf1 = new QFilter("decisiontype", "=", "approve");
        QFilter qf2 = new QFilter("businesskey", "in", billIds);
        QFilter qf3 = new QFilter("userid", "in", curUserId);
        DynamicObjectCollection querys = QueryServiceHelper.query("wf_hicomment", "businesskey", new QFilter[] { qf1, qf2 ,qf3 });
        if (querys != null && querys.size() > 0) {
            for (DynamicObject query : querys) {
                list.add(query.getLong("businesskey"));
            }
        }
        return list;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if(args.getFieldName().equals("modelid.id")||args.getFieldName().equals("modelid.name")){
            // While the inherited modelIdSet is still empty, it is filled with the models the user
            // has permission on, and the model F7 is limited to those ids.
            if(modelIdSet==null|| modelIdSet.size()==0){
                DynamicObject[] modelList = queryHasPremModel();
                modelIdSet = getPermModelIdSet(modelList);
                args.getQfilters().add(new QFilter("id","in",modelIdSet));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operation = ((FormOperate)args.getSource()).getType();
        // After a submit from the list, the list is refreshed so the new bill status shows.
        if ("submit".equals(operation)) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Bills opened from the list report back under action "submit", which closedCallBack
        // handles.
        e.getParameter().setCloseCallBack(new CloseCallBack(this, "submit"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only "submit" is handled; any other action id, including the "afterAudit" id set by
        // openAuditPage, falls to the empty default.
        switch (actionId) {
            case "submit":
                Object returnData = closedCallBackEvent.getReturnData();
                // The opened bill form returns the text "success" to signal a submit; the list
                // then shows a notification and reloads.
                if (StringUtils.equals("success", String.valueOf(returnData))) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin", new Object[0]));
                    this.getBillListControl().refresh();
                }
                break;
            default:
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar so itemClick receives "updata" and "btn_audit".
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "updata")) {
            // The result of the data upgrade only chooses between the success message and the
            // failure message.
            boolean updata = ApproveUpdata.getInstance().updata();
            if (updata) {
                this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "ApproveBillListPlugin_10", "epm-eb-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("升级失败,无旧数据或查看日志", "ApproveBillListPlugin_10", "epm-eb-formplugin"));
            }
        } else if (StringUtils.equals(itemKey, "btn_audit")) {
            openAuditPage();
        }
    }

    private void openAuditPage() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // A set of distinct bill ids is used so several selected rows of the same bill count as
        // one; e.g. two rows of bill 5 give size 1 and the audit continues.
        Set<Long> approveBillIds = new HashSet<>(16);
        selectedRows.forEach(e -> {
            approveBillIds.add(IDUtils.toLong(e.getPrimaryKeyValue()));
        });
        if (approveBillIds.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ApproveBillListPlugin_audit_1", "epm-eb-formplugin"));
            return;
        }
        Long billId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue());
        QFilter qFilter = new QFilter("id", "=", billId);
        // The status is read again from the database rather than from the list row, so a list that
        // is out of date cannot start an audit on a bill whose status has changed.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", qFilter.toArray());
        if (dynamicObject == null) {
            getView().showTipNotification(ResManager.loadKDString("没有找到审批单，请刷新页面后尝试。", "ApproveBillListPlugin_audit_2", "epm-eb-formplugin"));
            return;
        }
        if (!StringUtils.equals(dynamicObject.getString("billstatus"), "B")) {
            getView().showTipNotification(ResManager.loadKDString("只能审批已提交状态的审批单。", "ApproveBillListPlugin_audit_3", "epm-eb-formplugin"));
            return;
        }
        // A missing or zero task id means the current user holds no workflow task on this bill.
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(billId.toString(), getUserId());
        if (taskId == null || taskId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("您不能审批该单据。", "ApproveBillListPlugin_audit_4", "epm-eb-formplugin"));
            return;
        }
        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
        if (taskInfo == null) {
            getView().showErrorNotification(ResManager.loadKDString("获取审批任务失败。", "ApproveBillListPlugin_audit_5", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskId", taskId);
        customParams.put("type", "toHandle");
        parameter.setCustomParams(customParams);
        // Opens the workflow task's own processing page in a new main tab, passing the task id and
        // "toHandle" as custom parameters.
        parameter.setFormId(taskInfo.getProcessingPage());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(this, "afterAudit"));
        getView().showForm(parameter);
    }


    private void setSourceName(DynamicObject next, Map<Object, DynamicObject> scheme, Map<Object, DynamicObject> taskList) {
        DynamicObject sourceObj = null;
        // Looks the source up as a report scheme first and falls back to the task list; when
        // neither matches, sourcename stays as it was.
        sourceObj = scheme.get(next.getLong("source_id"));
        if(sourceObj == null) {
            sourceObj = taskList.get(next.getLong("source_id"));
        }
        if (sourceObj != null) {
            next.set("sourcename", sourceObj.getString("name"));
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 管理决策模式禁止操作
        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(),this.getView())){
            return;
        }
        super.hyperLinkClick(hyperLinkClickEvent);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        // 管理决策模式禁止操作
        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(),this.getView())){
            evt.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(evt);
    }

}
