package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.business.decompose.entity.SchemeType;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;

import org.apache.commons.collections.CollectionUtils;

public class DecomposeTaskPlugin  extends AbstractFormPlugin implements TreeNodeQueryListener,ItemClickListener, TreeNodeClickListener, RowClickEventListener
        ,TabSelectListener, CellClickListener,BeforeF7SelectListener {

    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();

    private void setLastPeriodVisible(){
        String agent =(String) this.getModel().getValue("decompose_agent");
        // The last_period column is shown only for the last-period agent.
        this.getView().setVisible(DecomposeAgentEnum.LAST_PERIOD.getValue().equals(agent),"last_period");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bizmodelswitch".equals(key)) {
            this.showBizModelForm();
        }
    }

    private boolean showChangeFlagConfirm(String callBackId){
        String changeFlag = this.getPageCache().get("change_flag_cache");
        if("1".equals(changeFlag)){
            this.getView().showConfirm(ResManager.loadKDString("分解数据未保存，继续操作将会清除未保存的数据，请确定是否操作！","DecomposeTaskPlugin_13",
                            "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId,this));
            // True means a confirm was shown and the action goes on only in confirmCallBack under
            // callBackId. False means there are no unsaved changes and the caller may go ahead
            // now.
            return true;
        }
        return false;
    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // btn_exit is left out of the admin-mode check.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(),
                Sets.newHashSet("btn_exit"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_start":
                start();
                break;
            case "dec_submit":
                submitDecLog(true);
                break;
            case "dec_save":
                submitDecLog(false);
                break;
            case "btn_issue":
                beforeIssue();
                break;
            case "btn_cancel":
                cancel();
                break;
            case "btn_unit":
            case "btn_unit4":
                setUnit(key);
                break;
            case "btn_refresh":
                btnRefresh();
                break;
            case "btn_done":
                complete();
                break;
            case "floatmenuitemap":
                showFloat();
                break;
            case "clear_value":
                clearValue();
                break;
            case "btn_export":
                exportData();
                break;
            case "btn_import":
                openImportPage();
                break;
        }
    }

    private void openImportPage(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("decompose_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("引入","DecomposeTaskPlugin_50",
                        "epm-eb-formplugin", new Object[0]));
        CloseCallBack callBack = new CloseCallBack(this, "close_import");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    private void exportData(){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        String schemeType = getSchemeType();
        String agent =(String) this.getModel().getValue("decompose_agent");

        // currentTaskId must already be in the page cache, because Long.parseLong throws on a
        // missing value.
        long taskId = Long.parseLong((String)this.getPageCache().get("currentTaskId"));
        DynamicObject task = getTask(taskId);
        String decDimensionJson = task.getString("decdimensionjson");
        List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson,DecDimension.class);

        DecDimension decDimension = JSON.parseObject(this.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
        ImportEntity importEntity = this.decomposeTaskService.prepareTemplateData(modelCache,schemeType,decDimensions,decDimension.getDimNumber(),agent);

        Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tree_entryentity");

        for(DynamicObject dynamicObject: entryEntity){
            // The map is sized to the header count, since each row fills roughly one entry per
            // column.
            Map<String, Object> dataMap = new HashMap<>(sheetHeaderMap.size());
            String src = dynamicObject.getString("tab_dimensionjson");
            Map<String, String> demensionMap = this.decomposeTaskService.stringtoMap(src);
            // The view id depends only on the decomposed dimension, so it is the same for every
            // row.
            Long viewId = getViewId(modelCache, decDimension.getDimNumber());
            Member decMember = this.decomposeTaskService.getMemberFromJson(modelCache, demensionMap,decDimension.getDimNumber(), viewId);
            for(DecDimension dimension : decDimensions){
                Member member = this.decomposeTaskService.getMemberFromJson(modelCache, demensionMap,
                        dimension.getDimNumber(), 0L);
                dataMap.put(dimension.getDimNumber(), member.getName());
            }
            dataMap.put("pid",dynamicObject.getLong("pid"));
            dataMap.put("id",dynamicObject.getLong("id"));
            dataMap.put("number",decMember.getNumber());
            dataMap.put("parentNumber",decMember.getParentNumber());
            Member parent = modelCache.getMember(decDimension.getDimNumber(), viewId, decMember.getParentNumber());
            if (parent!=null) {
                // The grandparent is exported only when the parent member exists in that view.
                dataMap.put("grandParentNumber",parent.getParentNumber());
            }
            long pid = dynamicObject.getLong("pid");
            BigDecimal value = dynamicObject.getBigDecimal("tab_value");
            BigDecimal change = dynamicObject.getBigDecimal("tab_change");
            dataMap.put("change",this.getNewSaveAmount(change));
            // Only top-level rows (pid 0) export their value; child rows export only their change.
            if (pid==0L) {
                dataMap.put("value",this.getNewSaveAmount(value));
            }
            // Only adjust and target schemes add rows, so other scheme types export headers with
            // no data.
            if(SchemeType.ADJUST.getValue().equals(schemeType)){
                BigDecimal totalValue = dynamicObject.getBigDecimal("tab_result");
                BigDecimal pendingtrial = dynamicObject.getBigDecimal("tab_pendingtrial");
                dataMap.put("pendingtrial",this.getNewSaveAmount(pendingtrial));
                dataMap.put("result",this.getNewSaveAmount(totalValue));
                dataList.add(dataMap);
            }else if(SchemeType.TARGET.getValue().equals(schemeType)){
                BigDecimal ratio = dynamicObject.getBigDecimal("tab_ratio");
                dataMap.put("ratio",ratio);
                dataList.add(dataMap);
            }
        }
        String url = this.decomposeTaskService.exportData(importEntity,dataList);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download",url);
    }

    private void clearValue(){
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("tree_entryentity");
        IFormView view = this.getView();
        for(DynamicObject dynamicObject: entryEntitys){
            // For adjust schemes the result falls back to the pending-trial amount, which drops
            // any change entered.
            if(SchemeType.ADJUST.getValue().equals(this.getSchemeType())){
                BigDecimal pendingtrial = dynamicObject.getBigDecimal("tab_pendingtrial");
                dynamicObject.set("tab_result",pendingtrial);
            }
            dynamicObject.set("tab_ratio",BigDecimal.ZERO);
            dynamicObject.set("tab_change",BigDecimal.ZERO);
            // Every row is flagged "1" again after clearing.
            dynamicObject.set("issueflag","1");
        }
        view.updateView("tree_entryentity");
        enableTreeEntryEntityCell(0, true);
    }

    private void showFloat(){
        String showFloat = this.getPageCache().get("showFloat");
        // Only the exact string "false" counts as hidden. With no cache entry the first click
        // hides the panel.
        if("false".equals(showFloat)){
            this.getView().setVisible(true,"flex_float");
            this.getPageCache().put("showFloat","true");
        }else{
            this.getView().setVisible(false,"flex_float");
            this.getPageCache().put("showFloat","false");
        }
    }

    private Long getSchemeIdFromNodeId(String focusNodeId){
        if(StringUtils.isNotEmpty(focusNodeId)){
            // The node id starts with the scheme id followed by "!"-separated parts, and only the
            // first part is read. An empty id gives 0.
            String[] strings = focusNodeId.split("!");
            //获取方案id
            return Long.parseLong(strings[0]);
        }
        return 0L;
    }

    /**
     * 分解完成
     */
    private void complete(){
        TreeView tree = (TreeView) this.getView().getControl("lefttree");
        Long schemeId = getSchemeIdFromNodeId(tree.getTreeState().getFocusNodeId());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_decompose_scheme", "id,status");
        if(dynamicObject!=null){
            String status = dynamicObject.getString("status");
            // The confirm appears only while the scheme is not finished. A finished scheme gets
            // only a tip, and a scheme that is not found shows nothing.
            if(!EffStatus.FINISHED.getNumber().equals(status)){
                this.getView().showConfirm(ResManager.loadKDString("当前分解方案还存在未完成分解的数据，方案设置分解完成后，将不能继续进行目标分解。","DecomposeTaskPlugin_15",
                        "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_complete",this));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("该方案已分解完成!","DecomposeTaskPlugin_18",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "confirm_complete": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    TreeView tree = (TreeView) this.getView().getControl("lefttree");
                    String focusNodeId = tree.getTreeState().getFocusNodeId();
                    long schemeId = getSchemeIdFromNodeId(focusNodeId);
                    this.decomposeTaskService.updateSchemeStatus(schemeId,EffStatus.FINISHED);
                    this.finishDecomposeTask(schemeId);
                }
                break;
            }
            case "confirm_select": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("target_entryentity");
                    String dimensionIndex = this.getPageCache().get("dimensionIndex");
                    int index = Integer.parseInt(dimensionIndex);
                    String newDimension = this.getPageCache().get("newDimension");
                    // The new dimension is written to the row and saved before the status cell of
                    // the same row is clicked.
                    entryGrid.getModel().setValue("target_decdimension",newDimension, index);
                    this.saveTargetDecDimension();
                    entryGrid.clickCell("target_status", index);
                }
                break;
            }
            case "confirm_refresh": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    //关闭提示框后，将换页标记置为0
                    this.getPageCache().put("change_flag_cache","0");
                    this.refreshTabData();
                }
                break;
            }
            case "confirm_model_change":{
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.getPageCache().put("change_flag_cache","0");
                    DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                    UserSelectUtils.saveUserSelectModelId(this.getView(), model.getLong("id"));
                    setDefaultBusinessModel(null);
                }else{
                    this.getPageCache().put("needChange","false");
                    // On cancel the previous model id from the page cache is written back.
                    // needChange is set to false just before that write.
                    this.getModel().setValue("model",Long.parseLong(this.getPageCache().get("model")));
                }
                break;
            }
            case "confirm_tab_select":{
                Tab tab = (Tab) this.getView().getControl("tabap");
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.getPageCache().put("change_flag_cache","0");
                    String selectTab = this.getPageCache().get("selectTab");
                    tab.selectTab(selectTab);
                }else{
                        // On cancel the tab the user was on is reactivated, and its unsaved data
                        // stays.
                        String currentTab = this.getPageCache().get("currentTab");
                        tab.activeTab(currentTab);
                    }
                break;
            }
            case "confirm_bizmodel_change":{
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.getPageCache().put("change_flag_cache","0");
                    String bizModelIdStr = this.getPageCache().get("bizModelId");
                    this.businessModelChanged(Long.parseLong(bizModelIdStr));
                }
                break;
            }
            case "confirm_tree_click":{
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    TreeView tv = (TreeView) this.getView().getControl("lefttree");
                    String focusNodeId = tv.getTreeState().getFocusNodeId();
                    this.treeClick(focusNodeId);
                    // The change flag is cleared only after the clicked node's data has been
                    // loaded.
                    this.getPageCache().put("change_flag_cache","0");
                }
                break;
            }

            case "confirm_agent_change":{
                String value =(String) this.getModel().getValue("decompose_agent");
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.agentChange(0);
                    enableTreeEntryEntityCell(0,true);
                    // The accepted agent is stored so that a later cancel can restore it.
                    this.getPageCache().put("decompose_agent",value);
                }else{
                    String agent = this.getPageCache().get("decompose_agent");
                    if(DecomposeAgentEnum.LAST_PERIOD.getValue().equals(agent)||DecomposeAgentEnum.AVG.getValue().equals(agent)) {
                        // The flag is set only while the previous agent is written back below, and
                        // it is removed right after on both branches.
                        this.getPageCache().put("needConfirm","false");
                    }
                    this.getModel().setValue("decompose_agent",this.getPageCache().get("decompose_agent"));
                }
                this.getPageCache().remove("needConfirm");
                break;
            }

            case "confirm_cell_click":{
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("target_entryentity");
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    int focusRow = entryGrid.getEntryState().getFocusRow();
                    this.getPageCache().put("change_flag_cache","0");
                    doCellClick("target_entryentity",focusRow);
                }else{
                    int currentIndex = Integer.parseInt(this.getPageCache().get("currentIndex"));
                    entryGrid.selectRows(currentIndex);
                }
                break;
            }
            case "confirm_issue_click":{
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.issue();
                }
                break;
            }
            case "confirm_cancel_decompose":{
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    List<Long> idList = new ArrayList<>(10);
                    Boolean b = this.getCancelIdList(idList);
                    if(b){
                        // Cancelling runs only when getCancelIdList returns true, and that call
                        // fills idList.
                        this.doCancel(idList);
                    }else{
                        return;
                    }
                }
            }
        }

    }

    private void agentChange(int rootIndex) {
        String agent =(String) this.getModel().getValue("decompose_agent");
        if(validAgent(agent)){
            //初始化数据
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tree_entryentity");
            if(CollectionUtils.isEmpty(entryEntity)){
                return;
            }
            // Every row from rootIndex up to the last returned index is treated as part of this
            // root's block, so a root's descendants must sit directly after it in entry order.
            List<Integer> childrenIndex = getAllChildrenIndex(entryEntity, entryEntity.get(rootIndex).getLong("id"), rootIndex);
            if(CollectionUtils.isNotEmpty(childrenIndex)){
                // Only the last element is used as the block's end, so the child indexes are
                // expected in ascending order.
                int limit = childrenIndex.get(childrenIndex.size() - 1);
                //当前选中行的分解值
                DynamicObject root = entryEntity.get(rootIndex);
                BigDecimal tabValue = this.getNewSaveAmount(root.getBigDecimal("tab_value"));
                DecDimension decDimension = JSON.parseObject(this.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
                String dimNumber = decDimension.getDimNumber();
                String srcdimensionjson = root.getString("tab_dimensionjson");
                Map<String,String> memberMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
                // The apportion map for this root is written to the page cache before any row
                // reads it, so the average branch sees values for the current root value.
                setApportionMapIntoCache(modelCache, memberMap, tabValue,dimNumber,String.valueOf(root.getLong("id")));
                // The loop starts at the root row itself, so the root is recomputed too. Under
                // last period its amount equals the total, which gives it the full value and a
                // ratio of 100.
                for(int i = rootIndex;i<=limit;i++){
                    DynamicObject dynamicObject = entryEntity.get(i);
                    Map<String,String> currentMemberMap = this.decomposeTaskService.stringtoMap(dynamicObject.getString("tab_dimensionjson"));
                    if(DecomposeAgentEnum.LAST_PERIOD.getValue().equals(agent)){
                        //汇总节点的上期数
                        BigDecimal lastTotalAmount = getLastPeriodAmount(srcdimensionjson, modelCache);

                        // When the root's own last-period amount is zero no share is computed, and
                        // the rows in this block keep their previous change, last period and
                        // ratio.
                        if(lastTotalAmount.compareTo(BigDecimal.ZERO)!=0){
                            //当前行的上期数
                            BigDecimal lastPeriodAmount = getLastPeriodAmount(JSON.toJSONString(currentMemberMap),modelCache);
                            // Last-period allocation: each row gets the root value times the row's
                            // last-period amount divided by the root's last-period amount, kept to
                            // 6 decimals rounded half up. Example: root value 1000, row last
                            // period 30, root last period 120 gives 250.000000.
                            BigDecimal currentPeriodAmount = tabValue.multiply(lastPeriodAmount).divide(lastTotalAmount,6,RoundingMode.HALF_UP);
                            this.getModel().setValue("tab_change",this.getNewAmount(currentPeriodAmount),i);
                            this.getModel().setValue("last_period",this.getNewAmount(lastPeriodAmount),i);
                            // The ratio is a percentage of the root value, so 250 out of 1000
                            // gives 25.000000.
                            BigDecimal divide = currentPeriodAmount.multiply(new BigDecimal(100)).divide(tabValue, 6, RoundingMode.HALF_UP);
                            this.getModel().setValue("tab_ratio",divide,i);
                        }
                    }else if(DecomposeAgentEnum.AVG.getValue().equals(agent)){
                        String rowApportionValueStr = getRowApportionValueStr(modelCache, memberMap, tabValue, dimNumber, String.valueOf(root.get("id")),"avgMap", currentMemberMap);
                        if(StringUtils.isNotEmpty(rowApportionValueStr)){
                            BigDecimal apportionValue = new BigDecimal(rowApportionValueStr);
                            this.getModel().setValue("tab_change",this.getNewAmount(apportionValue),i);
                            BigDecimal divide = apportionValue.multiply(new BigDecimal(100)).divide(tabValue, 6, RoundingMode.HALF_UP);
                            this.getModel().setValue("tab_ratio",divide,i);
                        }
                    }
                }
                setLastPeriodVisible();
                sumDecomposeValue(entryEntity,limit);
                // The row after the block is treated as the next root, and the method recurses
                // once for each top-level block until the entry runs out.
                if (entryEntity.size()>limit+1) {
                    agentChange(limit+1);
                }
            }
        }
    }

    /**
     * 从页面缓存中取当前分解行对应的分摊值
     */
    private String getRowApportionValueStr(IModelCacheHelper modelCache,Map<String,String> memberMap,BigDecimal value,String dimNumber,String id,String mapKey,Map<String,String> currentMemberMap){

        // The cached entry is a JSON map from the root row id to a map from member number in the
        // decomposed dimension to the apportioned amount. It is built on first use.
        String str = (String) this.getPageCache().get(mapKey);
        if(StringUtils.isEmpty(str)){
            //设置值
            setApportionMapIntoCache(modelCache, memberMap, value, dimNumber, id);
            str = (String) this.getPageCache().get(mapKey);
        }
        Map<String,Map<String,String>> valueMap = (Map) SerializationUtils.fromJsonString(str,HashMap.class);
        //当前行id对应的分摊值map
        Map<String,String> memberValueMap = valueMap.get(id);

        //取此分解行对应的分摊值
        return memberValueMap.get(currentMemberMap.get(dimNumber));

    }

}
