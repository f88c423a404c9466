package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant,
											HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport,
		EntryGridBindDataListener, FilterContainerInitListener, MainPage {

    private AbstractReportPlugin abstractReportPlugin = null;

    private static final String[] BTNKEY_STATUS_REJECT = new String[]{ "flexpanelap5","batch_commit","submits1","addrow","drillthrough","btn_import_data", "btn_export_template" };
    private static final String[] BTNKEY_STATUS_NOTREJECT = new String[]{ "flexpanelap5","batch_commit",
            "submits1","addrow","drillthrough","btn_import_data", "btn_export_template", "examine_check","commit","approved","cancelcommit",
            "delattachement","submits","currency_convert" };

    private Long modelId=0l;


    /**
     * 获取缓存的节点id
     * @return
     */
    private String getCacheCurrentNodeID(){
        return getPageCache().get("current_node_id");
    }

    /**
     * 判断是不是点击当前节点
     * @param evt
     * @return
     */
    private boolean isClickedTheSameNode(TreeNodeEvent evt){
        // A missing cached node id never matches, so the first click always counts as a new node.
        return evt.getNodeId().toString().equals(getCacheCurrentNodeID());
    }

    /**
     * 设置状态
     * @param showtype
     */
    private void setStatus(Object showtype){
        try{
            String status = showtype.toString();
            if("pendingnum".equals(status)){
                statusNumberClick("notsubmittednum");
                // The value is a comma-separated list of state numbers that filterContainerInit
                // splits into the default selection of the task-state filter.
                getPageCache().put("state", "0,7");
            }else if("submitnum".equals(status)){
                statusNumberClick("submittednum");
                getPageCache().put("state", "3,5");
            }else {
                statusNumberClick("allnum");
            }
        }catch (Exception ex){
            // Any failure is rethrown as a business exception carrying only the original message.
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 获取当前任务进程标识
     * @return
     */
    private Long getTaskProId(){
        Long taskProId=0l;
        if(!StringUtils.isEmpty(getPageCache().get("current_processid"))){
            // An empty cache entry yields 0; a non-numeric value throws NumberFormatException.
            taskProId=Long.parseLong(getPageCache().get("current_processid"));
        }
        return taskProId;
    }

    /**
     * 获取当前报表进程
     * @return
     */
    private Long getReportProcessId(){
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }



    /**
     * Refreshes one cell's attachment tag, either from returned dialog data or, without it, from
     * the cached member key and the stored attachment record.
     */
    private void setCellTag(Object backData){
        if(backData!=null) {
            // backData is a Base64-serialized map carrying "memberskey" and "remark"; with a
            // non-empty key the tag is set, with the remark as its text.
            Map<String,Object> data = (Map<String,Object>) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey =(String)data.get("memberskey");
            String remark =(String)data.get("remark");
            if(!StringUtils.isEmpty(memberskey))
                getReportProcessPlugin().refreCellTags(memberskey,remark,true);
        }else{
            String memberskey = getPageCache().get("memberskey");
            if (StringUtils.isNotEmpty(memberskey)) {

                String reportProcessId = getPageCache().get("current_report_id");
                if (StringUtils.isNotEmpty(reportProcessId)) {

                    Long modelId = getModelId();

                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    // Only the newest cell attachment (modifytime descending, limit 1) is read, so
                    // nothing is refreshed if that newest row belongs to a different member key.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                            "",
                            "eb_reportattachment",
                            "id,memberskey,remark,attachmentcount",
                            filter.toArray(),
                            "modifytime desc",
                            1);
                    // 根据业务查询数据
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        Iterator<DynamicObject> iterator = dynamicObjects.stream()
                                .filter(e -> e.getString("memberskey") != null && e.getString("memberskey").equals(memberskey))
                                .iterator();//stream的filter过滤
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String  memberskey1= next.getString("memberskey");
                            // The cell tag is cleared only when the attachment has neither a
                            // remark nor any attached files.
                            if(StringUtils.isEmpty(remark) && attachmentcount ==0)
                                getReportProcessPlugin().refreCellTags(memberskey1,"",false);
                        }
                    }
                }
            }
        }
    }

    /**
     * 是否从审批管控列表入口进入
     * @return
     */
    private boolean isApproveBill(){
        boolean flag = false;
        String idstr = (String) this.getView().getFormShowParameter().getCustomParam("approveBill");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)) {
            // Side effect: this also marks the page cache, so every caller of this check writes
            // "isApproveBill" as well.
            flag = true;
            this.getPageCache().put("isApproveBill", "1");
        }
        return flag;
    }

    /**
     * 是否从关系图进入
     * @return
     */
    private boolean isFromRelationGraph(){
        String idstr = (String) this.getView().getFormShowParameter().getCustomParam("relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }
    /**
     * 获取报告状态
     * @return
     */
    private String getBillStatus(){
        Long reportProcessId = getReportProcessId();
        QFilter qFilter=new QFilter("id","=",reportProcessId);
        DynamicObject reportprocess = QueryServiceHelper.queryOne("eb_reportprocess","template,entity,version,datatype,period",qFilter.toArray());


        // With no report process, or (below) no matching approval bill, the status passed in by
        // the opener is used instead.
        if (reportprocess==null){
            return this.getView().getFormShowParameter().getCustomParam("billstatus");
        }

        // The approval bill is matched on template, organisation, version, data type and period,
        // all taken from the report process.
        QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportprocess.getLong("template"));
        approveBillQFilter.and("eborgid", "=", reportprocess.getLong("entity"));
        approveBillQFilter.and("dim_version", "=", reportprocess.getLong("version"));
        approveBillQFilter.and("dim_datatype", "=", reportprocess.getLong("datatype"));
        approveBillQFilter.and("dim_period", "=", reportprocess.getLong("period"));
        DynamicObject approvebill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
        if (approvebill!=null){
            return approvebill.getString("billstatus");
        }else {
            return this.getView().getFormShowParameter().getCustomParam("billstatus");
        }

    }

    /**
     * 从审批管控列表进入，设置按钮状态
     */
    private void setVisibleAndEnable(){

        if (isApproveBill()) {// 从审批管控入口进入报告录入界面
            // Only status "C" hides the shorter list; any other status also hides the commit,
            // approve and attachment buttons.
            if (!StringUtil.equals(getBillStatus(), "C")) {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_NOTREJECT);
            } else {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_REJECT);
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"modelswitch"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"orgcommit"});
        }

        // This applies on every entry path: for status B or E the import and export buttons are
        // shown, but only export is enabled.
        String billStatus = getBillStatus();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(billStatus) && ( "B".equalsIgnoreCase(billStatus) || "E".equalsIgnoreCase(billStatus))){
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_import_data", "btn_export_template"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_import_data"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"btn_export_template"});
        }

    }

    /**
     * 从关系图界面进入，设置按钮可用状态
     */
    private void setVisibleAndEnableByRelationGraph(){
        if (isFromRelationGraph()){  //从关联关系图进入
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap5","batch_commit","submits1",
                    "commit","cancelcommit","approved","submits","examine_check","currency_convert","addrow","drillthrough","btn_import_data", "btn_export_template"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"modelswitch"});
        }
    }

    /**
     * 权限过滤列表进入，设置按钮状态
     */
    private void setVisibleAndEnableByMag(){
        String approveBill = (String) this.getView().getFormShowParameter().getCustomParam("approveBill");
        // Any non-empty "approveBill" already counts as an approval entry in isApproveBill; the
        // value "2" additionally hides the task toolbar.
        if (!StringUtil.isEmptyString(approveBill) && "2".equals(approveBill)) {// 从审批管控入口进入报告录入界面
            this.getView().setVisible(Boolean.FALSE, new String[]{"tasktool1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"orgcommit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"modelswitch"});
        }
    }


    /**
     * 判断是否可以保存报表或打开行批注
     * @return
     */
    private boolean canSaveReport() {
        // A supervisor view or a page locked by another user's mutex never saves.
        if (isSupervisorView() || "true".equals(this.getPageCache().get("lockedbymutex"))) {
            return false;
        }


        if (this.isApproveBill()) {
            return this.currentUserIsAuditor();
        } else {
            // Outside the approval entry, saving is allowed only while isExistApproveBill reports
            // 0 for the current report.
            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(getPageCache().get("current_report_id")));
            return existApproveBill == 0;
        }
    }

    /**
     * 从编审主页进入获取审批节点名称
     * @return
     */
    private String getCurAuditNodeName(){
        String nodeName = (String) getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        // An empty name is reported as null, the same as an absent one.
        if (StringUtils.isNotEmpty(nodeName))
            return nodeName;
        return null;
    }

    /**
     * 判断当前用户是否是审核人
     * @return boolean
     */
    private boolean currentUserIsAuditor(){
        return RptPluginCommonLogic.getInstance(this).currentUserIsAuditor();

    }

    /**
     * The audit list is held in the page cache as a JSON list of task process id strings; removal
     * rewrites the cache only when the id was present.
     */
    private void removeAuditId(String taskProId){
        if(StringUtils.isEmpty(taskProId))
            return;
        if(getPageCache().get("clickAuditIds")!=null){
            List<String> clickAuditIds =getCacheAuditList();
            if(clickAuditIds!=null && clickAuditIds.contains(taskProId)){
                clickAuditIds.remove(taskProId);
                getPageCache().put("clickAuditIds",SerializationUtils.toJsonString(clickAuditIds));
            }
        }
    }

    private List<String> getCacheAuditList(){
        if(getPageCache().get("clickAuditIds")==null){
            return null;
        }
        List<String> clickAuditIds = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("clickAuditIds"),List.class);
        return clickAuditIds;
    }

    private void cacheAuditList(String taskProId){
        if(StringUtils.isEmpty(taskProId))
            return;
        List<String> clickAuditIds=null;
        if(getPageCache().get("clickAuditIds")!=null){
             clickAuditIds = getCacheAuditList();
             // The list never holds duplicates: an id already present is left as is, though the
             // cache is still rewritten.
             if(clickAuditIds!=null && !clickAuditIds.contains(taskProId)){
                 clickAuditIds.add(taskProId);
             }
        }else{
            clickAuditIds = new ArrayList<String>(16);
            clickAuditIds.add(taskProId);
        }
        getPageCache().put("clickAuditIds",SerializationUtils.toJsonString(clickAuditIds));
    }

    // 审核刷新
    public void auditRefresh(boolean isAudit){
        // An audit refresh with unsaved changes is refused so that the tree-node reload cannot
        // discard them.
        if (isAudit && isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。", "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[0]));
            return;
        }
        fireCurrTreeNodeClick();
    }


    /*
      进度 状态修复
     */
    private void updateProcessStatus(){
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if(rows==null || rows.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("至少选择一行","BgTaskExecutePlugin_76", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }

        Map<String,String> map =new HashMap<>();
        // Rows lacking a task process id or template id are skipped; rows sharing a task process
        // id collapse to the last row's state.
        for(int row: rows){
            Long taskProcessid = (Long) this.getModel().getValue("ls_taskprocessid",row);
            Long templateId = (Long) this.getModel().getValue("ls_reportid",row);
            if(taskProcessid==null || templateId==null)
                continue;

            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill((Long) this.getModel().getValue("reportprocess", row));

            // isExistApproveBill 1 maps to UNDERWAY, 2 to COMPLETED and anything else to
            // UNSTARTED.
            if(existApproveBill==1){
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.UNDERWAY.getNumber());
            }else if(existApproveBill==2){
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.COMPLETED.getNumber());
            } else {
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.UNSTARTED.getNumber());
            }
        }

        Set<String> taskProcessIdSet = map.keySet();
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("eb_taskprocess").getDynamicObjectType();
        DynamicObject[] taskProcess = BusinessDataServiceHelper.load(taskProcessIdSet.toArray(new Object[taskProcessIdSet.size()]), dynamicObjectType);
        List<DynamicObject> taskProcessSave = new ArrayList<>(16);
        for(DynamicObject process : taskProcess){
            String id = process.getString("id");
            // Ids are compared as strings, matching the map keys; only records whose state
            // actually changes are saved.
            if(StringUtils.isNotEmpty(map.get(id)) && !map.get(id).equals(process.getString("state"))){
                // 设置状态
                process.set("state",map.get(id));
                taskProcessSave.add(process);
            }
        }

        if(taskProcessSave.size()>0) {
            SaveServiceHelper.save(taskProcessSave.toArray(new DynamicObject[taskProcessSave.size()]));
        }
        // The success message appears even when no record needed saving.
        this.getView().showSuccessNotification(ResManager.loadKDString("状态修复成功","BgTaskExecutePlugin_77", "epm-eb-formplugin",
                new Object[0]));
    }

    private void clickStatusAll(){
        String isBatchCommit = this.getPageCache().get("isBatchCommit");
        // Resets the counters to "all" only when the batch-commit flag in the cache reads "true".
        if(Boolean.parseBoolean(isBatchCommit)){
            statusNumberClick( "allnum");
        }
    }

    /**
     * A node without data hides the weave description button; otherwise it is shown only when a
     * description exists for the node's template.
     */
    private void setWeaveVisible(TreeNode node) {
        Map<String, String> data = (Map) node.getData();
        if(data==null || data.size()==0){
            setItemvisible(false, "btn_weavedesc");
            return;
        }
        String templateId=data.get("templateid");
        boolean exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template","=",IDUtils.toLong(templateId))});
        setItemvisible(exist, "btn_weavedesc");
    }

    @Override
    public boolean isNeedMutexLock() {
        // Every view except the supervisor view takes the report mutex.
        if (this.isSupervisorView())
            return false;
        else
            return true;
    }

    /**
     * 获取互斥标识键
     */
    @Override
    public String getMutexKey() {
        // The key is "org,template,version,datatype,period", e.g. "10,20,30,40,50"; if the task
        // list entry is not found the last three read "null", e.g. "10,20,null,null,null".
        String orgId=getPageCache().get("current_org");
        String templateId=getPageCache().get("current_rpt");
        String versionId=null;
        String dataTypeId=null;
        String periodId=null;
        getPageCache().get("current_taskp");

        DynamicObject taskP=BusinessDataServiceHelper.loadSingleFromCache(
                IDUtils.toLong(getPageCache().get("current_taskp")),"eb_tasklist");

        if(taskP!=null){
            versionId=taskP.getString("version.id");
            dataTypeId=taskP.getString("datatype.id");
            // The period part of the key comes from the task list's year field.
            periodId=taskP.getString("year.id");
        }
        return String.format("%s,%s,%s,%s,%s", orgId, templateId, versionId, dataTypeId, periodId);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The lock is released under the same condition that decides whether it is needed, so a
        // supervisor view never releases a lock it does not hold.
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void destory() {
        if(abstractReportPlugin!=null){
            abstractReportPlugin.destory();
        }
    }

    /**
     * 从自定义参数中获取初始过滤默认值
     * @return
     */
    private Map<String,Long> getDefaultFromCustomParam() {
        String defDimMemberStr = (String) this.getView().getFormShowParameter().getCustomParam("defalutValue");
        // A missing or empty parameter yields null rather than an empty map.
        if(defDimMemberStr==null || StringUtils.isEmpty(defDimMemberStr))
            return null;
        Map<String,Long> defvalueMap = (Map<String, Long>) SerializationUtils.fromJsonString(defDimMemberStr,Map.class);
        return defvalueMap;
    }

    //缓存信息
    private void cacheSubmitInfo(int rowIndex){
        // The organisation id is cached before the report process is checked, so it stays updated
        // even when the exception below is thrown.
        getPageCache().put("curOrgId",getModel().getValue("ls_orgid",rowIndex).toString());
        Object reportprocess = getModel().getValue("reportprocess", rowIndex);
        if (reportprocess == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。", "", "", new Object[0]));
        }
        DynamicObject reportProcessObj = (DynamicObject) reportprocess;
        getPageCache().put("current_report_id",reportProcessObj.getLong("id")+"");
    }

    /**
     * 实体列表设置前景色插件
     *
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows != null) {
            List<CellStyle> styleList = new ArrayList<>(16);
            // Style rows start at the event's start index so each style lines up with the absolute
            // grid row of the bound batch.
            int i = e.getStartIndex();

            for (RowDataEntity entity : rows) {

                DynamicObject dataEntity = entity.getDataEntity();
                String status = dataEntity.getString("ls_taskstate");

                String color;

                // Colour index 0 marks UNPREPARED, 1 COMPLETED, and 2 every other state.
                if (BgTaskStateEnum.UNPREPARED.getNumber().equals(status)) {
                    color = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                    color = BgConstant.COLOR[1];
                } else {
                    color = BgConstant.COLOR[2];
                }

                CellStyle style = new CellStyle();
                style.setFieldKey("ls_taskstate");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                ++i;
            }

            EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
            entryGrid.setCellStyle(styleList);

        }
    }

    /**
     * 动态设置状态枚举
     * @param evt
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {


        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        CommonFilterColumn taskState = new CommonFilterColumn("state");

        SchemeFilterColumn schemeState = new SchemeFilterColumn("state");

        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();


        schemeState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin",
                new Object[0])));

        String state = getPageCache().get("state");

        taskState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin",
                new Object[0])));

        taskState.setMulti(true);

        // 动态添加下拉项

        List<ComboItem> combos = new ArrayList<>(10);
        // UNSTARTED is left out of the choices, so it can never be picked in the state filter.
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {

            // 状态不显示未启动
            if (BgTaskStateEnum.UNSTARTED.getNumber().equals(value.getNumber()))
                continue;

            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(value.getName()));
            item.setValue(value.getNumber());

            combos.add(item);
        }

        // Both filter columns receive the same item list instance.
        schemeState.setComboItems(combos);
        taskState.setComboItems(combos);

        if (StringUtils.isNotEmpty(state)) {
            Object[] split = state.split(",");
            taskState.setDefaultValues(Arrays.asList(split));
            // The preset is cleared once applied, so a status chosen from the counters only seeds
            // the filter default the first time the filter container is built.
            getPageCache().put("state", "");
        }

        schemeFilterColumns.add(schemeState);


        commonFilterColumns.add(taskState);
    }
}
