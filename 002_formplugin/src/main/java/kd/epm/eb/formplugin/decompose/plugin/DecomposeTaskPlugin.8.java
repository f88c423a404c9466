package kd.epm.eb.formplugin.decompose.plugin;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections.CollectionUtils;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener,
        TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {
    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();

    /** 根据分录标识签查询任务分解 */
    private void putTaskByEntryEntityKey(QFilter qFilter, String entryEntityKey) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(entryEntityKey);
        // Field keys are prefixed by the grid name without its suffix. "task_entryentity" gives
        // "task" and "target_entryentity" gives "target". The id column has no underscore
        // ("taskid", "targetid"), which saveTargetDecDimension reads back.
        String proTitle = entryEntityKey.replace("_entryentity","");
        setCustomDimColumnTitle(proTitle, entryGrid);
        String selectProperties = "id,status,srcdimensionjson,decdimensionjson,value,entity.name," +
                "modifier.id,scheme.type";
        DynamicObject[] tasks;
        // Only the task grid is sorted, by status and then newest modification first. Target rows
        // keep load order.
        if("task_entryentity".equals(entryEntityKey)){
            tasks = BusinessDataServiceHelper.load("eb_decompose_task",
                    selectProperties, qFilter.toArray(), "status,modifydate desc");
        }else {
            tasks =  BusinessDataServiceHelper.load("eb_decompose_task",
                    selectProperties, qFilter.toArray());
        }
        // Cleared before the empty-result return, so no stale rows remain when the query finds
        // nothing.
        this.getModel().deleteEntryData(entryEntityKey); //清空本表体
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(getModelId());
        String unit = getPageCache().get("unit");
        if(unit == null) {
            unit = "0";
            getPageCache().put("unit", unit);
        }
        IDataModel dataModel = this.getModel();
        // Assumes the scheme and its version, data type, audit trail and currency are all set. The
        // header fields are filled even when no task is found.
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        dataModel.setValue(proTitle + "_version", scheme.getDynamicObject("version").getString("name"));
        dataModel.setValue(proTitle + "_datatype",scheme.getDynamicObject("datatype").getString("name"));
        dataModel.setValue(proTitle + "_audittrail", scheme.getDynamicObject("audittrail").getString("name"));
        dataModel.setValue(proTitle + "_currency",  scheme.getDynamicObject("currency").getString("name"));
        if(tasks.length < 1) {
            return;
        }
        for(DynamicObject row : tasks) {//逐个分解任务读取
            String srcdimensionjson = row.getString("srcdimensionjson");
            Map<String, String>srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
            Member metricMember = decomposeTaskService
                    .getMemberFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.Metric.getNumber());
            // Tasks whose metric fails this check are skipped without a row, so the grid can hold
            // fewer rows than tasks loaded.
            if(decomposeTaskService.metricIsCurrencyOrUnCurrencyAndHasAgg(metricMember)){//非货币度量并有聚合或者货币度量，才在分录显示
                String budgetPeriod = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap,
                        SysDimensionEnum.BudgetPeriod.getNumber());
                String account = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap,
                        SysDimensionEnum.Account.getNumber());
                String changeType = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap,
                        SysDimensionEnum.ChangeType.getNumber());
                String decDimensionJson = row.getString("decdimensionjson");
                List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
                int rowId = this.getModel().createNewEntryRow(entryEntityKey);
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryEntityKey, rowId);
                entryRowEntity.set(proTitle + "id", row.getLong("id"));
                entryRowEntity.set(proTitle + "_entity", row.getString("entity.name"));
                entryRowEntity.set(proTitle + "_account", account);
                entryRowEntity.set(proTitle + "_metric", metricMember.getName());
                entryRowEntity.set(proTitle + "_budgetperiod", budgetPeriod);
                entryRowEntity.set(proTitle + "_changetype", changeType);
                entryRowEntity.set(proTitle + "_decdimension", decomposeTaskService.getDecdimensionStr(modelCacheContext,
                        decDimensions));
                entryRowEntity.set(proTitle + "_status", TaskStatus.getTextByValue(row.getInt("status")));
                entryRowEntity.set(proTitle + "_value", getNewAmount(row.getBigDecimal("value")));
                if("task_entryentity".equals(entryEntityKey)) {
                    entryRowEntity.set(proTitle + "_decomposer", row.get("modifier"));
                }else {
                    entryRowEntity.set(proTitle + "_decdimensionjson", decDimensionJson);
                }
                setCustomDimColumn(modelCacheContext, srcdimensionMap, entryRowEntity, proTitle);
            }
        }
        // Filling the grid from the database must not count as a user edit.
        this.getModel().setDataChanged(false);
        if("task_entryentity".equals(entryEntityKey)) {
            entryGrid.setPageIndex(1);
        }
        this.getView().updateView(entryEntityKey);
        // Only one of the two grids keeps a selection at a time.
        clearSelection(entryEntityKey);
        if("target_entryentity".equals(entryEntityKey)) {
            // Clicks the status cell of the first row so the first target is selected and its
            // details load.
            entryGrid.clickCell("target_status", 0);
            entryGrid.selectRows(0); //默认选中第一条
            setEntryGridColor(entryEntityKey, "target_status");
        }else {
            setEntryGridColor(entryEntityKey, "task_status");
        }
    }

    private void setEntryGridColor(String entryGridKey, String fieldKey){
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryGridKey);
        EntryGrid entryGrid = this.getControl(entryGridKey);
        decomposeTaskService.setEntryGridColor(dynamicObjects, entryGrid, fieldKey);
    }

    private void clearSelection(String entryEntityKey) {//清空另一个列表的选中记录
        if("target_entryentity".equals(entryEntityKey)) {
            EntryGrid control = this.getControl("task_entryentity");
            control.clearEntryState();
        }else if("task_entryentity".equals(entryEntityKey)) {
            EntryGrid control = this.getControl("target_entryentity");
            control.clearEntryState();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model comes from the user's last selection. The agent combo is filled whether or not
        // one exists.
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue("model", modelId);
            long businessModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), modelId);
            modelChanged(businessModelId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DecomposeTaskPlugin_36",
                    "epm-eb-formplugin", new Object[0]));
        }
        List<ComboItem> itemList = new ArrayList<>(10);
        for (DecomposeAgentEnum value : DecomposeAgentEnum.values()) {
            ComboItem item = new ComboItem(new LocaleString(value.getName()), value.getValue());
            itemList.add(item);
        }
        ComboEdit dimCombo = this.getControl("decompose_agent");
        dimCombo.setComboItems(itemList);
    }

    private void modelChanged(Long bizModelId) {
        this.getPageCache().put("model", String.valueOf(this.getModelId()));
        //重置用户选择的业务模型
        setDefaultBusinessModel(bizModelId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("bizmodelclick".equals(actionId)) {
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
                if (returnData.size() > 0) {
                    // The list is single-select, so only the first row is read.
                    Long bizModelId = (Long)returnData.get(0).getPrimaryKeyValue();
                    Long bizModelId1 = getBizModelId();
                    // Re-picking the current business model does nothing.
                    if(!Objects.equals(bizModelId, bizModelId1)){
                        // The chosen id is cached before asking, so the confirmation callback can
                        // apply it later. If a confirm is shown, the switch is deferred to that
                        // callback.
                        this.getPageCache().put("bizModelId", String.valueOf(bizModelId));
                        if(showChangeFlagConfirm("confirm_bizmodel_change")) {
                            return;
                        }
                        businessModelChanged(bizModelId);
                    }
                }
            }
        }else if("dimension_order".equals(actionId)) {//目标分解，分解维度排序
            if(evt.getReturnData() != null) {
                String returnData = (String)evt.getReturnData();
                // The grid shows dimension names joined by full-width commas, and
                // saveTargetDecDimension splits on "，", so the returned order is converted to the
                // same separator before comparing.
                returnData = returnData.replace(",", "，");
                EntryGrid entryGrid = this.getView().getControl("target_entryentity");
                String dimensionIndex = getPageCache().get("dimensionIndex");
                // Expects "dimensionIndex" in the page cache to hold the target row index.
                // parseInt throws if it is absent.
                int index = Integer.parseInt(dimensionIndex);
                String dimension = (String)entryGrid.getModel().getValue("target_decdimension", index);
                if(!StringUtils.equals(returnData, dimension)) {
                    // The new order waits in the page cache until the "confirm_select" answer
                    // arrives.
                    getPageCache().put("newDimension", returnData);
                    getView().showConfirm(ResManager.loadKDString("重新设置分解维度顺序将会清空未保存的数据，请确定是否操作！",
                            "DecomposeTaskPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirm_select", this));
                }
            }
        }else if("close_import".equals(actionId)) {
            if(evt.getReturnData() != null) {
               this.getView().showSuccessNotification(ResManager.loadKDString("引入成功!", "DecomposeTaskPlugin_49",
                       "epm-eb-formplugin", new Object[0]));
               Tab tab = this.getView().getControl("tabap");
               String currentTab = tab.getCurrentTab();
               // Reloads the current tab after import, then triggers the save button so the
               // imported data is stored.
               initTabData(currentTab);
               Toolbar mbar = this.getView().getControl("toolbarap");
               mbar.itemClick("dec_save", null);
            }
        }
    }

    private void saveTargetDecDimension() {
        EntryGrid entryGrid = this.getView().getControl("target_entryentity");
        String dimensionIndex = getPageCache().get("dimensionIndex");
        int index = Integer.parseInt(dimensionIndex);
        String dimensionJson = (String)entryGrid.getModel().getValue("target_decdimensionjson", index);
        String dimensionStr = (String)entryGrid.getModel().getValue("target_decdimension", index);
        // The row must carry its task id, because unboxing a null here throws.
        long targetId = (Long)entryGrid.getModel().getValue("targetid", index);
        List<DecDimension> decDimensions = JSONArray.parseArray(dimensionJson, DecDimension.class);
        // Maps dimension display name to its entry so the display string can be matched back.
        // Dimensions missing from the model cache are skipped, and a repeated name keeps the last
        // entry.
        Map<String, DecDimension> hashMap = new HashMap<>(16);
        for (DecDimension decDimension : decDimensions) {
            String dimNumber = decDimension.getDimNumber();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if(dimension != null) {
                String name = dimension.getName();
                hashMap.put(name, decDimension);
            }
        }
        // The order of names in the display string sets the new JSON order. For example,
        // "Entity，Product" yields the Entity entry, then the Product entry. Names with no matching
        // dimension are dropped.
        String[] split = dimensionStr.split("，");
        List<DecDimension> list = new ArrayList<>(10);
        for (String s : split) {
            DecDimension decDimension = hashMap.get(s);
            if(decDimension != null) {
                list.add(decDimension);
            }
        }
        // Nothing is written when no name matched, so the stored JSON is never replaced by an
        // empty array.
        if(CollectionUtils.isNotEmpty(list)) {
            String newDimensionJson = JSONArray.toJSONString(list);
            entryGrid.getModel().setValue("target_decdimensionjson", newDimensionJson);
            // Only decdimensionjson is loaded and saved, leaving the task's other fields
            // untouched.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(targetId, "eb_decompose_task",
                    "decdimensionjson");
            dynamicObject.set("decdimensionjson", newDimensionJson);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    private void setDefaultBusinessModel(Long bizModelId) {
        // Null or 0 means nothing was chosen, and the model's earliest-created business model is
        // used. With none, nothing changes.
        if (bizModelId == null || bizModelId == 0L) {
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            DynamicObjectCollection businessModelCollection = QueryServiceHelper.query("eb_businessmodel",
                    "id,name,number", qFilter.toArray(), "createdate");
            if (businessModelCollection == null || businessModelCollection.size() == 0) {
                return;
            }
            bizModelId = ((DynamicObject)businessModelCollection.get(0)).getLong("id");
        }
        businessModelChanged(bizModelId);
    }

    private void businessModelChanged(Long bizModelId) {
        // Order matters. "bizmodel" is set before updateBizModelLabels reads its name, and the
        // left tree is rebuilt last for the new business model.
        UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), bizModelId);
        this.showSchemeTask();
        this.getModel().setValue("bizmodel", bizModelId);
        setBizModelCache(bizModelId);
        updateBizModelLabels();
        // Buttons of a pending operation are hidden after the business model changes.
        getView().setVisible(false, "btn_done", "btn_cancel");
        buildLeftTreeData(getModelId(), bizModelId, true);
    }

    protected Long getBizModelId() {
        // 0 stands for "no business model", the same value setDefaultBusinessModel treats as
        // unset.
        Long bizModelId = 0L;
        DynamicObject bizmodel = (DynamicObject)this.getModel().getValue("bizmodel");
        if (bizmodel != null) {
            return (Long)bizmodel.getPkValue();
        }
        return bizModelId;
    }

    /**
     * Empties all four grids and refreshes each view so the page shows no data.
     */
    private void deleteAll() {
        IDataModel model = this.getModel();
        showSchemeTask();
        model.deleteEntryData("scheme_task_entryentity");
        model.deleteEntryData("task_entryentity");
        model.deleteEntryData("target_entryentity");
        model.deleteEntryData("tree_entryentity");
        getView().updateView("scheme_task_entryentity");
        getView().updateView("task_entryentity");
        getView().updateView("target_entryentity");
        getView().updateView("tree_entryentity");
    }

    private void setBizModelCache(Long bizModelId) {
        this.getView().getPageCache().put("bizmodel", String.valueOf(bizModelId));
    }

    private void updateBizModelLabels() {
        String modelname = ((DynamicObject)this.getModel().getValue("bizmodel")).getString("name");
        ((Label)this.getControl("bizmodellabel")).setText(modelname);
    }

    private void showBizModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_businessmodel");
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "bizmodelclick"));
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("bizmodel");
        List<QFilter> qFilterList = basedataEdit.getQFilters();
        // getQFilters may return null, so a list is created before adding the model filter.
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        // Asks the list form to skip its default filter, so only the filters passed here apply.
        if (listShowParameter.getCustomParams() != null) {
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public Long getModelId() {
        // Every caller needs a model. Without one this throws a business exception carrying the
        // message shown to the user.
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("请先选择体系。", "ModifyNotePlugin_1",
                    "epm-eb-formplugin", new Object[0]));
        }
        return (Long)model.getPkValue();
    }

    private QFilter getLeftTreeQfilter(Long modelId, Long bizModelId) {
        // Left tree tasks are those in the current model and business model, whose scheme is
        // started or finished, that are not cancelled and whose entity the user may read.
        QFilter qFilter = new QFilter("scheme.model", "=", modelId);
        qFilter.and("scheme.bizmodel", "=", bizModelId);
        List<String> list = new LinkedList<>();
        list.add(EffStatus.START.getNumber());
        list.add(EffStatus.FINISHED.getNumber());
        qFilter.and("scheme.status", "in", list);
        qFilter.and("status", "!=", TaskStatus.CANCEL.getValue());
        andHasPermEntityQfilter(qFilter, modelId, bizModelId);
        return qFilter;
    }

    private void andHasPermEntityQfilter(QFilter qFilter, Long modelId, Long bizModelId) {
        //有体系根权限的用户不按组织过滤
        boolean modelManage = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), String.valueOf(modelId));
        if(!modelManage) {
            Set<Long> hasPermEntitySet = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(),
                    modelId, bizModelId, true);
            if(hasPermEntitySet != null && !hasPermEntitySet.isEmpty()) {
                qFilter.and("entity", "in", hasPermEntitySet);
            }else {
                // A user with no readable entity must see no tasks, so an always-false condition
                // is added instead of leaving the entity unfiltered.
                qFilter.and("1", "=", 2);
            }
        }
    }

    private void queryLeftTreeNodeChildren(TreeNodeEvent event) {
        String schemeId = (String) event.getNodeId();
        TreeView tv = (TreeView)event.getSource();
        queryLeftTreeNodeChildren(tv, schemeId, null);
    }

    private void queryLeftTreeNodeChildren(TreeView tv, String schemeId, String focusNodeId) {
        List<TreeNode> nodes = new LinkedList<>();
        // Requires "lefttreecache" to hold the serialized root node built earlier.
        TreeNode rootNode = SerializationUtils.fromJsonString(getPageCache().get("lefttreecache"),TreeNode.class);
        TreeNode schemeNode = rootNode.getTreeNode(schemeId, 1);
        QFilter qFilter = getLeftTreeQfilter(getModelId(), getBizModelId());
        qFilter.and("scheme", "=", Long.parseLong(schemeId));
        // Grouping gives each entity once. Ordering by level hands higher-level entities to
        // addChild first, and treeNodeMap is shared across the calls.
        String oql = "select entity.id,entity.number,entity.name,entity.level from eb_decompose_task where " +
                qFilter + " group by entity.id,entity.number,entity.name,entity.level order by entity.level";
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), oql, new Object[0]);
        // With no rows, neither the tree nor the cached tree changes.
        if(ds == null || ds.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(getModelId());
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        while (ds.hasNext()) {
            Row row = ds.next();
            Long entityId = row.getLong("entity.id");
            addChild(nodes, schemeNode, schemeId, modelCacheContext, entityId, treeNodeMap);
        }
        // Opens the focused node itself and stops there, or else opens every node whose subtree,
        // searched 100 levels deep, contains it.
        for (TreeNode node : nodes) {//展开焦点节点所在的分支
            if(StringUtils.equals(node.getId(), focusNodeId)) {
                node.setIsOpened(true);
                break;
            }
            if(node.getTreeNode(focusNodeId,100) != null) {
                node.setIsOpened(true);
            }
        }
        // Nodes were added under schemeNode inside rootNode, so the whole tree is written back.
        // The search cache is cleared so searches see the new nodes.
        getPageCache().put("lefttreecache", SerializationUtils.toJsonString(rootNode));
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache"));
        tv.addNodes(nodes);
    }

}
