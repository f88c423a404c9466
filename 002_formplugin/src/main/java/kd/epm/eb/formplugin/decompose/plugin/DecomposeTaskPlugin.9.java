package kd.epm.eb.formplugin.decompose.plugin;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.DecomposeConstant;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.business.decompose.entity.SchemeType;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements
    TreeNodeQueryListener, ItemClickListener, TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {

    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();

    private void addChild(List<TreeNode> nodes, TreeNode schemeNode, String schemeId, IModelCacheHelper modelCacheContext, Long entityId, Map<String, TreeNode> treeNodeMap) {
        // getViewId returns 0 when no scheme is set on the model.
        Long viewId = getViewId(modelCacheContext, SysDimensionEnum.Entity.getNumber());
        Member member = modelCacheContext.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId);
        if (member != null) {
            // Node ids are "<schemeId>!<entityId>", for example "12!345". treeClick and
            // buildLeftTreeData split on "!", so scheme and entity ids must never contain that
            // character.
            String nodeId = schemeId + "!" + entityId;
            String memberName = member.getName();
            // 根实体节点或者子实体节点
            String parentId = getParentId(modelCacheContext, member, treeNodeMap, schemeId);
            // The entity hangs under its nearest ancestor already in treeNodeMap. If none is
            // found, it goes directly under the scheme node. Parents must therefore be added
            // before their children, or both end up as siblings under the scheme.
            if (StringUtils.isNotEmpty(parentId)) {
                TreeNode parentTreeNode = treeNodeMap.get(parentId);
                TreeNode treeNode = new TreeNode(parentId, nodeId, memberName);
                treeNodeMap.put(nodeId, treeNode);
                parentTreeNode.addChild(treeNode);
                nodes.add(treeNode);
            } else {
                TreeNode treeNode = new TreeNode(schemeId, nodeId, memberName);
                treeNodeMap.put(nodeId, treeNode);
                schemeNode.addChild(treeNode);
                nodes.add(treeNode);
            }
        }
    }

    /**
     * 递归查找父实体
     */
    private String getParentId(IModelCacheHelper modelCacheContext, Member member, Map<String, TreeNode> treeNodeMap, String schemeId ) {
        // The walk ends when the cache has no member for the parent id. The resulting null makes
        // addChild attach the entity to the scheme node.
        if (member == null) {
            return null;
        }
        // Only ancestors already added to the tree count. Intermediate members that are not shown
        // are skipped while walking up.
        String parentId = schemeId + "!" + member.getParentId();
        if (treeNodeMap.containsKey(parentId)) {
            return parentId;
        }
        String dimNumber = member.getDimension().getNumber();
        Long parentId1 = member.getParentId();
        Member member1 = modelCacheContext.getMember(dimNumber, parentId1);
        return getParentId(modelCacheContext, member1, treeNodeMap, schemeId);
    }

    private void buildLeftTreeData(Long modelId, Long bizModelId, boolean clickFlag) {
        TreeView tv = (TreeView) this.getView().getControl("lefttree");
        tv.getTreeState().getSelectedNodeId();
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        String focusSchemeId = null;
        if (focusNodeId != null) {
            // Both a focused scheme node and a focused entity node resolve to their scheme id
            // here.
            focusSchemeId = focusNodeId.split("!")[0];
        }

        tv.deleteAllNodes();
        //查询具有权限的实体集合
        QFilter qFilter = getLeftTreeQfilter(modelId, bizModelId);
        String oql = "select scheme.id,scheme.number,scheme.name from eb_decompose_task where " + qFilter + " group by scheme.id,scheme.number,scheme.name";
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), oql, new Object[0]);
        // When no scheme is visible, the panels are cleared and the tree stays empty.
        if (ds == null || ds.isEmpty()) {
            deleteAll();
            return;
        }
        TreeNode rootNode = new TreeNode();
        rootNode.setIsOpened(true);
        rootNode.setId("0");
        rootNode.setText("0");
        Set<Long> schemeIds = new HashSet<>(16);
        while (ds.hasNext()) {
            Row row = ds.next();
            Long schemeId = row.getLong("scheme.id");
            String schemeName = row.getString("scheme.name");
            // The query groups by id, number and name, so the same scheme id could come back in
            // more than one row. The set keeps one node per scheme.
            if (schemeIds.add(schemeId)) {
                // Scheme nodes have parent "0" and an id without "!". treeClick relies on this to
                // tell a scheme click (one part) from an entity click (two parts).
                TreeNode treeNode = new TreeNode("0", String.valueOf(schemeId), schemeName, true);
                rootNode.addChild(treeNode);
            }
        }
        ds.close();
        getPageCache().put("lefttreecache", SerializationUtils.toJsonString(rootNode));
        // Search state tied to the previous tree is cleared so it does not point at nodes that
        // were just deleted.
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache"));
        tv.addNode(rootNode);
        tv.setRootVisible(false);

        List<TreeNode> childrenNodes = rootNode.getChildren();
        // 没有选中方案节点需要选中第一个节点
        TreeNode selectNode = childrenNodes.get(0);

        if (StringUtils.isNotEmpty(focusSchemeId)) {
            for (TreeNode treeNode : childrenNodes) {
                if (StringUtils.equals(focusSchemeId, treeNode.getId())) {
                    selectNode = treeNode;
                    break;
                }
            }
        }

        // 查询方案下的实体
        queryLeftTreeNodeChildren(tv, selectNode.getId(), focusNodeId);

        // 重新加载缓存，否则focusNode为空，为了获取到子节点
        rootNode = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("lefttreecache"), TreeNode.class);
        TreeNode focusNode = rootNode.getTreeNode(focusNodeId, 100);

        // When clickFlag is true, the click is replayed so the panels and grids reload for the
        // focused node. A missing focus falls back to the selected scheme. When false, focusNode
        // may be null.
        if (clickFlag) {
            if (focusNode == null) {
                focusNode = selectNode;
            }
            tv.focusNode(focusNode);
            // 定位选中的treeNode
            tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        } else {
            tv.focusNode(focusNode);
        }
        tv.expand(selectNode.getId());
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        // When a confirmation about unsaved changes is shown, the click is not processed now. The
        // key identifies which prompt was raised.
        if (showChangeFlagConfirm("confirm_tree_click")) {
            return;
        }
        treeClick(nodeId);
    }

    private void treeClick(String nodeId) {
        deleteAll();
        String[] strings = nodeId.split("!");
        Long schemeId = getSchemeIdFromNodeId(nodeId);
        // The scheme is set before the grids load, because getTaskByEntity and the button check
        // below read it from the model.
        getModel().setValue("scheme", schemeId);
        if (strings.length > 1) {
            // The entity id is passed to getTaskByEntity through the page cache. A scheme-node
            // click leaves the previous value in place.
            getPageCache().put("entityIdCache", strings[1]);
        }
        if (strings.length == 1) {
            showSchemeTask();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_decompose_scheme", "id,status,type");
            if (dynamicObject != null) {
                String type = dynamicObject.getString("type");
                // The complete button shows only on the scheme node of a target scheme. Entity
                // nodes always hide it.
                showDecomposeComplete(SchemeType.TARGET.getValue().equals(type));
            }
            this.getTaskByScheme(schemeId);
        } else {
            showEntityTask();
            showDecomposeComplete(false);
            this.getTaskByEntity();
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("scheme");
        // The cancel button follows the scheme type regardless of which node was clicked.
        this.getView().setVisible((SchemeType.TARGET.getValue().equals(dynamicObject.getString("type"))), "btn_cancel");
    }

    private void showDecomposeComplete(boolean b) {
        getView().setVisible(b, "btn_done");
    }



    private void showSchemeTask() {
        this.getPageCache().put("panel", "scheme_taskpanel");
        this.getView().setVisible(true, "scheme_taskpanel", "btn_start");
        // The three panels are mutually exclusive. The "panel" cache key records which one is
        // showing.
        this.getView().setVisible(false, "entity_taskpanel", "decompose_targetpanel", "btn_issue", "decompose_result", "floatmenuap");
        IDataModel model = this.getModel();
        model.deleteEntryData("task_entryentity");
        model.deleteEntryData("target_entryentity");
        model.deleteEntryData("tree_entryentity");
    }

    private void showDecomposeTarget() {
        // 获取界面引用
        IFormView iFormView = this.getView();
        // 记录当前面板
        this.getPageCache().put("panel", "decompose_targetpanel");
        iFormView.setVisible(true, "decompose_targetpanel", "btn_issue");
        iFormView.setVisible(false, "entity_taskpanel", "scheme_taskpanel", "btn_start", "decompose_result", "floatmenuap");
        IDataModel model = this.getModel();
        model.deleteEntryData("task_entryentity");
        model.deleteEntryData("scheme_task_entryentity");
        // All custom-dimension columns start hidden. setCustomDimColumn shows only those that
        // receive a value.
        for (int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++) {
            iFormView.setVisible(false, "target_customdim" + i);
        }
    }

    private void showEntityTask() {
        this.getPageCache().put("panel", "entity_taskpanel");
        IFormView iFormView = this.getView();
        iFormView.setVisible(true, "entity_taskpanel", "btn_start", "floatmenuap");
        iFormView.setVisible(false, "scheme_taskpanel", "decompose_targetpanel", "btn_issue", "decompose_result");

        IDataModel model = this.getModel();
        model.deleteEntryData("scheme_task_entryentity");
        model.deleteEntryData("target_entryentity");
        model.deleteEntryData("tree_entryentity");
        for (int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++) {
            // All custom-dimension columns start hidden. setCustomDimColumn shows only those that
            // receive a value.
            iFormView.setVisible(false, "task_customdim" + i);
        }
    }



    private void getTaskByEntity() {
        String entityId = this.getPageCache().get("entityIdCache");
        if (StringUtils.isNotEmpty(entityId)) {
            DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
            if (scheme == null) {
                throw new KDBizException(ResManager.loadKDString("分解方案不存在。", "DecomposeTaskPlugin_53", "epm-eb-formplugin", new Object[0]));
            }
            Long schemeId = scheme.getLong("id");
            this.getModel().setValue("scheme", schemeId);
            QFilter qFilter1 = new QFilter("scheme.id", "=", schemeId);
            // Tasks whose scheme is still in save status are excluded, and so are cancelled tasks.
            qFilter1.and("scheme.status", "!=", EffStatus.SAVE.getNumber());
            // The cached entity id must be numeric, or parseLong throws.
            qFilter1.and("entity.id", "=", Long.parseLong(entityId));
            qFilter1.and("status", "!=", TaskStatus.CANCEL.getValue());
            this.putTaskByEntryEntityKey(qFilter1, "task_entryentity");
        }
    }

    private void setCustomDimColumn(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, DynamicObject entryRowEntity, String proTitle) {
        // 实体下自定义维度需要多个
        Map<String, String> customdimKeyMap = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get("customdimKeyMap"), Map.class);
        for (Map.Entry<String, String> entry : srcdimensionMap.entrySet()) {
            String dimensionNumber = entry.getKey();
            String memberNumber = entry.getValue();
            Dimension dimension = modelCacheContext.getDimension(dimensionNumber);
            if (!dimension.isPreset()) {
                String fieldKey = customdimKeyMap.get(proTitle + "_" + dimension.getNumber());
                // A custom dimension that has no column mapped for this proTitle is left out of
                // the row.
                if (fieldKey != null) {
                    getView().setVisible(true, fieldKey);
                    Member member = dimension.getMember(memberNumber);
                    entryRowEntity.set(fieldKey, decomposeTaskService.getMemberName(member));
                }
            }
        }
    }

    private void setCustomDimColumnTitle(String proTitle, EntryGrid entryGrid) {
        int customdimNum = 1;
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCacheContext.getDimensionListByBusModel(getBizModelId());
        Map<String, String> customdimKeyMap = new HashMap<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (dimension.isPreset()) {
                continue;
            }
            // Only non-preset dimensions consume a column. With proTitle "task", the first custom
            // dimension gets "task_customdim1" under the key "task_<its number>", the second gets
            // "task_customdim2", and so on.
            String fieldKey = proTitle + "_customdim" + customdimNum;
            customdimKeyMap.put(proTitle + "_" + dimension.getNumber(), fieldKey);
            entryGrid.setColumnProperty(fieldKey, "header", new LocaleString(dimension.getName()));
            customdimNum ++;
        }
        getPageCache().put("customdimKeyMap", SerializationUtils.toJsonString(customdimKeyMap));
    }

    private void getTaskByScheme(Long schemeId) {
        QFilter qFilter = new QFilter("scheme.id", "=", schemeId);
        qFilter.and("scheme.status", "!=", EffStatus.SAVE.getNumber());
        qFilter.and("status", "!=", TaskStatus.CANCEL.getValue());
        // The scheme grid lists only tasks for entities the user has permission on.
        andHasPermEntityQfilter(qFilter, getModelId(), getBizModelId());
        String selectProperties ="status,srcdimensionjson,scheme.number,scheme.name,entity.id,entity.number,entity.name";
        // Rows are sorted by status first, then by most recently modified.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray(), "status,modifydate desc");
        IDataModel model = getModel();
        model.deleteEntryData("scheme_task_entryentity");
        // The entry was already cleared above, so an empty result leaves an empty grid.
        if (tasks.length < 1) {
            return;
        }

        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(getModelId());
        for (DynamicObject row : tasks) {
            Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(row.getString("srcdimensionjson"));
            Member metricMember = decomposeTaskService.getMemberFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.Metric.getNumber());
            // Tasks whose metric fails this check get no row.
            if (!decomposeTaskService.metricIsCurrencyOrUnCurrencyAndHasAgg(metricMember)) {
                continue;
            }
            String version = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.Version.getNumber());
            String dataType = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.DataType.getNumber());
            String budgetPeriod = decomposeTaskService.getMemberNameFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.BudgetPeriod.getNumber());
            int rowId = model.createNewEntryRow("scheme_task_entryentity");
            DynamicObject entryRowEntity = model.getEntryRowEntity("scheme_task_entryentity", rowId);
            entryRowEntity.set("number", row.getString("scheme.number"));
            entryRowEntity.set("name", row.getString("scheme.name"));
            entryRowEntity.set("datatype", dataType);
            entryRowEntity.set("version", version);
            entryRowEntity.set("budgetperiods", budgetPeriod);
            entryRowEntity.set("status", TaskStatus.getTextByValue(row.getInt("status")));
            // 加上实体列，以供查看
            entryRowEntity.set("entity", row.getString("entity.name"));
        }

        // Rows filled here are not user edits. Clearing the flag keeps them from counting as
        // unsaved changes.
        this.getModel().setDataChanged(false);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("scheme_task_entryentity");
        // The grid returns to its first page after each reload.
        entryGrid.setPageIndex(1);
        this.getView().updateView("scheme_task_entryentity");
        setEntryGridColor("scheme_task_entryentity", "status");
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        EntryGrid entryGrid = (EntryGrid) cellClickEvent.getSource();
        String fieldKey = cellClickEvent.getFieldKey();
        // Clicks on the decomposition-dimension column do not trigger a reload.
        if ("target_decdimension".equals(fieldKey)) {
            return;
        }
        int row = cellClickEvent.getRow();

        // A negative row means the click was not on a data row.
        if (row < 0) {
            return;
        }

        // When a confirmation about unsaved changes is shown, the cell click is not processed now.
        if (showChangeFlagConfirm("confirm_cell_click")) {
            return;
        }

        doCellClick(entryGrid.getKey(), row);
    }

    private Long getViewId(IModelCacheHelper modelCacheContext, String dimNumber) {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        if (scheme == null) {
            // Without a scheme, 0 is returned as the view id instead of null.
            return 0L;
        }
        return modelCacheContext.getViewByBusModelAndDimNumber(scheme.getLong("bizmodel_id"), dimNumber);
    }

    private DynamicObject getScheme() {
        DynamicObject object = (DynamicObject) this.getModel().getValue("scheme");
        if (object == null) {
            return null;
        }
        return object;
    }

    private String getSchemeType() {
        DynamicObject object = (DynamicObject) this.getModel().getValue("scheme");
        if (object == null) {
            return null;
        }
        return object.getString("type");
    }

    private void doCellClick(String key, int index) {
        IFormView view = this.getView();
        if ("target_entryentity".equals(key)) {
            IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(getModelId());
            view.setVisible(true, "decompose_result");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(key, index);
            Long taskId = entryRowEntity.getLong("targetid");

            EntryGrid entryGrid = (EntryGrid) view.getControl("target_entryentity");
            int focusRow = entryGrid.getEntryState().getFocusRow();
            // The grid's focus row and the task id are cached for later handlers on this page.
            this.getPageCache().put("currentIndex",String.valueOf(focusRow));
            this.getPageCache().put("currentTaskId",String.valueOf(taskId));

            String decDimensionJson = entryRowEntity.getString("target_decdimensionjson");
            List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);

            String schemeType = this.getSchemeType();
            // Target schemes show the ratio tab and the agent field. Adjust schemes show the
            // pending-trial and result tabs instead. Any other type changes neither.
            if (SchemeType.TARGET.getValue().equals(schemeType)) {
                this.getView().setVisible(true, "tab_ratio");
                this.getView().setVisible(false, "tab_pendingtrial", "tab_result" );
                // 缓存单据上的分解代理人
                this.getPageCache().put("decompose_agent",(String)this.getModel().getValue("decompose_agent"));
                this.getView().setVisible(true, "decompose_agent");
            } else if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                this.getView().setVisible(false, "tab_ratio","last_period");
                this.getView().setVisible(false, "decompose_agent");
                this.getView().setVisible(true, "tab_pendingtrial", "tab_result");
            }
            this.initTabTitle(view, modelCacheContext, decDimensions);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        if (property == null) {
            return;
        }
        String key = property.getName();
        ListShowParameter showP = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("model".equals(key)) {
            List<QFilter> qFilterList = ((BasedataEdit) getControl("model")).getQFilters();
            // The control may have no filters yet, so a list is created before the model filter is
            // added.
            if (qFilterList == null){
                qFilterList = new ArrayList<QFilter>(10);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showP.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }
}
