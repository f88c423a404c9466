/*
 * Drives the data decomposition workbench. A left tree of schemes and their entities feeds the
 * scheme and entity task lists. Starting tasks fills the target list. Clicking a target builds one
 * tab per decomposition dimension, and each tab shows a tree grid of members whose amounts the
 * user splits, saves, submits and finally issues as child tasks. Most state between events lives
 * in the page cache: the current panel, task id, tab, dimension JSON, unit, agent, apportion maps
 * and the unsaved-change flag. Every navigation first asks showChangeFlagConfirm, and the matching
 * confirmCallBack case resumes the action.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.business.decompose.entity.DecomposeConstant;
import kd.epm.eb.business.decompose.entity.SchemeType;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections.CollectionUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import java.util.Arrays;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.DecDimensionUtil;
import kd.epm.eb.business.decompose.entity.BgNumberCell;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import java.util.HashSet;
import java.util.Set;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustDeomposeStatus;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import java.util.Iterator;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.eb.common.cache.impl.Dimension;
import com.alibaba.fastjson.JSONObject;
import java.util.Comparator;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 数据分解
 */
public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener,
        ItemClickListener, TreeNodeClickListener, RowClickEventListener, TabSelectListener
        , CellClickListener  , BeforeF7SelectListener {

    /**
     * Both services are obtained through getInstance once per plugin instance, and every method
     * below goes through these fields.
     */
    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
    private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();

    /**
     * Entries from this plugin are logged under the DataDecomposeService category.
     * The logger is named after DataDecomposeService, so entries from this plugin appear under
     * that class.
     */
    private static final Log log  = LogFactory.getLog(DataDecomposeService.class);


    /**
     * Runs before registerListener. It wires the left tree (node clicks and lazy child loading),
     * the target grid (hyperlink and cell clicks) and the dimension tab strip.
     */
    @Override
    public void initialize() {
        super.initialize();

        TreeView treeView = this.getView().getControl("lefttree");
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);

        EntryGrid entryGrid = this.getView().getControl("target_entryentity");
        entryGrid.addHyperClickListener(this);
        entryGrid.addCellClickListener(this);

        Tab tab = getView().getControl("tabap");
        tab.addItemClickListener(this);
        // Tab selection reaches tabSelected, which loads the grid for the chosen decomposition
        // dimension.
        tab.addTabSelectListener(this);
        tab.addClickListener(this);
    }

    /**
     * Lets the user reorder the decomposition dimensions of a target row. The task is read again
     * from the database, so the WAIT check uses the persisted status rather than the grid text.
     * The check runs before the column test, so a hyperlink on any column of a non-waiting task
     * shows the tip.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if(AdminModelUtil.checkAdminModeNeedResult(getModelId(),this.getView())){
            return;
        }
        String column = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        EntryGrid entryGrid = this.getView().getControl("target_entryentity");
        String dimension = (String) entryGrid.getModel().getValue("target_decdimension", rowIndex);
        String dimensionJson = (String) entryGrid.getModel().getValue("target_decdimensionjson", rowIndex);

        // getValue returns a Long here, and the cast assumes the targetid cell is filled for the
        // clicked row.
        DynamicObject dynamicObject = decomposeTaskService.queryTaskById((Long)entryGrid.getModel().getValue("targetid", rowIndex));
        int status = dynamicObject.getInt("status");
        if (TaskStatus.WAIT.getValue() != status) {
            this.getView().showTipNotification(ResManager.loadKDString("只有待处理的数据才能切换分解维度顺序。", "DecomposeTaskPlugin_16", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if ("target_decdimension".equals(column)) {
            // The row index is kept in the page cache because the order dialog returns through
            // closedCallBack and then confirm_select, which both read "dimensionIndex" to find the
            // row again.
            this.getPageCache().put("dimensionIndex", String.valueOf(rowIndex));
            this.showDimensionOrderForm(dimension, dimensionJson);
        }
    }

    /**
     * Opens the modal order dialog. The grid text separates dimension names with full-width
     * commas, which are turned into ASCII commas first; for example "A，B" becomes "A,B".
     * closedCallBack converts the returned text back so it can be compared with the grid.
     */
    private void showDimensionOrderForm(String dimension, String decDimensions) {
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("bgm_decompose_dim_order");
        Map<String, Object> params = new HashMap<>(16);
        String replace = dimension.replace("，", ",");
        params.put("dimension", replace);
        params.put("dimensionList", decDimensions);
        formShow.setCustomParams(params);
        String caption = ResManager.loadKDString("分解维度顺序设置", "TargetSchemeListPlugin_9", "epm-eb-formplugin", new Object[0]);
        formShow.setCaption(caption);
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "dimension_order");
        formShow.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShow);
    }


    /**
     * Registers the model F7 filter, the business-model switch, both toolbars, the float menu, the
     * task tree grid and the left-tree search box, then colours the status columns of the two task
     * lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit basedataEdit = this.getControl("model");
        basedataEdit.addBeforeF7SelectListener(this);

        addClickListeners("bizmodelswitch");

        Toolbar mbar = getView().getControl("toolbarap");
        mbar.addItemClickListener(this);
        Toolbar advcontoolbar = getView().getControl("toolbarap1");
        advcontoolbar.addItemClickListener(this);
        addItemClickListeners("floatmenuap");

        TreeEntryGrid taskTreeView = getView().getControl("tree_entryentity");
        taskTreeView.addCellClickListener(this);

        Search search = this.getControl("searchap");
        // The search text is lower-cased and trimmed before TreeSearchUtil looks it up in the tree
        // cached under "lefttreecache".
        search.addEnterListener(event -> TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(),
                getPageCache(), new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache")));

        setEntryGridColor("scheme_task_entryentity", "status");
        setEntryGridColor("task_entryentity", "task_status");
    }

    /**
     * After binding, every custom dimension column of both task grids is hidden;
     * setCustomDimColumn shows only those a row actually uses. Start, issue and the last-period
     * column stay hidden until a panel or agent needs them.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView formView = this.getView();
        for(int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++){
            formView.setVisible(false, "task_customdim"  + i, "target_customdim" + i);
        }
        formView.setVisible(false, "btn_start","btn_issue", "last_period");

        this.showSchemeTask();
    }



    /**
     * Reacts to header and tree-grid edits. The row index comes from the first change entry and
     * defaults to 0 when the change set is empty. Any edit of tab_change, tab_ratio or tab_result
     * sets change_flag_cache to "1", which makes later navigation ask before discarding unsaved
     * work.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        int rowIndex = 0;
        if (changeSet.length > 0) {
            rowIndex = changeSet[0].getRowIndex();
        }
        // "needChange" is set only by the cancel path of confirm_model_change. The model is then
        // written back to its old value, and this flag makes that write skip the reload.
        String needChange = this.getPageCache().get("needChange");

        switch (name) {
            // With unsaved edits the model change is not applied here. The confirm dialog reaches
            // confirm_model_change, which either reloads or restores the previous model.
            case "model":
                DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                if (StringUtils.isEmpty(needChange)) {
                    if(showChangeFlagConfirm("confirm_model_change")){
                        return;
                    }
                    this.modelChanged(null);
                    UserSelectUtils.saveUserSelectModelId(getView(), model.getLong("id"));
                } else {
                    this.getPageCache().remove("needChange");
                }
                break;
            case "decompose_agent":
                this.decomposeAgentChanged();
                break;
            case "tab_change":
                this.getPageCache().put("change_flag_cache", "1");
                this.inputChange(rowIndex);
                break;
            case "tab_ratio":
                this.getPageCache().put("change_flag_cache", "1");
                this.ratioChange(rowIndex);
                break;
            case "tab_result":
                this.getPageCache().put("change_flag_cache", "1");
                this.resultChange(rowIndex);
                break;
        }

    }

    /**
     * Handles an edit of the adjusted result on an adjust scheme, where change is result minus
     * pending value. For example, pending 100 and result 130 store a change of 30. The change is
     * then rolled up through every ancestor, and cell enablement is recomputed for the edited
     * root's subtree.
     */
    private void resultChange(int rowIndex) {
        DynamicObject taskRow = getModel().getEntryRowEntity("tree_entryentity", rowIndex);
        BigDecimal tabPendingtrial = taskRow.getBigDecimal("tab_pendingtrial");
        BigDecimal tabResult = taskRow.getBigDecimal("tab_result");
        // A non-zero result marks the row as issued, so enableTreeEntryEntityCell and olapSave
        // treat it as user-changed.
        if(BigDecimal.ZERO.compareTo(tabResult) != 0){
            taskRow.set("issueflag", "1");
        }
        this.setDataNoProperChange("tab_change", tabResult.subtract(tabPendingtrial), rowIndex);
        int rootIndex = this.getRootIndex(rowIndex);
        // getRootIndex returns -1 for row 0, so an edit on the first row skips the roll-up.
        if(rootIndex == -1){
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
        sumDecomposeValue(entryEntity, rowIndex);

        Object pid = taskRow.get("pid");
        if (!Objects.equals(pid, 0L)) {
            this.enableTreeEntryEntityCell(rootIndex, false);
        }

    }

    /**
     * Handles a ratio edit under the RATIO agent. Ratios are rolled up to the ancestors first;
     * then, for a child row, calcAmount turns every ratio in the root's subtree back into an
     * amount.
     */
    private void ratioChange(int rowIndex) {
        DynamicObject taskRow = getModel().getEntryRowEntity("tree_entryentity", rowIndex);
        BigDecimal tabRatio = taskRow.getBigDecimal("tab_ratio");
        if(BigDecimal.ZERO.compareTo(tabRatio) != 0){
            taskRow.set("issueflag", "1");
        }

        int rootIndex = this.getRootIndex(rowIndex);
        if(rootIndex == -1){
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
        sumDecomposeValue(entryEntity, rowIndex);

        Object pid = taskRow.get("pid");
        if (!Objects.equals(pid, 0L)) {
            calcAmount(DecomposeAgentEnum.RATIO.getValue(), rootIndex);
            this.enableTreeEntryEntityCell(rootIndex, false);
        }
    }

    /**
     * Handles a direct edit of the decomposed amount. On an adjust scheme the result is recomputed
     * as pending plus change without firing another property event. The change is then rolled up,
     * and for child rows calcAmount refreshes the ratios of the root subtree.
     */
    private void inputChange(int rowIndex) {
        DynamicObject taskRow = getModel().getEntryRowEntity("tree_entryentity", rowIndex);
        BigDecimal tabChange = taskRow.getBigDecimal("tab_change");
        if(BigDecimal.ZERO.compareTo(tabChange) != 0){
            taskRow.set("issueflag", "1");
        }

        int rootIndex = this.getRootIndex(rowIndex);
        if(rootIndex == -1){
            return;
        }
        String schemeType = this.getSchemeType();
        // 调整方案 调整后值计算
        if (SchemeType.ADJUST.getValue().equals(schemeType)) {
            BigDecimal tabPendingtrial = taskRow.getBigDecimal("tab_pendingtrial");
            this.setDataNoProperChange("tab_result",tabPendingtrial.add(tabChange), rowIndex);
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
        sumDecomposeValue(entryEntity, rowIndex);

        Object pid = taskRow.get("pid");
        String decomposeAgent = (String) this.getModel().getValue("decompose_agent");

        // Ratio recalculation after an amount edit runs for the INPUT, AVG and LAST_PERIOD agents
        // and for every adjust scheme; RATIO is handled by ratioChange instead.
        boolean decomposeValid = DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent) || SchemeType.ADJUST.getValue().equals(schemeType)
                               || DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent) || DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent);
        if (!Objects.equals(pid, 0L) && decomposeValid) {
            this.calcAmount(DecomposeAgentEnum.INPUT.getValue(), rootIndex);
            this.enableTreeEntryEntityCell(rootIndex, false);
        }
    }

    /**
     * Derives one of the two linked columns for the whole root subtree, only on target schemes and
     * only when the root has descendants. The loop covers rootIndex through the last descendant,
     * which relies on rows being stored in pre-order. The root's tab_value must be non-zero,
     * otherwise BigDecimal.divide throws ArithmeticException.
     */
    private void calcAmount(String type, int rootIndex) {
        String schemeType = this.getSchemeType();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
        DynamicObject root = entryEntity.get(rootIndex);
        BigDecimal tabValue = root.getBigDecimal("tab_value");

        List<Integer> childrenIndexList = this.getAllChildrenIndex(entryEntity, root.getLong("id"), rootIndex);
        boolean needCalc = SchemeType.TARGET.getValue().equals(schemeType) &&
                !CollectionUtils.isEmpty(childrenIndexList);

        if (needCalc) {
            if (DecomposeAgentEnum.INPUT.getValue().equals(type)) {
                for(int i = rootIndex; i <= childrenIndexList.get(childrenIndexList.size() - 1); i++){
                    DynamicObject dynamicObject = entryEntity.get(i);
                    BigDecimal tabChange = dynamicObject.getBigDecimal("tab_change");
                    // Ratio is a percentage with 6 decimals, rounded half up. For example, root
                    // value 200 and change 50 give 50*100/200 = 25.000000.
                    BigDecimal divide = tabChange.multiply(new BigDecimal(100)).divide(tabValue, 6, RoundingMode.HALF_UP);
                    this.setDataNoProperChange("tab_ratio", divide, i);

                }
            } else if (DecomposeAgentEnum.RATIO.getValue().equals(type)) {
                for(int i = rootIndex; i <= childrenIndexList.get(childrenIndexList.size() - 1); i++){
                    DynamicObject dynamicObject = entryEntity.get(i);
                    BigDecimal tabRatio = dynamicObject.getBigDecimal("tab_ratio");
                    // Inverse of the INPUT branch: root value 200 and ratio 25 give 200*25/100 =
                    // 50.000000.
                    BigDecimal divide = tabValue.multiply(tabRatio).divide(new BigDecimal(100), 6, RoundingMode.HALF_UP);
                    this.setDataNoProperChange("tab_change", divide, i);
                }
            }
        }
    }

    /**
     * 重新计算汇总值
     */
    private void sumDecomposeValue(DynamicObjectCollection entryEntity, int index) {
        // Rebuilds the parent of the given row from its direct children, then recurses on the
        // parent until getParentIndex reports -1. Each level starts from zero and folds every
        // child's value through getNewAmountByAggoprt using that child's aggregation operator, so
        // a child with a subtracting operator lowers the total.
        IDataModel dataModel = getModel();
        int parentIndex = this.getParentIndex(index);
        if(parentIndex == -1){
            return;
        }

        String decomposeAgent = (String) dataModel.getValue("decompose_agent");
        String schemeType = this.getSchemeType();
        DynamicObject parentRow = entryEntity.get(parentIndex);
        Long pkValue = (Long) parentRow.getPkValue();
        // Only direct children count here; deeper levels were already folded into them by earlier
        // recursion steps.
        List<Integer> childrenIndex = this.getChildrenIndex(dataModel.getEntryEntity("tree_entryentity"), pkValue, parentIndex);

        boolean validAgent = DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent) || DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)
                             || DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent);
        if (SchemeType.TARGET.getValue().equals(schemeType) &&
            validAgent) {
            BigDecimal newData = BigDecimal.ZERO;
            for (Integer integer : childrenIndex) {
                DynamicObject rowEntity = entryEntity.get(integer);
                BigDecimal tabChange = rowEntity.getBigDecimal("tab_change");

                String tabAggoprt = rowEntity.getString("tab_aggoprt");
                // 根据运算符汇总数据
                newData = decomposeTaskService.getNewAmountByAggoprt(tabAggoprt, newData, tabChange);
            }
            // Written in init mode so the parent update does not fire propertyChanged and start
            // another inputChange.
            this.setDataNoProperChange("tab_change", newData, parentIndex);

        } else if (SchemeType.TARGET.getValue().equals(schemeType) &&
                   DecomposeAgentEnum.RATIO.getValue().equals(decomposeAgent)) {
            BigDecimal newData = BigDecimal.ZERO;
            for (Integer integer : childrenIndex) {
                DynamicObject rowEntity = entryEntity.get(integer);
                BigDecimal tabRatio = rowEntity.getBigDecimal("tab_ratio");
                String tabAggoprt = rowEntity.getString("tab_aggoprt");
                // 根据运算符汇总数据
                newData = decomposeTaskService.getNewAmountByAggoprt(tabAggoprt, newData, tabRatio);
            }
            this.setDataNoProperChange("tab_ratio", newData, parentIndex);
        } else if (SchemeType.TARGET.getValue().equals(schemeType) &&
                   !validAgent(decomposeAgent)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分解动因再进行操作", "DecomposeTaskPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (SchemeType.ADJUST.getValue().equals(schemeType)) {
            BigDecimal newData = BigDecimal.ZERO;
            for (Integer integer : childrenIndex) {
                DynamicObject rowEntity = entryEntity.get(integer);
                BigDecimal tabChange = rowEntity.getBigDecimal("tab_change");
                String tabAggoprt = rowEntity.getString("tab_aggoprt");
                // 根据运算符汇总数据
                newData = decomposeTaskService.getNewAmountByAggoprt(tabAggoprt, newData, tabChange);
            }
            this.setDataNoProperChange("tab_change", newData, parentIndex);
            this.setDataNoProperChange("tab_result", newData.add(parentRow.getBigDecimal("tab_pendingtrial")),
                    parentIndex);
        }

        // A scheme type that matches no branch still recurses, so the climb to the root runs in
        // every case except the tip branch above.
        this.sumDecomposeValue(entryEntity, parentIndex);
    }

    /**
     * 不触发影响其他数据改变的值
     */
    private void setDataNoProperChange(String key, Object newData, int rowIndex){
        // beginInit/endInit keep the model from raising propertyChanged for this write, so
        // calculated values do not re-enter the edit handlers. Because of that, the view is
        // refreshed explicitly afterwards. A row index of -1 writes a header field instead of an
        // entry cell.
        this.getModel().beginInit();
        if(rowIndex != -1){
            this.getModel().setValue(key, newData, rowIndex);
        }else {
            this.getModel().setValue(key, newData);
        }
        this.getModel().endInit();
        if(rowIndex != -1){
            getView().updateView(key, rowIndex);
        } else {
            getView().updateView(key);
        }
    }

    /**
     * 根据id和行数获取子节点行号
     * @param rowIndex 父节点行号
     */
    private List<Integer> getChildrenIndex(DynamicObjectCollection entryEntity, Long pkValue, int rowIndex) {
        // Rows are kept in pre-order: a root (pid 0) followed by its whole subtree. The scan walks
        // forward from the parent, keeps rows whose pid equals the parent id, and stops at the
        // next root. For example, with rows R(0) A(R) A1(A) B(R) S(0), the children of R are the
        // indexes of A and B.
        List<Integer> children = new LinkedList<>();
        for(int i = rowIndex + 1; i < entryEntity.size(); i++){
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("tree_entryentity", i);
            Long pid = (Long) entryRowEntity.get("pid");
            if (Objects.equals(pkValue, pid)) {
                children.add(i);
            } else if(pid == 0L){
                break;
            }
        }
        return children;
    }

    /**
     * 兼容多层级 获取所有子节点
     */
    private List<Integer> getAllChildrenIndex(DynamicObjectCollection entryEntity, Long pkValue, int rowIndex) {
        // Gathers every descendant at any depth in one forward pass. Pre-order guarantees a parent
        // row comes before its children, so adding each matched row's id to pidList is enough to
        // catch its own children later. The last element is the final row of the subtree, which
        // calcAmount and agentChange use as their range end.
        List<Integer> children = new LinkedList<>();
        List<Long> pidList = new LinkedList<>();
        pidList.add(pkValue);
        for(int i = rowIndex + 1; i < entryEntity.size(); i++){
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("tree_entryentity", i);
            Long pid = (Long) entryRowEntity.get("pid");
            if (pidList.contains(pid)) {
                children.add(i);
                pidList.add(entryRowEntity.getLong("id"));
            } else if(pid == 0L){
                break;
            }
        }
        return children;
    }

    /**
     * 获取父节点行号
     */
    private int getParentIndex(int index){
        // Row 0 has no row above it, so it is treated as having no parent. Other rows search
        // backwards for the row whose primary key equals their pid; -1 means no such row exists.
        if(index == 0){
            return -1;
        }
        IDataModel model = this.getModel();
        Long pid = model.getEntryRowEntity("tree_entryentity", index).getLong("pid");
        for(int i = index - 1 ; i >= 0; i--){
            DynamicObject entryRowEntity = model.getEntryRowEntity("tree_entryentity", i);
            Long pkValue = (Long) entryRowEntity.getPkValue();
            if (Objects.equals(pkValue, pid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取根节点行号
     */
    private int getRootIndex(int index){
        // A root row (pid 0) is its own root, except row 0, which returns -1 so the edit handlers
        // skip recalculation for it. For deeper rows the method finds the parent and recurses
        // until a row with pid 0 is reached. For example, A1 under A under R resolves to R's
        // index.
        if(index == 0){
            return -1;
        }
        IDataModel model = this.getModel();
        Long pid = model.getEntryRowEntity("tree_entryentity", index).getLong("pid");
        if (Objects.equals(pid, 0L)) {
            return index;
        }

        for(int i = index - 1 ; i >= 0; i--){
            DynamicObject entryRowEntity = model.getEntryRowEntity("tree_entryentity", i);
            Long pkValue = (Long) entryRowEntity.getPkValue();
            if (Objects.equals(pkValue, pid)) {
                Long parentId = entryRowEntity.getLong("pid");
                if(parentId == 0L){
                    return i;
                } else {
                    return getRootIndex(i);
                }
            }
        }
        return -1;
    }

    /**
     * True only when the value equals one of the DecomposeAgentEnum values; null or an empty
     * string returns false.
     */
    private boolean validAgent(String agent){
        DecomposeAgentEnum[] values = DecomposeAgentEnum.values();
        boolean include = false;
        for(DecomposeAgentEnum decomposeAgentEnum : values){
            if(decomposeAgentEnum.getValue().equals(agent)){
                include = true;
                break;
            }
        }
        return include;
    }



    /**
     * Applies a change of the decomposition agent. LAST_PERIOD and AVG overwrite the grid, so they
     * ask first unless "needConfirm" is set; initTabData and the cancel path of
     * confirm_agent_change set it while they write the agent themselves. The accepted agent is
     * kept under "decompose_agent" in the page cache so a cancelled change can be rolled back.
     */
    private void decomposeAgentChanged() {
        String value = (String) this.getModel().getValue("decompose_agent");
        if (validAgent(value)) {
            String needConfirm = this.getPageCache().get("needConfirm");
            if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(value) || DecomposeAgentEnum.AVG.getValue().equals(value)) {
                if (StringUtils.isEmpty(needConfirm)) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("继续操作将会清除未保存的数据，请确定是否操作！",
                                    "DecomposeTaskPlugin_32", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirm_agent_change", this));
                    return;
                }
            } else {
                // INPUT and RATIO keep the current values and only need the editable columns
                // switched, which is done for every row.
                this.enableTreeEntryEntityCell(0, true);
            }
            this.getPageCache().put("decompose_agent", value);
        } else if(StringUtils.isEmpty(value) && SchemeType.TARGET.getValue().equals(this.getSchemeType())){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分解动因再进行操作", "DecomposeTaskPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
        setLastPeriodVisible();
    }

    /**
     * The last-period column is shown only while LAST_PERIOD is the selected agent.
     */
    private void setLastPeriodVisible(){
        String agent =(String) this.getModel().getValue("decompose_agent");
        this.getView().setVisible(DecomposeAgentEnum.LAST_PERIOD.getValue().equals(agent),"last_period");
    }

    /**
     * The business-model switch is a clickable label registered in registerListener; it opens the
     * business-model list.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bizmodelswitch".equals(key)) {
            this.showBizModelForm();
        }
    }

    /**
     * Returns true when unsaved tree edits exist and a confirm was shown; the caller must stop at
     * once. The dialog's answer arrives in confirmCallBack under callBackId, which clears the flag
     * and repeats the action. The flag is "1" after an edit and "0" after save, submit or a
     * confirmed discard.
     */
    private boolean showChangeFlagConfirm(String callBackId){
        String changeFlag = this.getPageCache().get("change_flag_cache");
        if("1".equals(changeFlag)){
            this.getView().showConfirm(ResManager.loadKDString("分解数据未保存，继续操作将会清除未保存的数据，请确定是否操作！","DecomposeTaskPlugin_13",
                            "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId,this));
            return true;
        }
        return false;
    }
    /**
     * In admin mode the helper decides whether a toolbar item may run; btn_exit is always allowed.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(),
                Sets.newHashSet("btn_exit"));
    }

    /**
     * dec_submit and dec_save share submitDecLog and differ only in the submit flag; btn_unit and
     * btn_unit4 share setUnit, which reads the key to choose the unit.
     */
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

    /**
     * The import dialog returns through "close_import", where closedCallBack reloads the current
     * tab and saves the imported values.
     */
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

    /**
     * Exports the tree grid of the current tab as a sheet. It needs currentTaskId and
     * thisDecDimensionCache, which doCellClick and initTabData put in the page cache. Amounts are
     * converted back to base units with getNewSaveAmount, while ratios are exported as stored
     * percentages. Rows are exported only for adjust and target schemes.
     */
    private void exportData(){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        String schemeType = getSchemeType();
        String agent =(String) this.getModel().getValue("decompose_agent");

        long taskId = Long.parseLong(this.getPageCache().get("currentTaskId"));
        DynamicObject task = getTask(taskId);
        String decDimensionJson = task.getString("decdimensionjson");
        // The task's full dimension list gives one name column per dimension; the current tab's
        // dimension also supplies number and parent-number columns.
        List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson,DecDimension.class);

        DecDimension decDimension = JSON.parseObject(this.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
        ImportEntity importEntity = this.decomposeTaskService.prepareTemplateData(modelCache,schemeType,decDimensions,decDimension.getDimNumber(),agent);

        Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tree_entryentity");

        for(DynamicObject dynamicObject: entryEntity){
            Map<String, Object> dataMap = new HashMap<>(sheetHeaderMap.size());
            String src = dynamicObject.getString("tab_dimensionjson");
            Map<String, String> demensionMap = this.decomposeTaskService.stringtoMap(src);
            Long viewId = getViewId(modelCache, decDimension.getDimNumber());
            Member decMember = this.decomposeTaskService.getMemberFromJson(modelCache, demensionMap,decDimension.getDimNumber(), viewId);
            for(DecDimension dimension : decDimensions){
                Member member = this.decomposeTaskService.getMemberFromJson(modelCache, demensionMap,
                        dimension.getDimNumber(), 0L);
                // Each row's member names come from its own dimension JSON, so the export shows
                // the exact combination the row stands for.
                dataMap.put(dimension.getDimNumber(), member.getName());
            }
            dataMap.put("pid",dynamicObject.getLong("pid"));
            dataMap.put("id",dynamicObject.getLong("id"));
            dataMap.put("number",decMember.getNumber());
            dataMap.put("parentNumber",decMember.getParentNumber());
            Member parent = modelCache.getMember(decDimension.getDimNumber(), viewId, decMember.getParentNumber());
            // The grandparent number is added only when the parent member resolves in the scheme's
            // view.
            if (parent!=null) {
                dataMap.put("grandParentNumber",parent.getParentNumber());
            }
            long pid = dynamicObject.getLong("pid");
            BigDecimal value = dynamicObject.getBigDecimal("tab_value");
            BigDecimal change = dynamicObject.getBigDecimal("tab_change");
            dataMap.put("change",this.getNewSaveAmount(change));
            // The decomposition target value is written only for root rows, because child rows
            // carry only their change.
            if (pid==0L) {
                dataMap.put("value",this.getNewSaveAmount(value));
            }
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
        // The generated file URL is sent to the client as a download action.
        this.getView().getService(IClientViewProxy.class).addAction("download",url);
    }

    /**
     * Resets every row's change and ratio to zero and marks it changeable again. On an adjust
     * scheme the result falls back to the pending value, which keeps result equal to pending plus
     * change. enableTreeEntryEntityCell then recomputes the real flags and editable cells for all
     * rows. The change flag is not set here.
     */
    private void clearValue(){
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("tree_entryentity");
        IFormView view = this.getView();
        for(DynamicObject dynamicObject: entryEntitys){
            if(SchemeType.ADJUST.getValue().equals(this.getSchemeType())){
                BigDecimal pendingtrial = dynamicObject.getBigDecimal("tab_pendingtrial");
                dynamicObject.set("tab_result",pendingtrial);
            }
            dynamicObject.set("tab_ratio",BigDecimal.ZERO);
            dynamicObject.set("tab_change",BigDecimal.ZERO);
            dynamicObject.set("issueflag","1");
        }
        view.updateView("tree_entryentity");
        enableTreeEntryEntityCell(0, true);
    }

    private void showFloat(){
        // Toggles the float panel. When nothing is cached yet the value is null, which takes the
        // else branch, so the first click hides the panel and stores "false".
        String showFloat = this.getPageCache().get("showFloat");
        if("false".equals(showFloat)){
            this.getView().setVisible(true,"flex_float");
            this.getPageCache().put("showFloat","true");
        }else{
            this.getView().setVisible(false,"flex_float");
            this.getPageCache().put("showFloat","false");
        }
    }

    private Long getSchemeIdFromNodeId(String focusNodeId){
        // Tree node ids are "schemeId" for a scheme or "schemeId!entityId" for an entity, so the
        // first part is always the scheme id. An empty id gives 0.
        if(StringUtils.isNotEmpty(focusNodeId)){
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
        // Asks before marking the focused scheme finished, unless it is already FINISHED. If no
        // scheme loads for the id, for example 0 when nothing is focused, nothing happens.
        TreeView tree = (TreeView) this.getView().getControl("lefttree");
        Long schemeId = getSchemeIdFromNodeId(tree.getTreeState().getFocusNodeId());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_decompose_scheme", "id,status");
        if(dynamicObject!=null){
            String status = dynamicObject.getString("status");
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
            // Marks the scheme finished first, then sets every task of it to DONE and refreshes
            // the current panel.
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
            // Applies the reordered dimension text to the saved row, persists the matching JSON
            // order, then clicks the row's status cell so the tabs are rebuilt in the new order.
            case "confirm_select": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("target_entryentity");
                    String dimensionIndex = this.getPageCache().get("dimensionIndex");
                    int index = Integer.parseInt(dimensionIndex);
                    String newDimension = this.getPageCache().get("newDimension");
                    entryGrid.getModel().setValue("target_decdimension",newDimension, index);
                    this.saveTargetDecDimension();
                    entryGrid.clickCell("target_status", index);
                }
                break;
            }
            case "confirm_refresh": {
                // Confirmed refresh drops the unsaved edits, so the flag is cleared before
                // reloading.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    //关闭提示框后，将换页标记置为0
                    this.getPageCache().put("change_flag_cache","0");
                    this.refreshTabData();
                }
                break;
            }
            // Yes saves the new model as the user's choice and loads its earliest business model.
            // No restores the previous model id that modelChanged cached; "needChange" makes the
            // propertyChanged raised by that write skip the reload.
            case "confirm_model_change":{
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.getPageCache().put("change_flag_cache","0");
                    DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                    UserSelectUtils.saveUserSelectModelId(this.getView(), model.getLong("id"));
                    setDefaultBusinessModel(null);
                }else{
                    this.getPageCache().put("needChange","false");
                    this.getModel().setValue("model",Long.parseLong(this.getPageCache().get("model")));
                }
                break;
            }
            // On Yes the flag is cleared before selectTab, so the tabSelected this raises passes
            // the unsaved-change check. On No the previous tab is activated again.
            case "confirm_tab_select":{
                Tab tab = (Tab) this.getView().getControl("tabap");
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.getPageCache().put("change_flag_cache","0");
                    String selectTab = this.getPageCache().get("selectTab");
                    tab.selectTab(selectTab);
                }else{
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
                    this.getPageCache().put("change_flag_cache","0");
                }
                break;
            }

            // On Yes the new agent is applied to every root, starting from row 0. On No the
            // previous agent is written back. If that agent is LAST_PERIOD or AVG, "needConfirm"
            // stops the write from prompting again; the flag is removed once the synchronous
            // propertyChanged has run.
            case "confirm_agent_change":{
                String value =(String) this.getModel().getValue("decompose_agent");
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.agentChange(0);
                    enableTreeEntryEntityCell(0,true);
                    this.getPageCache().put("decompose_agent",value);
                }else{
                    String agent = this.getPageCache().get("decompose_agent");
                    if(DecomposeAgentEnum.LAST_PERIOD.getValue().equals(agent)||DecomposeAgentEnum.AVG.getValue().equals(agent)) {
                        this.getPageCache().put("needConfirm","false");
                    }
                    this.getModel().setValue("decompose_agent",this.getPageCache().get("decompose_agent"));
                }
                this.getPageCache().remove("needConfirm");
                break;
            }

            // Yes loads the clicked target row; No moves the selection back to the row saved in
            // "currentIndex" by doCellClick.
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
            // The ids are collected again from the current selection when the dialog closes, and
            // nothing happens when none qualify.
            case "confirm_cancel_decompose":{
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    List<Long> idList = new ArrayList<>(10);
                    Boolean hasCancelIds = this.getCancelIdList(idList);
                    if(hasCancelIds){
                        this.doCancel(idList);
                    }else{
                        return;
                    }
                }
            }
        }

    }

    /**
     * Recomputes the values of one root subtree for the LAST_PERIOD or AVG agent, then recurses on
     * the row after the subtree, which is the next root. The values are written with setValue
     * outside init mode, so each write also passes through propertyChanged, marks the page changed
     * and runs the row's edit handler. A root without child rows ends processing, because the next
     * call happens only inside the non-empty branch.
     */
    private void agentChange(int rootIndex) {
        String agent =(String) this.getModel().getValue("decompose_agent");
        if(validAgent(agent)){
            //初始化数据
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tree_entryentity");
            if(CollectionUtils.isEmpty(entryEntity)){
                return;
            }
            List<Integer> childrenIndex = getAllChildrenIndex(entryEntity, entryEntity.get(rootIndex).getLong("id"), rootIndex);
            if(CollectionUtils.isNotEmpty(childrenIndex)){
                int limit = childrenIndex.get(childrenIndex.size() - 1);
                //当前选中行的分解值
                DynamicObject root = entryEntity.get(rootIndex);
                // tab_value is shown in the display unit; it is converted back to base units so it
                // matches the OLAP amounts and the cached apportion values.
                BigDecimal tabValue = this.getNewSaveAmount(root.getBigDecimal("tab_value"));
                DecDimension decDimension = JSON.parseObject(this.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
                String dimNumber = decDimension.getDimNumber();
                String srcdimensionjson = root.getString("tab_dimensionjson");
                Map<String,String> memberMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
                // Fills the apportion map for this root before the loop, so the AVG lookups below
                // find it in the page cache.
                setApportionMapIntoCache(modelCache, memberMap, tabValue,dimNumber,String.valueOf(root.getLong("id")));
                for(int i = rootIndex;i<=limit;i++){
                    DynamicObject dynamicObject = entryEntity.get(i);
                    Map<String,String> currentMemberMap = this.decomposeTaskService.stringtoMap(dynamicObject.getString("tab_dimensionjson"));
                    // The loop starts at the root itself, so the root also gets a change and
                    // ratio; for LAST_PERIOD that gives change equal to value and ratio 100.
                    if(DecomposeAgentEnum.LAST_PERIOD.getValue().equals(agent)){
                        //汇总节点的上期数
                        BigDecimal lastTotalAmount = getLastPeriodAmount(srcdimensionjson, modelCache);

                        // When the root had no last-period amount, the rows keep their current
                        // values, which avoids dividing by zero.
                        if(lastTotalAmount.compareTo(BigDecimal.ZERO)!=0){
                            //当前行的上期数
                            BigDecimal lastPeriodAmount = getLastPeriodAmount(JSON.toJSONString(currentMemberMap),modelCache);
                            // Splits the target by last period's share. For example, value 1000,
                            // root last-period total 400 and row last-period 100 give 1000*100/400
                            // = 250.000000 and a ratio of 25.
                            BigDecimal currentPeriodAmount = tabValue.multiply(lastPeriodAmount).divide(lastTotalAmount,6,RoundingMode.HALF_UP);
                            this.getModel().setValue("tab_change",this.getNewAmount(currentPeriodAmount),i);
                            this.getModel().setValue("last_period",this.getNewAmount(lastPeriodAmount),i);
                            BigDecimal divide = currentPeriodAmount.multiply(new BigDecimal(100)).divide(tabValue, 6, RoundingMode.HALF_UP);
                            this.getModel().setValue("tab_ratio",divide,i);
                        }
                    }else if(DecomposeAgentEnum.AVG.getValue().equals(agent)){
                        // The row's average share is read from the "avgMap" cache, keyed by root
                        // id and by the row's member of the decomposition dimension. A missing
                        // entry leaves the row unchanged.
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
                // The roll-up starts from the last descendant and climbs to the root.
                sumDecomposeValue(entryEntity,limit);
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

        // Reads the apportion value for one row from the page-cache map named by mapKey, building
        // that map on first use. The cache holds JSON shaped as {rootId: {memberNumber: amount}}.
        // The result is null when the root or member is missing.
        String str = this.getPageCache().get(mapKey);
        if(StringUtils.isEmpty(str)){
            //设置值
            setApportionMapIntoCache(modelCache, memberMap, value, dimNumber, id);
            str = this.getPageCache().get(mapKey);
        }
        Map<String,Map<String,String>> valueMap = SerializationUtils.fromJsonString(str,HashMap.class);
        //当前行id对应的分摊值map
        Map<String,String> memberValueMap = valueMap.get(id);

        //取此分解行对应的分摊值
        return memberValueMap.get(currentMemberMap.get(dimNumber));

    }

    /**
     * Sets every task of the scheme to DONE in one save, then refreshes whichever panel is shown.
     */
    private void finishDecomposeTask(Long schemeId) {
        DynamicObject[] dynamicObjects = decomposeTaskService.queryTaskBySchemeId(schemeId);
        for(DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", TaskStatus.DONE.getValue());
            DynamicObjectUtil.init2Update(dynamicObject);
        }
        SaveServiceHelper.save(dynamicObjects);
        btnRefresh();
        getView().showSuccessNotification(ResManager.loadKDString("分解完成操作成功!", "DecomposeTaskPlugin_17", "epm-eb-formplugin", new Object[]{}));
    }

    private void activeNextTab() {
        // Tab keys are "dimenpage" plus a 1-based position. After a submit this moves to the next
        // dimension if one exists; for example, dimenpage2 of three dimensions moves to
        // dimenpage3. selectTab raises tabSelected, which loads that tab's grid.
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        int next = Integer.parseInt(currentTab.replace("dimenpage", "")) + 1;
        List<DecDimension> decDimensions = JSONArray.parseArray(this.getPageCache().get("thisDecdimensionjsonCache"), DecDimension.class);
        if(next <= decDimensions.size()) {
            String nextTab = "dimenpage" + (next);
            tab.activeTab(nextTab);
            tab.selectTab(nextTab);
        }
    }

    /**
     * The scheme and entity panels reload the tree and then click the focused node again. The
     * decomposition panel asks about unsaved edits before reloading the current tab.
     */
    private void btnRefresh() {
        String panel = getPageCache().get("panel");
        if("scheme_taskpanel".equals(panel) || "entity_taskpanel".equals(panel)){
            buildLeftTreeData(getModelId(), getBizModelId(), false);
            TreeView tv = (TreeView) this.getView().getControl("lefttree");
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            if(StringUtils.isNotEmpty(focusNodeId)){
                treeClick(focusNodeId);
            }
        }else if("decompose_targetpanel".equals(panel)){
            if(showChangeFlagConfirm("confirm_refresh")){
                return;
            }
            refreshTabData();
        }
    }

    /**
     * The page cache unit is "0" for yuan or "4" for ten-thousand yuan, and "0" is the default.
     * Amounts are rescaled only when the unit actually changes, after the new unit is stored,
     * because refreshAmount reads it. Clicking the current unit sends an empty text map for the
     * label.
     */
    private void setUnit(String key) {
        String unit = this.getPageCache().get("unit");
        if(unit == null) {
            this.getPageCache().put("unit", "0");
            unit="0";
        }
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> hashMap = new HashMap<>(1);
        if("btn_unit".equals(key) && !StringUtils.equals("0", unit)) {
            this.getPageCache().put("unit", "0");
            refreshAmount();
            hashMap.put("zh_CN", ResManager.loadKDString("元", "DecomposeTaskPlugin_20", "epm-eb-formplugin", new Object[]{}));
        } else if("btn_unit4".equals(key) && !StringUtils.equals("4", unit)) {
            this.getPageCache().put("unit", "4");
            refreshAmount();
            hashMap.put("zh_CN", ResManager.loadKDString("万元", "DecomposeTaskPlugin_21", "epm-eb-formplugin", new Object[]{}));
        }
        map.put("text", hashMap);
        this.getView().updateControlMetadata("unit", map);
    }
    /**
     * Rescales the shown amounts in place in the task, target and tree grids using the newly
     * stored unit, then repaints the status colours and resets tree cell enablement. Ratios are
     * not touched because they are unitless.
     */
    private void refreshAmount() {
        DynamicObjectCollection taskEntryEntity = getModel().getEntryEntity("task_entryentity");
        for(DynamicObject dynamicObject : taskEntryEntity) {
            BigDecimal taskValue = (BigDecimal) dynamicObject.get("task_value");
            dynamicObject.set("task_value", getRefreshAmount(taskValue));
        }
        this.getView().updateView("task_entryentity");
        this.setEntryGridColor("task_entryentity", "task_status");
        DynamicObjectCollection targetEntryEntity = getModel().getEntryEntity("target_entryentity");
        for(DynamicObject dynamicObject : targetEntryEntity) {
            BigDecimal targetValue = (BigDecimal) dynamicObject.get("target_value");
            dynamicObject.set("target_value", getRefreshAmount(targetValue));
        }
        this.getView().updateView("target_entryentity");
        this.setEntryGridColor("target_entryentity", "target_status");
        DynamicObjectCollection treeEntryEntity = getModel().getEntryEntity("tree_entryentity");
        for(DynamicObject dynamicObject : treeEntryEntity) {
            BigDecimal tabValue = (BigDecimal) dynamicObject.get("tab_value");
            BigDecimal tabPendingtrial = (BigDecimal) dynamicObject.get("tab_pendingtrial");
            BigDecimal tabChange = (BigDecimal) dynamicObject.get("tab_change");
            BigDecimal tabResult = (BigDecimal) dynamicObject.get("tab_result");
            BigDecimal lastPeriod = (BigDecimal) dynamicObject.get("last_period");
            dynamicObject.set("tab_value", getRefreshAmount(tabValue));
            dynamicObject.set("tab_pendingtrial", getRefreshAmount(tabPendingtrial));
            dynamicObject.set("tab_change", getRefreshAmount(tabChange));
            dynamicObject.set("tab_result", getRefreshAmount(tabResult));
            dynamicObject.set("last_period", getRefreshAmount(lastPeriod));
        }
        this.getView().updateView("tree_entryentity");
        this.enableTreeEntryEntityCell(0, true);
    }

    /**
     * Converts an amount shown in the old unit into the new one. New unit "0" multiplies by 10000;
     * "4" divides with 6 decimals. For example, 12345 yuan becomes 1.234500. Any other unit gives
     * zero.
     */
    private Object getRefreshAmount(BigDecimal value) {
        String unit = this.getPageCache().get("unit");
        if(StringUtils.equals("0", unit)) {
            return value.multiply(new BigDecimal(10000));
        } else if(StringUtils.equals("4", unit)) {
            return value.divide(new BigDecimal(10000), 6, RoundingMode.HALF_UP);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Collects the task ids of the selected task-grid rows in selection order. It returns false
     * with a tip when nothing is selected and throws when a selected task has no dimension left to
     * decompose.
     */
    private Boolean getSelecttaskIdList(List<Long> taskIdList) {
        EntryGrid taskEntryGrid = this.getView().getControl("task_entryentity");
        int[] selectRows = taskEntryGrid.getSelectRows();
        if(selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin", new Object[]{}));
            return false;
        }
        for (int fromRowId : selectRows) {
            String decdimension = (String) taskEntryGrid.getModel().getValue("task_decdimension", fromRowId);
            if(StringUtils.isEmpty(decdimension)) {
                throw new KDBizException(ResManager.loadKDString("没有待分解维度。", "DecomposeTaskPlugin_51", "epm-eb-formplugin", new Object[]{}));
            }
            Long taskId = (Long) taskEntryGrid.getModel().getValue("taskid", fromRowId);
            taskIdList.add(taskId);
        }
        return true;
    }

    /**
     * Collects ids of selected tasks whose shown status is START, from either the task grid or the
     * target grid. When rows are selected in both grids, neither branch runs, so the list stays
     * empty and the "only in-progress tasks" tip is shown.
     */
    private Boolean getCancelIdList(List<Long> idList) {
        EntryGrid taskEntryGrid = this.getView().getControl("task_entryentity");
        EntryGrid targetEntryGrid = this.getView().getControl("target_entryentity");
        int[] taskSelectRows = taskEntryGrid.getSelectRows();
        int[] targetSelectRows = targetEntryGrid.getSelectRows();
        if((taskSelectRows.length < 1) && (targetSelectRows.length < 1)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin", new Object[]{}));
            return false;
        } else if(taskSelectRows.length >= 1 && targetSelectRows.length < 1) {
            for(int taskSelectRow : taskSelectRows) {
                String status = (String) taskEntryGrid.getModel().getValue("task_status", taskSelectRow);
                if(TaskStatus.START.getText().equals(status)) {
                    Long taskId = (Long) taskEntryGrid.getModel().getValue("taskid", taskSelectRow);
                    idList.add(taskId);
                }
            }
        } else if(taskSelectRows.length < 1) {
            for(int targetSelect : targetSelectRows) {

                // The task grid's model is the form model both grids share, so this reads
                // target_status from the target row.
                String status = (String) taskEntryGrid.getModel().getValue("target_status", targetSelect);
                if(TaskStatus.START.getText().equals(status)) {
                    Long taskId = (Long) targetEntryGrid.getModel().getValue("targetid", targetSelect);
                    idList.add(taskId);
                }
            }
        }
        if(CollectionUtils.isEmpty(idList)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅处理中的任务可以取消分解。", "DecomposeTaskPlugin_8", "epm-eb-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * Switches to the decomposition panel and loads exactly the selected tasks into the target
     * grid, which then opens the first row.
     */
    private void start() {
        List<Long> taskIdList = new LinkedList<>();
        if(getSelecttaskIdList(taskIdList)) {
            this.showDecomposeTarget();
            getModel().deleteEntryData("target_entryentity");
            QFilter qFilter = new QFilter("id", "in", taskIdList);
            putTaskByEntryEntityKey(qFilter, "target_entryentity");
        }
    }

    /**
     * The scheme must be in decomposition (START) and at least one in-progress task must be
     * selected before the confirm is shown; the work itself runs in doCancel after
     * confirm_cancel_decompose.
     */
    private void cancel() {
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        if(scheme == null) {
            throw new KDBizException(ResManager.loadKDString("分解方案不存在。", "DecomposeTaskPlugin_53", "epm-eb-formplugin", new Object[]{}));
        }
        if (!EffStatus.START.getNumber().equals(scheme.getString("status"))) {
            this.getView().showTipNotification(ResManager.loadKDString("仅分解中的方案才能取消分解", "DecomposeTaskPlugin_34", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        List<Long>  taskIdList = new LinkedList<>();
        if(getCancelIdList(taskIdList)) {
            this.getView().showConfirm(ResManager.loadKDString("此操作会将待分解值重新平均分解至明细成员，请确认是否取消分解", "DecomposeTaskPlugin_35", "epm-eb-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                    "confirm_cancel_decompose", this));
        }
    }


    /**
     * Cancels the decomposition of the given tasks. The tasks are read again, and if any is not
     * START the method stops before changing anything. Each task's dimensions go back to WAIT with
     * the INPUT agent, its logs are deleted, and its original value is spread back over the detail
     * members through avgToDetail. The tasks are saved afterwards.
     */
    private void doCancel(List<Long> taskIdList) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        DynamicObject[] tasks = decomposeTaskService.queryTaskByIds(taskIdList);

        boolean present = Arrays.stream(tasks)
                .anyMatch(dynamicObject ->  TaskStatus.START.getValue() != dynamicObject.getInt("status"));
        if(present) {
            this.getView().showTipNotification(ResManager.loadKDString("仅处理中的任务可以取消分解。", "DecomposeTaskPlugin_8", "epm-eb-formplugin", new Object[]{}));
            return;
        }

        List<BgNumberCell>  numberCells = new ArrayList<>(tasks.length);
        for(DynamicObject task : tasks) {
            if(TaskStatus.WAIT.getValue() != task.getInt("status")) {
                String decdimensionjson = task.getString("decdimensionjson");
                List<DecDimension> decDimensions = JSONArray.parseArray(decdimensionjson, DecDimension.class);
                for(DecDimension decDimension : decDimensions) {
                    decDimension.setStatus(DecomposeStatus.WAIT.getValue());
                    decDimension.setAgent(DecomposeAgentEnum.INPUT.getValue());
                }
                task.set("decdimensionjson", JSONArray.toJSONString(decDimensions));
                task.set("status", TaskStatus.WAIT.getValue());
                DynamicObjectUtil.init2Update(task);
                String srcdimensionjson = task.getString("srcdimensionjson");

                Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);

                QFilter qFilter = new QFilter("task", "=", task.getLong("id"));
                // All logs of the task are removed, so a later start rebuilds the tree from the
                // task value.
                DeleteServiceHelper.delete("eb_decompose_log", qFilter.toArray());

                Long datasetId = DecDimensionUtil.getDatasetId(modelCacheHelper, memberMap);
                BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, task.getBigDecimal("value"));
                numberCells.add(bgNumberCell);
            }
        }

        // The OLAP write below is recorded under the adjust-decompose audit event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AdjustDecompose));
        dataDecomposeService.avgToDetail(getModelId(), numberCells);

        SaveServiceHelper.save(tasks);
        this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "DecomposeTaskPlugin_14", "epm-eb-formplugin", new Object[]{}));
        updateViewStatus();
    }

    /**
     * Refreshes the grid the cancelled rows came from. For the target grid, every row is shown as
     * WAIT, the cached apportion maps are dropped and the change flag is cleared before the rows
     * are reloaded.
     */
    private void updateViewStatus() {
        EntryGrid taskEntryGrid = (EntryGrid) this.getControl("task_entryentity");
        EntryGrid targetEntryGrid = (EntryGrid) this.getControl("target_entryentity");
        DynamicObject[] dataEntitys = targetEntryGrid.getEntryData().getDataEntitys();
        int[] taskSelectRows = taskEntryGrid.getSelectRows();
        int[] targetSelectRows = targetEntryGrid.getSelectRows();
        if(taskSelectRows.length >= 1) {
            this.getTaskByEntity();
        } else if(targetSelectRows.length >= 1) {
            List<Long>  idList = new ArrayList<>(10);
            updateTreeNodeStatus(DecomposeStatus.WAIT.getText());
            for(int i = 0; i < dataEntitys.length; i++) {
                Long id = (Long) this.getModel().getValue("targetid", i);
                idList.add(id);
                getModel().setValue("target_status", TaskStatus.WAIT.getText(), i);
            }
            QFilter qFilter = new QFilter("id", "in", idList);
            getPageCache().remove("lastPeriodMap");
            getPageCache().remove("avgMap");
            getPageCache().put("change_flag_cache", "0");
            putTaskByEntryEntityKey(qFilter, "target_entryentity");
        }
        this.enableTreeEntryEntityCell(0, true);
    }



    /**
     * Reloads the scheme so a status changed elsewhere is seen; only a scheme in decomposition
     * (START) may be saved, submitted or issued.
     */
    private void validScheme() {
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        DynamicObject schemeFromDb = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_decompose_scheme", "id,status,type");
        if(schemeFromDb == null) {
            throw new KDBizException(ResManager.loadResFormat("方案不存在。", "DecomposeTaskPlugin_24", "epm-eb-formplugin", new Object[]{}));
        }

        if(!EffStatus.START.getNumber().equals(schemeFromDb.getString("status"))) {
            throw new KDBizException(ResManager.loadResFormat("只能操作分解中的方案。", "DecomposeTaskPlugin_30", "epm-eb-formplugin", new Object[]{}));
        }
    }


    /**
     * Turns the tree grid into decomposition logs. Each child row becomes a log that replaces any
     * log with the same id. Root rows update their own logs' pending value and change. On submit
     * the current dimension is marked done, adjust records are written, the amounts go to OLAP and
     * the next tab opens. Rows are read in pre-order, so "parent" always holds the latest root
     * above a child row.
     */
    private void submitDecLog(boolean isSubmit){
        validScheme();
        // The flag is cleared before the checks below, so an early return also leaves the page
        // marked as unchanged.
        getPageCache().put("change_flag_cache", "0");

        String schemeType = getSchemeType();

        DynamicObject scheme = (DynamicObject)getModel().getValue("scheme");

        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(this.getModelId());

        DecDimension thisDecDimension =  JSON.parseObject(getPageCache().get("thisDecDimensionCache"),DecDimension.class);

        // Nothing is saved before a dimension tab has been loaded.
        if (thisDecDimension == null) {
            return;
        }
        Long taskId = Long.parseLong(getPageCache().get("currentTaskId"));
        DynamicObject task = getTask(taskId);
        if(TaskStatus.DONE.getValue() == task.getInt("status")){
            getView().showTipNotification(ResManager.loadKDString("任务状态为已处理，不可提交或保存。","DecomposeTaskPlugin_12","epm-eb-formplugin",new Object[0]));
            return;
        }
        if (TaskStatus.DONE.getValue().equals(thisDecDimension.getStatus())) {
            getView().showTipNotification(ResManager.loadKDString("已分解数据不可再次提交或保存。","DecomposeTaskPlugin_1","epm-eb-formplugin",new Object[0]));
            return;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
        DynamicObjectCollection decomposeLogs = new DynamicObjectCollection();
        DynamicObjectCollection decomposeAdjusts = new DynamicObjectCollection();
        Set<Long> idList = new HashSet<>(16);
        Set<Long> pidList = new HashSet<>(16);
        HashMap<Long, BigDecimal> pendingtrialMap = new HashMap<>(16);
        HashMap<Long, BigDecimal> changeMap = new HashMap<>(16);

        Long parent = 0L;
        for (DynamicObject entryRowEntity : entryEntity) {
            long id = entryRowEntity.getLong("id");
            long pid = entryRowEntity.getLong("pid");
            //分解值
            BigDecimal value = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_value"));
            //实际分解值
            BigDecimal change = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change"));
            //待分配值
            BigDecimal pendingtrial = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_pendingtrial"));
            String srcdimensionjson =  entryRowEntity.getString("tab_dimensionjson");
            Map<String,String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
            if (pid != 0) {//子节点

                idList.add(id);

                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_decompose_log");
                log.set("id", id);
                log.set("pid", pid);
                log.set("task",taskId);
                // A child log stores its decomposed change as both value and change.
                log.set("value", change);
                log.set("change", change);
                log.set("pendingtrial", pendingtrial);
                log.set("parent", parent);
                log.set("issueflag",entryRowEntity.getString("issueflag"));
                log.set("srcdimensionjson", AdjustUtil.toJsonString(srcdimensionMap));

                // The list holds the decomposition dimensions still left for this combination of
                // members; issue later creates child tasks only for logs with a non-empty list.
                List<DecDimension> list = DecDimensionUtil.getDecDimensionListFromSrc(modelCacheContext, srcdimensionjson,scheme);

                if (isSubmit){//提交分解表
                    if (list.size() < 1) {//没有子节点，说明为最末级，标记为末级
                        log.set("status", DecomposeStatus.LEAF.getValue());
                    }
                    if(SchemeType.ADJUST.getValue().equals(schemeType)){
                        boolean isLeaf = false;
                        if (list.size() < 1) {//没有子节点，说明为最末级，标记为末级
                            isLeaf = true;
                        }
                        if(BigDecimal.ZERO.compareTo(change)!=0){//实际分解为0不生成
                            decomposeAdjusts.add(getAdjustDynamicObject(id,modelCacheContext,entryRowEntity,isLeaf));
                        }
                    }
                    // Submitted logs record which dimension produced them, which initTabData later
                    // uses to find the rows for the next tab.
                    DecDimensionUtil.setDecDimension(log,thisDecDimension);// 在每个分解数据中记录
                    log.set("submitflag", "1");
                } else {// 保存分解表
                    log.set("submitflag", "0");
                }
                decomposeLogs.add(log);
            }else{
                parent = id;//父节点的ID
                pidList.add(parent);
                pendingtrialMap.put(parent,pendingtrial);
                changeMap.put(parent,change);

                // On submit, a root whose split does not add up to its target may pass only when
                // its metric member has no aggregation.
                if (isSubmit && value.compareTo(change)!=0){
                    //校验指标是否为最末级指标, 若不是末级不允许提交
                    Member metricMember = decomposeTaskService.getMemberFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.Metric.getNumber(),0L);
                    if(metricMember.hasAgg()){
                        getView().showTipNotification(ResManager.loadKDString("分解目标值不等于分解值，不允许提交。","DecomposeTaskPlugin_6","epm-eb-formplugin",new Object[0]));
                        return;
                    }
                }
            }
        }

        // When the grid has no child rows, nothing is written and no message is shown.
        if (decomposeLogs.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", idList);
            // Old logs with the same ids are deleted first, so saving twice replaces the earlier
            // logs.
            DeleteServiceHelper.delete("eb_decompose_log", qFilter.toArray());

            SaveServiceHelper.save(decomposeLogs.toArray(new DynamicObject[0]));//新的日志数据

            // The root logs are loaded by id and updated with the root rows' pending and change
            // values; on submit they are also marked DONE.
            DynamicObject[] logs = decomposeTaskService.queryDecLogsByIds(pidList);
            for (DynamicObject log : logs) {
                if (isSubmit) {
                    log.set("status", DecomposeStatus.DONE.getValue());
                }
                log.set("pendingtrial", pendingtrialMap.get(log.getLong("id")));
                log.set("change", changeMap.get(log.getLong("id")));
            }
            SaveServiceHelper.save(logs);

            updateDecomposeTask(task, thisDecDimension, entryEntity,isSubmit);

            if (isSubmit) {
                // Adjust records are written only on submit, before the OLAP update.
                if(SchemeType.ADJUST.getValue().equals(schemeType)){
                    updateAdjustSub(taskId);
                    saveDecomposeAdjusts(decomposeAdjusts);
                }
                olapSave(entryEntity,modelCacheContext);
                activeNextTab();
                getView().showSuccessNotification(ResManager.loadKDString("提交成功。","DecomposeTaskPlugin_4","epm-eb-formplugin",new Object[0]));
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。","DecomposeTaskPlugin_10","epm-eb-formplugin",new Object[0]));
            }
        }

    }

    /**
     * 分解调整子表数据 状态修改 已分解
     */
    private void updateAdjustSub(Long taskId){
        // Sets the status of the adjust sub-entries to FINISHED. The query selects adjust records
        // of the current model that have a sub-entry pointing to the task, and every sub-entry of
        // each loaded record is updated.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getModelId());
        builder.add("eb_decomposeadjustsub.decomposetask", "=", taskId);

        DynamicObject[] adjusts =  BusinessDataServiceHelper.load("eb_decomposeadjust", "eb_decomposeadjustsub.status",builder.toArray());
        for(DynamicObject adjust : adjusts){
            DynamicObjectCollection dynamicObjects = adjust.getDynamicObjectCollection("eb_decomposeadjustsub");
            for(DynamicObject dynamicObject : dynamicObjects){
                dynamicObject.set("status", AdjustDeomposeStatus.FINISHED.getNumber());
            }
        }
        SaveServiceHelper.save(adjusts);
    }

    /**
     * init2Update marks the loaded task for update before it is saved alone.
     */
    private void updateDecomposeTask(DynamicObject task){
        DynamicObjectUtil.init2Update(task);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * Saves the task's progress: the task becomes START, and the current dimension takes the
     * chosen agent and, on submit, DONE, after which the grid and editing controls are locked. The
     * new dimension JSON goes to the page cache, so later tabs see this dimension as done, to the
     * database and to the matching target row.
     */
    private void updateDecomposeTask(DynamicObject task,DecDimension thisDecDimension,DynamicObjectCollection entryEntity,boolean isSubmit){
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Long taskId = task.getLong("id");
        task.set("status", TaskStatus.START.getValue());
        String newDecdimensionjson = task.getString("decdimensionjson");
        if (isSubmit) {
            thisDecDimension.setStatus(DecomposeStatus.DONE.getValue());
            updateTreeNodeStatus(DecomposeStatus.DONE.getText());

            // 锁定分解表
            for (int i = 0; i < entryEntity.size(); i++) {
                view.setEnable(false, i, "tab_result", "tab_change", "tab_ratio");
            }
            view.setEnable(false, "decompose_agent", "dec_save", "dec_submit", "clear_value","btn_import");
        }
        // 更改代理
        String agent = (String) getModel().getValue("decompose_agent");
        thisDecDimension.setAgent(agent);
        getPageCache().put("thisDecDimensionCache", JSON.toJSONString(thisDecDimension));// 短期缓存当前分解维度
        newDecdimensionjson = DecDimensionUtil.setThisDecDimension(newDecdimensionjson,thisDecDimension);
        getPageCache().put("thisDecdimensionjsonCache", newDecdimensionjson);// 短期缓存当前分解维度

        //保存目标表的分解维度
        task.set("decdimensionjson",newDecdimensionjson);

        updateDecomposeTask(task);

        DynamicObjectCollection targetEntryEntity = getModel().getEntryEntity("target_entryentity");
        for(int i = 0 ; i < targetEntryEntity.size() ; i ++) {
            DynamicObject entry = targetEntryEntity.get(i);
            Long targetid = entry.getLong("targetid");
            if (taskId.equals(targetid)) {
                model.setValue("target_decdimensionjson", newDecdimensionjson, i);
                model.setValue("target_status", TaskStatus.getTextByValue(task.getInt("status")),i);
                break;
            }
        }

        setEntryGridColor("target_entryentity","target_status");
    }

    /**
     * Only root rows (pid 0) show a status.
     */
    private void updateTreeNodeStatus(String status){
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity("tree_entryentity");
        for(int i = 0 ; i < treeEntryEntity.size() ; i ++) {
            DynamicObject entry = treeEntryEntity.get(i);
            long pid = entry.getLong("pid");
            if (pid == 0) {
                getModel().setValue("tab_status", status, i);
            }
        }
    }

    /**
     * Merges newly built adjust records into those already stored. The hashcode only narrows the
     * query; a record counts as existing only when its dimension JSON is equal. Each new sub-entry
     * is appended to the existing record with its id kept. Records with no match are saved as new,
     * and all loaded records are saved again.
     */
    private void saveDecomposeAdjusts(DynamicObjectCollection decomposeAdjusts){
        //查询的hashcode 列表
        List<Integer> hashcodeList = new LinkedList<>();
        for(DynamicObject adjust : decomposeAdjusts){
            hashcodeList.add(adjust.getInt("hashcode"));
        }

        QFilter qFilter = new QFilter("model", "=",this.getModelId());
        qFilter.and("bizmodel", "=", this.getBizModelId());
        qFilter.and("hashcode", "in", hashcodeList);
        String selectProperties = "dataset,dimensionjson,eb_decomposeadjustsub.status,eb_decomposeadjustsub.type,eb_decomposeadjustsub.pendingtrial,eb_decomposeadjustsub.adjusttrial,eb_decomposeadjustsub.fixtrial,eb_decomposeadjustsub.modifyoperator,eb_decomposeadjustsub.modifytime";
        DynamicObject[] adjusts =  BusinessDataServiceHelper.load("eb_decomposeadjust",selectProperties,qFilter.toArray());

        DynamicObjectCollection newAdjusts = new DynamicObjectCollection();//数据库中没有

        for(DynamicObject adjust : decomposeAdjusts){
            boolean hasOldInDb = false;
            for(DynamicObject adjustDb : adjusts){
                if(AdjustUtil.isEqualJsonStr(adjust.getString("dimensionjson"),adjustDb.getString("dimensionjson"))){

                    adjustDb.set("dataset",adjust.getLong("dataset"));
                    //调整子表合并
                    DynamicObjectCollection adjustsubCollection = adjust.getDynamicObjectCollection("eb_decomposeadjustsub");
                    DynamicObjectCollection saveAdjustsubCollection = adjustDb.getDynamicObjectCollection("eb_decomposeadjustsub");
                    for(DynamicObject sub : adjustsubCollection){
                        DynamicObject savesub = new DynamicObject(saveAdjustsubCollection.getDynamicObjectType());
                        savesub.set("type", sub.get("type"));
                        savesub.set("pendingtrial", sub.getBigDecimal("pendingtrial"));
                        savesub.set("adjusttrial", sub.getBigDecimal("adjusttrial"));
                        savesub.set("fixtrial", sub.getBigDecimal("fixtrial"));
                        savesub.set("modifyoperator", sub.getLong("modifyoperator"));
                        savesub.set("modifytime", sub.getDate("modifytime"));
                        savesub.set("status", sub.getString("status"));
                        savesub.set("id", sub.getLong("id"));
                        saveAdjustsubCollection.add(savesub);
                    }
                    hasOldInDb = true;
                }
            }
            if(!hasOldInDb){
                newAdjusts.add(adjust);
            }
        }
        if(newAdjusts.size()>0){
            SaveServiceHelper.save(newAdjusts.toArray(new DynamicObject[0]));//新的调整数据
        }
        SaveServiceHelper.save(adjusts);
    }

    /**
     * @param isLeaf 是否末级
     */
    private DynamicObject getAdjustDynamicObject(Long logId,IModelCacheHelper modelCacheContext,DynamicObject entryRowEntity,boolean isLeaf){

        // Builds an adjust record for one submitted child row. The hashcode is the Map hashCode of
        // the member map, and md5 is taken from the same JSON text. Amounts are in base units. The
        // sub-entry id equals the log id, and issue uses that to link the sub-entry to the child
        // task created from the log.
        String srcdimensionjson =  entryRowEntity.getString("tab_dimensionjson");
        Map<String,String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("eb_decomposeadjust");
        adjust.set("id", GlobalIdUtil.genGlobalLongId());
        adjust.set("model", this.getModelId());
        adjust.set("bizmodel", this.getBizModelId());
        adjust.set("dataset", DecDimensionUtil.getDatasetId(modelCacheContext,srcdimensionMap));
        String srcString = AdjustUtil.toJsonString(srcdimensionMap);
        adjust.set("dimensionjson", srcString);
        adjust.set("hashcode", srcdimensionMap.hashCode());
        adjust.set("md5",AdjustUtil.md5(srcString));

        adjust.set("entity",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.Entity.getNumber()));
        adjust.set("account",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.Account.getNumber()));
        adjust.set("budgetperiod",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.BudgetPeriod.getNumber()));
        adjust.set("version",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.Version.getNumber()));
        adjust.set("datatype",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.DataType.getNumber()));
        adjust.set("audittrail",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.AuditTrail.getNumber()));
        adjust.set("currency",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.Currency.getNumber()));

        DynamicObjectCollection adjustsubCollection = adjust.getDynamicObjectCollection("eb_decomposeadjustsub");
        DynamicObject adjustsub = new DynamicObject(adjustsubCollection.getDynamicObjectType());
        adjustsub.set("type", AadType.DECOMPOSE.getNumber());
        adjustsub.set("pendingtrial",getNewSaveAmount(entryRowEntity.getBigDecimal("tab_pendingtrial")));
        adjustsub.set("adjusttrial", getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change")));
        adjustsub.set("fixtrial", getNewSaveAmount(entryRowEntity.getBigDecimal("tab_result")));
        adjustsub.set("modifyoperator", UserUtils.getUserId());
        adjustsub.set("modifytime", TimeServiceHelper.now());
        adjustsub.set("id", logId);

        // 已下达且非末级的节点还需继续分解，其余直接完成
        if  (!"0".equals(entryRowEntity.getString("issueflag")) && !isLeaf){
            adjustsub.set("status", AdjustDeomposeStatus.START.getNumber());
        }else {
            adjustsub.set("status", AdjustDeomposeStatus.FINISHED.getNumber());
        }

        adjustsubCollection.add(adjustsub);
        return adjust;
    }


    /**
     * Unsaved edits must be confirmed first; the confirm path calls issue directly, and only this
     * path runs validScheme.
     */
    private void beforeIssue(){
        if(showChangeFlagConfirm("confirm_issue_click")){
            return;
        }
        validScheme();
        issue();
    }

	/**
	 * 任务分解下达界面
	 */

	/**
	 * 下达
	 */
	private void issue() {
		// Issues the selected target tasks. Every task must be START and have its entity dimension
		// done. Any failed check returns before anything is saved, leaving the in-memory changes
		// unsaved. Logs that still have dimensions to decompose become child tasks, the tasks
		// become DONE, and the scheme is finished once no waiting or running task remains.
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		EntryGrid taskEntryGrid = this.getView().getControl("target_entryentity");
		int[] selectRows = taskEntryGrid.getSelectRows();
		if (selectRows.length < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin"));
			return;
		}
		List<Long> taskIdList = new LinkedList<>();
		for (int fromRowId : selectRows) {
			Long taskId = (Long) taskEntryGrid.getModel().getValue("targetid", fromRowId);
			taskIdList.add(taskId);
		}
		DynamicObject[] tasks = decomposeTaskService.queryTaskByIds(taskIdList);
		for (DynamicObject task : tasks) {
			if (TaskStatus.START.getValue().intValue() != task.getInt("status")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能下达处理中的任务", "DecomposeTaskPlugin_7", "epm-eb-formplugin"));
				return;
			}
			String decdimensionjson = task.getString("decdimensionjson");
			List<DecDimension> decDimensions = JSONArray.parseArray(decdimensionjson, DecDimension.class);
			for (DecDimension decDimension : decDimensions) {
				// 判断维度是否分解完,实体维未分解不可下达
				if (SysDimensionEnum.Entity.getNumber().equals(decDimension.getDimNumber())
						&& !DecomposeStatus.DONE.getValue().equals(decDimension.getStatus())) {
					this.getView().showTipNotification(
							ResManager.loadKDString("组织维度未分解，不可下达。", "DecomposeTaskPlugin_9", "epm-eb-formplugin"));
					return;
				}
			}
			// The status is set in memory here; it is saved at the end, after the checks below
			// pass.
			task.set("status", TaskStatus.DONE.getValue());

			DynamicObjectUtil.init2Update(task);
		}

		// 数据是否提交
		QFilter qFilter1 = new QFilter("task", "in", taskIdList);
		qFilter1.and("submitflag", "=", "0");
		// A log still saved with submitflag "0" means the user saved without submitting, which
		// blocks issuing.
		if (QueryServiceHelper.exists("eb_decompose_log", qFilter1.toArray())) {
			this.getView().showTipNotification(
					ResManager.loadKDString("分解数据未提交，请先提交分解数据。", "DecomposeTaskPlugin_11", "epm-eb-formplugin"));
			return;
		}

		// 遍历任务 获取 日志数据 生成子任务 保存日志
		IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(this.getModelId());
		Long entityViewId = this.getViewId(modelCacheContext, SysDimensionEnum.Entity.getNumber());

		Map<Long, Long> idMap = new HashMap<>(16);

		for (DynamicObject task : tasks) {
			DynamicObject[] logs = decomposeTaskService.queryIssueLogsByTaskId(task.getLong("id"));
			DynamicObjectCollection newTasksFromLog = new DynamicObjectCollection();
			for (DynamicObject log : logs) {
				// 生成日志对应的子任务 待下达
				String srcdimensionjson = log.getString("srcdimensionjson");
				List<DecDimension> list = DecDimensionUtil.getDecDimensionListFromSrc(modelCacheContext,
						srcdimensionjson, scheme);
				// 没有父节点，不是下级的节点，只保存分解过程
				if (list.size() > 0) {
					Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
					Member entityMember = decomposeTaskService.getMemberFromJson(modelCacheContext, srcdimensionMap,
							SysDimensionEnum.Entity.getNumber(), entityViewId);
					DynamicObject newTask = BusinessDataServiceHelper.newDynamicObject("eb_decompose_task");
					// 保存日志对应的id和子任务id
					long newTaskId = GlobalIdUtil.genGlobalLongId();
					// Maps each log id to its new child task id so the adjust sub-entry with the
					// same id can point to that task below.
					idMap.put(log.getLong("id"), newTaskId);
					newTask.set("id", newTaskId);
					newTask.set("scheme", this.getModel().getValue("scheme"));
					newTask.set("entity", entityMember.getId());
					newTask.set("value", log.getBigDecimal("value"));
					// New child tasks start as CANCEL, which hides them from the tree filter;
					// buildIssueTask switches the ones whose entity is reached to WAIT.
					newTask.set("status", TaskStatus.CANCEL.getValue());
					newTask.set("hashcode", srcdimensionMap.hashCode());
					newTask.set("srcdimensionjson", AdjustUtil.toJsonString(srcdimensionMap));
					String decdimensionjson = DecDimensionUtil.getDecDimensionFromSrc(modelCacheContext,
							srcdimensionjson, scheme);
					newTask.set("decdimensionjson", decdimensionjson);
					DynamicObjectUtil.init4Update(newTask);
					newTasksFromLog.add(newTask);
				}
			}

			// 更新任务状态
			DynamicObjectUtil.init4Update(task);

			// 保存已分解任务日志节点下达子任务
			issueChildEntity(modelCacheContext, task, newTasksFromLog, scheme);
		}

		// 更新调整日志对应的任务id
		if (idMap.size() > 0) {
			QFilter qFilter = new QFilter("eb_decomposeadjustsub.id", "in", idMap.keySet());
			DynamicObject[] adjusts = BusinessDataServiceHelper.load("eb_decomposeadjust",
					"id,eb_decomposeadjustsub.decomposetask", qFilter.toArray());
			for (DynamicObject adjust : adjusts) {
				DynamicObjectCollection subs = adjust.getDynamicObjectCollection("eb_decomposeadjustsub");
				for (DynamicObject sub : subs) {
					long adjustId = sub.getLong("id");
					Long taskId = idMap.get(adjustId);
					if (taskId != null) {
						sub.set("decomposetask", taskId);
					}
				}
			}
			if (adjusts.length > 0) {
				SaveServiceHelper.save(adjusts);
			}
		}

		// The parent tasks are saved only after every child task and adjust link has been written.
		SaveServiceHelper.save(tasks);

		long schemeId = scheme.getLong("id");

		// 刷新左侧树
		buildLeftTreeData(this.getModelId(), this.getBizModelId(), true);

		List<Integer> statusList = new ArrayList<>(10);
		statusList.add(TaskStatus.WAIT.getValue());
		statusList.add(TaskStatus.START.getValue());

		String schemeType = scheme.getString("type");
		// The scheme is finished only when no task of it is still WAIT or START.
		if (!decomposeTaskService.existsTaskByStatus(schemeId, statusList)) {
			decomposeTaskService.updateSchemeStatus(schemeId, EffStatus.FINISHED);
			if (StringUtils.equals(schemeType, SchemeType.ADJUST.getValue())) {
				// 调整方案全部分解完，更新调整记录状态
				AdjustUtil.updateRecordStatus(schemeId);
			}
		}
	}

	/**
	 * 集合是否存在日志
	 */
	private boolean isEntityHasLog(DynamicObjectCollection newTasksFromLog, Long id) {
		// Linear scan for a new task whose entity id equals the given id.
		for (DynamicObject log : newTasksFromLog) {
			if (id.equals(log.getLong("entity"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断组织纬度是否有下级，无下级生成子任务节点
	 */
	private void buildIssueTask(IModelCacheHelper modelCacheContext, DynamicObjectCollection collection,
			DynamicObjectCollection newTasksFromLog, Map<String, String> srcdimensionMap, DynamicObject scheme) {
		// Walks the entity hierarchy down from the entity in srcdimensionMap. A leaf entity
		// switches its own new tasks to WAIT. Otherwise, for each child entity, existing
		// adjust-scheme tasks for the same member combination are collected and new tasks for that
		// child are switched to WAIT. A child with neither is searched deeper. srcdimensionMap is
		// changed in place, with the entity key overwritten for each child.
		Long entityViewId = this.getViewId(modelCacheContext, SysDimensionEnum.Entity.getNumber());
		Member entityMember = decomposeTaskService.getMemberFromJson(modelCacheContext, srcdimensionMap,
				SysDimensionEnum.Entity.getNumber(), entityViewId);
		List<Member> members = this.getChildrenByView(modelCacheContext, entityMember);
		if (members.size() < 1) {
			// 是否有分解记录
			if (isEntityHasLog(newTasksFromLog, entityMember.getId())) {
				for (DynamicObject log : newTasksFromLog) {
					if (entityMember.getId().equals(log.getLong("entity"))) {
						log.set("status", TaskStatus.WAIT.getValue());
					}
				}
			}
		} else {
			for (Member member : members) {
				srcdimensionMap.put(SysDimensionEnum.Entity.getNumber(), member.getNumber());
				DynamicObjectCollection adjustTasks = new DynamicObjectCollection();
				if (SchemeType.ADJUST.getValue().equals(scheme.getString("type"))) {
					// 可能已经有任务了
					adjustTasks = decomposeTaskService.queryTaskBYSchemeAndHashCode(scheme.getLong("id"),
							srcdimensionMap);
				}
				boolean thisMemberHasTask = false;
				if (null != adjustTasks && adjustTasks.size() > 0) {
					// 已有任务
					collection.addAll(adjustTasks);
					thisMemberHasTask = true;
				}
				if (isEntityHasLog(newTasksFromLog, member.getId())) {
					thisMemberHasTask = true;
					// 是否有分解记录
					for (DynamicObject log : newTasksFromLog) {
						if (member.getId().equals(log.getLong("entity"))) {
							log.set("status", TaskStatus.WAIT.getValue());
						}
					}
				}
				if (!thisMemberHasTask) {
					buildIssueTask(modelCacheContext, collection, newTasksFromLog, srcdimensionMap, scheme);
				}
			}
		}
	}

	/**
	 * 保存已分解任务日志节点下达子任务 合并调整子任务
	 */
	private void issueChildEntity(IModelCacheHelper modelCacheContext, DynamicObject task,
			DynamicObjectCollection newTasksFromLog, DynamicObject scheme) {
		// Saves the child tasks of one issued task. When an existing adjust task has the same
		// member JSON as a new task, the new value is added to it and the new task is dropped; for
		// example, 500 plus 200 gives 700. Every existing adjust task is set to WAIT only while at
		// least one new task is being compared.
		Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(task.getString("srcdimensionjson"));
		DynamicObjectCollection adjustTasks = new DynamicObjectCollection();
		buildIssueTask(modelCacheContext, adjustTasks, newTasksFromLog, srcdimensionMap, scheme);
		// With no new and no existing child tasks, issuing only reports that there is no lower
		// level.
		if (newTasksFromLog.size() < 1 && adjustTasks.size() < 1) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("下达成功，无下级任务。", "DecomposeTaskPlugin_3", "epm-eb-formplugin"));
			return;
		}
		Iterator<DynamicObject> iterator = newTasksFromLog.iterator();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			boolean flag = false;
			for (DynamicObject adjust : adjustTasks) {
				// 合并调整任务
				adjust.set("status", TaskStatus.WAIT.getValue());
				if (AdjustUtil.isEqualJsonStr(next.getString("srcdimensionjson"),
						adjust.getString("srcdimensionjson"))) {
					BigDecimal value = adjust.getBigDecimal("value");
					adjust.set("value", value.add(next.getBigDecimal("value")));
					flag = true;
					break;
				}
			}
			if (flag) {
				iterator.remove();
			}
		}

		SaveServiceHelper.save(adjustTasks.toArray(new DynamicObject[0]));
		// 保存子任务
		if (newTasksFromLog.size() > 0) {
			SaveServiceHelper.save(newTasksFromLog.toArray(new DynamicObject[0]));
		}
		this.getView().showSuccessNotification(
				ResManager.loadKDString("下达成功，已生成下级分解任务。", "DecomposeTaskPlugin_2", "epm-eb-formplugin"));
	}

	/**
	 * olap保存
	 */
	private void olapSave(DynamicObjectCollection entryEntity, IModelCacheHelper modelCacheContext) {
		// Writes submitted amounts to OLAP. For each root, a target scheme first deletes the
		// detail data of its member combination, while an adjust scheme rolls back its earlier
		// detail portion. After the loop, every child row with a non-zero change and issueflag "1"
		// is written: spread evenly for targets and in proportion for adjustments. The detail
		// clearing happens before any child amount is written.
		Long modelId = this.getModelId();
		LinkedList<BgNumberCell> list = new LinkedList<>();
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		String type = scheme.getString("type");
		for (DynamicObject entryRowEntity : entryEntity) {
			long pid = entryRowEntity.getLong("pid");
			BigDecimal value = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_value"));
			String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
			Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);
			Long datasetId = DecDimensionUtil.getDatasetId(modelCacheContext, memberMap);
			// 父级，全清、全量处理
			if (pid == 0) {
				BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, value);
				if (SchemeType.TARGET.getValue().equals(type)) {
					log.warn("目标分解开始删除明细，维度组合：" + memberMap.toString());
					dataDecomposeService.delDetail(modelId, datasetId, memberMap);
				} else {
					log.warn("调整分解开始回退明细，维度组合：" + bgNumberCell.getMemberMap().toString());
					dataDecomposeService.portionRebackDetailFromEntityInput(modelId, bgNumberCell);
				}
			} else {
				BigDecimal change = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change"));
				// 改动的维度下达才处理
				String issueFlag = entryRowEntity.getString("issueflag");
				// Locked rows (issueflag "0") and zero changes are not written, so amounts already
				// decomposed further down are left alone.
				if (BigDecimal.ZERO.compareTo(change) != 0 && StringUtils.equals(issueFlag, "1")) {
					BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, change);
					list.add(bgNumberCell);
				}

			}

		}
		// 设置数据审计事件为调整分解
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AdjustDecompose));
		if (SchemeType.TARGET.getValue().equals(type)) {
			dataDecomposeService.avgToDetail(modelId, list);
		} else {
			// 调整向单下级按比例录入的效果
			dataDecomposeService.portionToDetailFromEntityInput(modelId, list);
		}
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
	}

	/**
	 * 页签切换
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// The chosen key is cached so confirm_tab_select can select it again after an
		// unsaved-change prompt. Selecting the tab already loaded does nothing.
		String tabKey = tabSelectEvent.getTabKey();
		this.getPageCache().put("selectTab", tabKey);
		String currentTab = this.getPageCache().get("currentTab");
		// 页面切换相同时不处理
		if (tabKey.equals(currentTab)) {
			return;
		}
		initTabData(tabKey);
	}

	/**
	 * 刷新左侧树和当前页签数据
	 */
	private void refreshTabData() {
		// 刷新左侧树
		buildLeftTreeData(this.getModelId(), this.getBizModelId(), false);
		// The tree is rebuilt without a node click, then the current tab's grid is reloaded from
		// the database.
		Tab tab = this.getView().getControl("tabap");
		String currentTab = tab.getCurrentTab();
		initTabData(currentTab);
	}

	/**
	 * 获取任务
	 */
	private DynamicObject getTask(Long taskId) {
		// Throws a business exception when the task no longer exists, so callers can use the
		// result directly.
		DynamicObject task = decomposeTaskService.queryTaskById(taskId);
		if (task == null) {
			throw new KDBizException(
					ResManager.loadResFormat("任务不存在。", "DecomposeTaskPlugin_29", "epm-eb-formplugin"));
		}
		return task;
	}


    /**
     * Loads the tree grid of one dimension tab. The tab's dimension can be opened only when the
     * previous one is DONE and unsaved edits are confirmed. Its root rows are the logs produced by
     * the previous dimension, or a new root log from the task when none exist. Each root is then
     * expanded into the members of this dimension. The first and second expendOneLevel overloads
     * build editable and read-only rows respectively.
     */
    private void initTabData(String tabKey) {
        Tab tab = (Tab) this.getView().getControl("tabap");
        String currentTab = this.getPageCache().get("currentTab");
        long taskId = Long.parseLong(this.getPageCache().get("currentTaskId"));
        DynamicObject task = this.getTask(taskId);
        String decDimensionJson = task.getString("decdimensionjson");
        this.getPageCache().put("thisDecdimensionjsonCache", decDimensionJson);
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(this.getModelId());
        // "dimenpage3" gives 3, the 1-based position of this dimension in the task's list.
        int tabNum = Integer.parseInt(tabKey.replace("dimenpage", ""));
        List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
        if (decDimensions.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有待分解维度。", "DecomposeTaskPlugin_51", "epm-eb-formplugin", new Object[0]));
        } else {
            DecDimension thisDecDimension = decDimensions.get(tabNum - 1);
            DecDimension previousDecDimen = DecDimensionUtil.getPreviousDecDimen(thisDecDimension, decDimensions);
            // Dimensions must be decomposed in order, so the tab switch is undone until the
            // previous dimension is submitted.
            if (previousDecDimen != null && !DecomposeStatus.DONE.getValue().equals(previousDecDimen.getStatus())) {
                tab.activeTab(currentTab);
                this.getView().showTipNotification(ResManager.loadResFormat("%1维度未提交分解结果，请提交后再切换维度分解。", "DecomposeTaskPlugin_33", "epm-eb-formplugin", new Object[]{this.decomposeTaskService.getDimNameByDimNumber(modelCacheContext, previousDecDimen.getDimNumber())}));
            } else if (this.showChangeFlagConfirm("confirm_tab_select")) {
            } else {
                this.getPageCache().put("currentTab", tabKey);
                this.getPageCache().put("change_flag_cache", "0");
                this.getPageCache().put("thisDecDimensionCache", JSON.toJSONString(thisDecDimension));
                this.initTabDecDimen(this.getView(), modelCacheContext, decDimensions);
                IDataModel dataModel = this.getModel();
                IFormView view = this.getView();
                TreeEntryGrid treeEntryGrid = (TreeEntryGrid) view.getControl("tree_entryentity");
                dataModel.deleteEntryData(treeEntryGrid.getKey());
                // Editing controls are locked when the task is DONE or this dimension is already
                // submitted.
                if (TaskStatus.DONE.getValue() == task.getInt("status") || DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus())) {
                    this.getView().setEnable(false, new String[]{"decompose_agent", "dec_save", "dec_submit", "clear_value", "btn_import"});
                } else {
                    this.getView().setEnable(true, new String[]{"decompose_agent", "dec_save", "dec_submit", "clear_value", "btn_import"});
                }
                // A DONE task whose current dimension was never submitted is shown with an empty
                // grid.
                if (!DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus()) && TaskStatus.DONE.getValue().equals(task.getInt("status"))) {
                } else {
                    String dimNumber = thisDecDimension.getDimNumber();
                    String dimMember = thisDecDimension.getDimMember();
                    Long viewId = this.getViewId(modelCacheContext, dimNumber);
                    DynamicObject[] decomposeRows = decomposeTaskService.queryDecLogsByTaskAndDim(taskId, previousDecDimen);
                    if (decomposeRows == null || decomposeRows.length == 0) {
                        decomposeRows = this.newDecomposeRows(previousDecDimen, task);
                    }
                    // Writing the agent below raises propertyChanged; "needConfirm" keeps
                    // decomposeAgentChanged from showing its overwrite prompt for that write.
                    this.getPageCache().put("needConfirm", "false");
                    String schemeType = this.getSchemeType();
                    String agent = thisDecDimension.getAgent();
                    if (StringUtils.isEmpty(agent)) {
                        agent = DecomposeAgentEnum.INPUT.getValue();
                    }

                    // Target schemes restore the agent saved with the dimension, INPUT by default;
                    // adjust schemes use no agent.
                    if (SchemeType.TARGET.getValue().equals(schemeType)) {
                        this.getModel().setValue("decompose_agent", agent);
                    } else if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                        this.getModel().setValue("decompose_agent", null);
                    }

                    this.getPageCache().remove("needConfirm");
                    String decomposeAgent = (String)this.getModel().getValue("decompose_agent");
                    LinkedList<Integer> expandIds = new LinkedList();

                    for (DynamicObject row : decomposeRows) {
                        BigDecimal value = row.getBigDecimal("value");
                        BigDecimal change = row.getBigDecimal("change");
                        Long logId = row.getLong("id");
                        String srcdimensionjson = row.getString("srcdimensionjson");
                        Map<String, String> memberMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
                        Member thisMember = modelCacheContext.getMember(dimNumber, viewId, memberMap.get(dimNumber));
                        // Roots whose member is not in the scheme's view for this dimension are
                        // left out of the grid.
                        if (thisMember != null) {
                            int rowId = dataModel.createNewEntryRow(treeEntryGrid.getKey());
                            expandIds.add(rowId);
                            DynamicObject entryRowEntity = dataModel.getEntryRowEntity(treeEntryGrid.getKey(), rowId);
                            entryRowEntity.set("id", logId);
                            entryRowEntity.set("pid", 0);
                            entryRowEntity.set("level", 0);
                            entryRowEntity.set("tab_dimensionjson", srcdimensionjson);
                            entryRowEntity.set("tab_decdim1", thisMember.getName());
                            entryRowEntity.set("tab_value", this.getNewAmount(value));
                            entryRowEntity.set("tab_status", DecomposeStatus.getTextByValue(row.getInt("status")));
                            String aggType = this.decomposeTaskService.getAggType(srcdimensionjson, dimNumber, modelCacheContext);
                            entryRowEntity.set("tab_aggoprt", aggType);
                            entryRowEntity.set("tab_change", this.getNewAmount(change));
                            entryRowEntity.set("issueflag", "0");
                            if (SchemeType.TARGET.getValue().equals(schemeType) && DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
                                BigDecimal lastTotalAmount = this.getLastPeriodAmount(srcdimensionjson, modelCacheContext);
                                if (BigDecimal.ZERO.compareTo(lastTotalAmount) != 0) {
                                    entryRowEntity.set("last_period", this.getNewAmount(lastTotalAmount));
                                }
                            }

                            Member entity = modelCacheContext.getMember(SysDimensionEnum.Entity.getNumber(), this.getViewId(modelCacheContext, SysDimensionEnum.Entity.getNumber()), memberMap.get(SysDimensionEnum.Entity.getNumber()));
                            // When the row's entity is a leaf, expendOneLevel ignores the level
                            // cap and loads the whole member tree.
                            boolean expendAll = entity.isLeaf();
                            Member member = modelCacheContext.getMember(dimNumber, viewId, dimMember);
                            log.info("decompose thisDecDimension.getStatus()：" + thisDecDimension.getStatus());
                            // A submitted dimension is shown from its logs only: the root row is
                            // read-only with ratio 100, and its children come from logs under the
                            // root log.
                            if (DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus())) {
                                log.info("decompose finish");
                                BigDecimal pendingtrial = row.getBigDecimal("pendingtrial");
                                entryRowEntity.set("tab_pendingtrial", this.getNewAmount(pendingtrial));
                                entryRowEntity.set("tab_result", this.getNewAmount(pendingtrial.add(change)));
                                entryRowEntity.set("tab_ratio", new BigDecimal(100));
                                DynamicObject[] dynamicObjects = this.decomposeTaskService.queryDecLogsByParent(logId);
                                view.setEnable(false, rowId, new String[]{"tab_change", "tab_result", "tab_ratio"});
                                this.expendOneLevel(dataModel, modelCacheContext, expandIds, dynamicObjects, logId, value, dimNumber, member);
                            } else {
                                DynamicObject[] childRows = this.decomposeTaskService.queryDecLogsByPid(logId);
                                if (childRows.length == 0) {
                                    // Without child logs the root shows a change of zero, because
                                    // nothing has been decomposed yet.
                                    change = BigDecimal.ZERO;
                                    entryRowEntity.set("tab_change", change);
                                }
                                log.info("decompose not finish");
                                this.setApportionMapIntoCache(modelCacheContext, memberMap, value, dimNumber, String.valueOf(logId));
                                if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                                    BigDecimal totalValue = this.decomposeTaskService.getTotalValueFromOlap(modelCacheContext, srcdimensionjson);
                                    // For adjustments the pending value is the OLAP total minus
                                    // the amount being decomposed. For example, total 800 and
                                    // value 300 give 500 pending, and the result is pending plus
                                    // change.
                                    BigDecimal pendingtrial = this.getNewAmount(totalValue.subtract(value));
                                    entryRowEntity.set("tab_pendingtrial", pendingtrial);
                                    entryRowEntity.set("tab_result", this.getNewAmount(pendingtrial.add(change)));
                                } else if (SchemeType.TARGET.getValue().equals(schemeType)) {
                                    BigDecimal divide = change.multiply(new BigDecimal(100)).divide(value, 6, RoundingMode.HALF_UP);
                                    entryRowEntity.set("tab_ratio", divide);
                                }

                                this.expendOneLevel(dataModel, modelCacheContext, member, memberMap, rowId, entryRowEntity, entryRowEntity, expandIds, expendAll);
                            }
                        }
                    }

                    // Every row added during expansion is collapsed, then opened one level, so
                    // roots show their direct children.
                    int[] expandIdArray = expandIds.stream().mapToInt(Integer::intValue).toArray();
                    treeEntryGrid.collapse(expandIdArray);
                    treeEntryGrid.expandOne(expandIdArray);
                    this.initTabRowDimen(modelCacheContext, decDimensions, dimNumber);
                    view.updateView(treeEntryGrid.getKey());
                    this.enableTreeEntryEntityCell(0, true);
                }
            }
        }
    }

    /**
     * toPlainString avoids exponent form, so 1E+3 is cached as "1000" and new BigDecimal reads it
     * back unchanged.
     */
    private Map<String, String> bigDecimalMapToStringMap(Map<String, BigDecimal> memberValueMap) {
        Iterator<Map.Entry<String, BigDecimal>> iterator = memberValueMap.entrySet().iterator();
        Map<String, String> cacheMap = new HashMap(16);

        while(iterator.hasNext()) {
            Map.Entry<String, BigDecimal> next = iterator.next();
            cacheMap.put(next.getKey(), next.getValue().toPlainString());
        }

        return cacheMap;
    }

    /**
     * Reads the apportion values for one root from the cache that matches the scheme: "portionMap"
     * for adjustments, and "lastPeriodMap" or "avgMap" for targets depending on the agent. It
     * returns null when that root has not been cached yet.
     */
    private Map<String, String> getApportionMapFromCache(String id, String schemeType) {
        String str;
        if (SchemeType.ADJUST.getValue().equals(schemeType)) {
            str = this.getPageCache().get("portionMap");
        } else {
            String decomposeAgent = (String)this.getModel().getValue("decompose_agent");
            if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
                str = this.getPageCache().get("lastPeriodMap");
            } else {
                str = this.getPageCache().get("avgMap");
            }
        }

        Map<String, Map<String, String>> apportionMap = new HashMap<>(16);
        if (str != null) {
            apportionMap = SerializationUtils.fromJsonString(str, HashMap.class);
        }

        return apportionMap.get(id);
    }

    /**
     * Computes how the root's value is shared among the members of the decomposition dimension and
     * stores the result under the root id. The entries of other roots already in the same cache
     * are kept. The map is built from portionCells over the root's member combination.
     */
    private void setApportionMapIntoCache(IModelCacheHelper modelCacheContext, Map<String, String> memberMap, BigDecimal value, String dimNumber, String id) {
        String schemeType = this.getSchemeType();
        Map<String, Map<String, String>> apportionMap = new HashMap(16);
        Long viewId = this.getViewId(modelCacheContext, dimNumber);
        if (SchemeType.ADJUST.getValue().equals(schemeType)) {
            String str = this.getPageCache().get("portionMap");
            if (str != null) {
                apportionMap = SerializationUtils.fromJsonString(str, HashMap.class);
            }

            // A copy is changed so the caller's member map keeps its audit-trail member.
            Map<String, String> hashMap = new HashMap(memberMap);
            String memberByUse = this.dataDecomposeService.getDirectMemberByUse(modelCacheContext, memberMap.get(SysDimensionEnum.AuditTrail.getNumber()), "40");
            hashMap.put(SysDimensionEnum.AuditTrail.getNumber(), memberByUse);
            Map<String, BigDecimal> memberValueMap = this.decomposeTaskService.portionCells(modelCacheContext, value, hashMap, dimNumber, false, viewId);
            Map<String, String> valueMap = this.bigDecimalMapToStringMap(memberValueMap);
            apportionMap.put(id, valueMap);
            this.getPageCache().put("portionMap", SerializationUtils.toJsonString(apportionMap));
        } else if (SchemeType.TARGET.getValue().equals(schemeType)) {
            String decomposeAgent = (String)this.getModel().getValue("decompose_agent");
            if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
                String str = this.getPageCache().get("lastPeriodMap");
                if (str != null) {
                    apportionMap = SerializationUtils.fromJsonString(str, HashMap.class);
                }

                Map<String, String> hashMap = this.decomposeTaskService.getLastMember(memberMap);
                Map<String, BigDecimal> memberValueMap = this.decomposeTaskService.portionCells(modelCacheContext, value, hashMap, dimNumber, true, viewId);
                // When the last-period combination gives no shares, the current period's
                // combination is used instead.
                if (memberValueMap.isEmpty()) {
                    hashMap = new HashMap(memberMap);
                    memberValueMap = this.decomposeTaskService.portionCells(modelCacheContext, value, hashMap, dimNumber, true, viewId);
                }

                Map<String, String> valueMap = this.bigDecimalMapToStringMap(memberValueMap);
                apportionMap.put(String.valueOf(id), valueMap);
                this.getPageCache().put("lastPeriodMap", SerializationUtils.toJsonString(apportionMap));
            } else {
                String str = this.getPageCache().get("avgMap");
                if (str != null) {
                    apportionMap = SerializationUtils.fromJsonString(str, HashMap.class);
                }

                Map<String, String> hashMap = new HashMap(memberMap);
                Map<String, BigDecimal> memberValueMap = this.decomposeTaskService.portionCells(modelCacheContext, value, hashMap, dimNumber, true, viewId);
                Map<String, String> valueMap = this.bigDecimalMapToStringMap(memberValueMap);
                apportionMap.put(String.valueOf(id), valueMap);
                this.getPageCache().put("avgMap", SerializationUtils.toJsonString(apportionMap));
            }
        }

    }

    /**
     * Builds and saves a root log from the task itself when a tab has no logs yet, with value and
     * change both equal to the task value and marked as changeable. It is saved at once, so the
     * grid rows always point to a stored log id.
     */
    private DynamicObject[] newDecomposeRows(DecDimension thisDecDimension, DynamicObject task) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_decompose_log");
        log.set("id", GlobalIdUtil.genGlobalLongId());
        log.set("parent", 0L);
        log.set("task", task.getLong("id"));
        log.set("value", task.getBigDecimal("value"));
        log.set("change", task.getBigDecimal("value"));
        log.set("srcdimensionjson", task.getString("srcdimensionjson"));
        log.set("issueflag", "1");
        DecDimensionUtil.setDecDimension(log, thisDecDimension);
        SaveServiceHelper.save(new DynamicObject[]{log});
        return new DynamicObject[]{log};
    }

    /**
     * Shows one tab per decomposition dimension, named after the dimension, and hides the rest.
     * "currentTab" is removed first so the following selectTab of dimenpage1 is not skipped by
     * tabSelected and loads the first grid.
     */
    private void initTabTitle(IFormView view, IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions) {
        Tab tab = (Tab) this.getView().getControl("tabap");

        int i;
        for(i = 1; i <= DecomposeConstant.DEC_DIM_NUM; ++i) {
            view.setVisible(false, new String[]{"dimenpage" + i});
        }

        for(i = 0; i < decDimensions.size(); ++i) {
            String dimNumber = decDimensions.get(i).getDimNumber();
            Dimension dimension = modelCacheContext.getDimension(dimNumber);
            String tabKey = "dimenpage" + (i + 1);
            view.setVisible(true, new String[]{tabKey});
            TabPage tabPage = (TabPage) view.getControl(tabKey);
            tabPage.setText(new LocaleString(dimension.getName()));
        }

        this.getSchemeType();
        String firstTab = "dimenpage1";

        this.getPageCache().remove("currentTab");
        tab.selectTab(firstTab);
        tab.activeTab(firstTab);
    }

    /**
     * Column tab_decdim1 always shows the tab's own dimension; tab_decdim2 onwards show the other
     * dimensions in list order. initTabRowDimen fills those columns using the same order, so the
     * two must stay aligned.
     */
    private void initTabDecDimen(IFormView view, IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions) {
        for(int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; ++i) {
            view.setVisible(false, new String[]{"tab_decdim" + i});
        }

        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("tree_entryentity");
        DecDimension thisDecDimension = JSON.parseObject(this.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
        Dimension dimension = modelCacheContext.getDimension(thisDecDimension.getDimNumber());
        String decdimNum = "tab_decdim1";
        view.setVisible(true, new String[]{decdimNum});
        treeEntryGrid.setColumnProperty(decdimNum, "header", new LocaleString(dimension.getName()));
        int num = 1;

        for (DecDimension decDimension : decDimensions) {
            if (!StringUtils.equals(decDimension.getDimNumber(), thisDecDimension.getDimNumber())) {
                Dimension otherDimension = modelCacheContext.getDimension(decDimension.getDimNumber());
                String decdimKey = "tab_decdim" + (num + 1);
                view.setVisible(true, new String[]{"tab_decdim" + (num + 1)});
                treeEntryGrid.setColumnProperty(decdimKey, "header", new LocaleString(otherDimension.getName()));
                ++num;
            }
        }

    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // The left tree loads scheme entities on demand. The tree grid loads a member's children
        // when a row is expanded, unless the next row is already a child of it. rowKey + 2 > count
        // means there is no next row; for example, with 5 rows row 4 has none.
        Control control = (Control)evt.getSource();
        if (control.getKey().equals("lefttree")) {
            this.queryLeftTreeNodeChildren(evt);
        } else if (control.getKey().equals("tree_entryentity")) {
            Long modelId = this.getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            int rowKey = evt.getRowKey();
            if (rowKey < 0) {
                return;
            }

            IDataModel dataModel = this.getModel();
            int entryRowCount = this.getModel().getEntryRowCount("tree_entryentity");
            DynamicObject obj = this.getModel().getEntryRowEntity("tree_entryentity", rowKey);
            long pid = obj.getLong("id");
            DynamicObject next = rowKey + 2 > entryRowCount ? null : this.getModel().getEntryRowEntity("tree_entryentity", rowKey + 1);
            if (next != null && next.getLong("pid") == pid && StringUtils.isNotEmpty(next.getString("id"))) {
                return;
            }

            String srcdimensionjson = obj.getString("tab_dimensionjson");
            Map<String, String> memberMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
            obj.getBigDecimal("tab_change");
            DecDimension decDimension = JSON.parseObject(this.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
            String thisDecDimen = decDimension.getDimNumber();
            Long viewId = this.getViewId(modelCache, thisDecDimen);
            // The member is resolved from the row's own combination, so expanding adds that
            // member's children below it.
            Member member = modelCache.getMember(thisDecDimen, this.decomposeTaskService.getMemberIdFromJson(modelCache, memberMap, thisDecDimen, viewId));
            int rootIndex = this.getRootIndex(rowKey);
            DynamicObject rootObj = this.getModel().getEntryRowEntity("tree_entryentity", rootIndex);
            DynamicObject row = this.getModel().getEntryRowEntity("tree_entryentity", rowKey);
            // loadAll is false, so expansion adds one level and deeper levels only where logs
            // exist.
            this.expendOneLevel(dataModel, modelCache, member, memberMap, rowKey, row, rootObj, new LinkedList(), false);
            this.enableTreeEntryEntityCell(rootIndex, false);
            List<DecDimension> decDimensions = JSONArray.parseArray(this.getPageCache().get("thisDecdimensionjsonCache"), DecDimension.class);
            this.initTabRowDimen(modelCache, decDimensions, thisDecDimen);
            this.getView().updateView("tree_entryentity");
        }
    }

    /**
     * Inserting in init mode keeps the new row from raising model events before its fields are
     * set.
     */
    private int insertEntryRow(IDataModel dataModel, int index) {
        dataModel.beginInit();
        int startRow = dataModel.insertEntryRow("tree_entryentity", index);
        dataModel.endInit();
        return startRow;
    }

    /**
     * True when at least one of the given rows has a non-zero change; an empty list gives false.
     */
    private boolean hasNoZeroChild(DynamicObjectCollection entryEntity, List<Integer> children) {
        if (children.isEmpty()) {
            return false;
        }
        boolean hasNotZero = false;
        for (int i : children) {
            DynamicObject child = entryEntity.get(i);
            if (BigDecimal.ZERO.compareTo(child.getBigDecimal("tab_change")) != 0) {
                hasNotZero = true;
                break;
            }
        }

        return hasNotZero;
    }


    /**
     * Recomputes issueflag and the editable cells. With isAll false it starts at rootIndex and
     * stops at the next root row. If the dimension is submitted, every row is locked. Roots are
     * never editable. A child with descendants becomes editable only while all of them have zero
     * change; a child without descendants keeps its flag. Editable child rows then open the
     * columns that match the scheme and agent.
     */
    private void enableTreeEntryEntityCell(int rootIndex, boolean isAll) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        DecDimension decDimension = JSON.parseObject(getPageCache().get("thisDecDimensionCache"), DecDimension.class);
        String decomposeAgent = (String) getModel().getValue("decompose_agent");
        int startIndex = 0;
        if (!isAll) {
            startIndex = rootIndex;
        }

        DynamicObjectCollection entryEntitys = getModel().getEntryEntity("tree_entryentity");
        IFormView view = this.getView();
        IDataModel dataModel = getModel();

        Long entityViewId = getViewId(modelCache, SysDimensionEnum.Entity.getNumber());

        for (int i = startIndex; i < entryEntitys.size(); i++) {
            DynamicObject obj = entryEntitys.get(i);
            long pid = obj.getLong("pid");
            Long id = obj.getLong("id");
            // In partial mode a root row other than the starting one ends the scan, so only one
            // subtree is updated.
            if (pid == 0L && !isAll) {
                Long rootId = entryEntitys.get(startIndex).getLong("id");
                if (!id.equals(rootId)) {
                    return;
                }
            }
            if (DecomposeStatus.DONE.getValue().equals(decDimension.getStatus())) {
                dataModel.setValue("issueflag", "0", i);
            } else if (pid != 0L) {
                String srcdimensionjson = obj.getString("tab_dimensionjson");
                Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);
                List<Integer> children = getAllChildrenIndex(entryEntitys, id, i);
                if (!children.isEmpty()) {
                    Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, memberMap.get(SysDimensionEnum.Entity.getNumber()));
                    if (entity.isLeaf() && !StringUtils.equals(decDimension.getDimNumber(), SysDimensionEnum.Entity.getNumber())) {
                        dataModel.setValue("issueflag", "0", i);
                    }

                    // Once any lower row carries an amount, this row's own amount is locked.
                    if (hasNoZeroChild(entryEntitys, children)) {
                        dataModel.setValue("issueflag", "0", i);
                    } else {
                        dataModel.setValue("issueflag", "1", i);
                    }
                }
            } else {
                dataModel.setValue("issueflag", "0", i);
            }

            String issueFlag = (String) dataModel.getValue("issueflag", i);
            if (!"1".equals(issueFlag)) {
                view.setEnable(false, i, "tab_change", "tab_result", "tab_ratio");
            } else if (pid != 0L) {
                // INPUT edits amounts, RATIO edits percentages, and LAST_PERIOD and AVG leave
                // everything computed; adjust rows edit change or result.
                if (SchemeType.TARGET.getValue().equals(this.getSchemeType())) {
                    if (DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent)) {
                        view.setEnable(false, i, "tab_result", "tab_ratio");
                        view.setEnable(true, i, "tab_change");
                    } else if (DecomposeAgentEnum.RATIO.getValue().equals(decomposeAgent)) {
                        view.setEnable(false, i, "tab_result", "tab_change");
                        view.setEnable(true, i, "tab_ratio");
                    } else if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent) || DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)) {
                        view.setEnable(false, i, "tab_result", "tab_change", "tab_ratio");
                    }
                } else if (SchemeType.ADJUST.getValue().equals(this.getSchemeType())) {
                    view.setEnable(true, i, "tab_change", "tab_result");
                }
            }
        }
    }


    /**
     * Keys each log by its member of the given dimension; when two logs share a member, the later
     * one is kept.
     */
    private Map<String, DynamicObject> decLogArrayToMap(DynamicObject[] childRows, String dimension) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject log : childRows) {
            String srcdimensionjson = log.getString("srcdimensionjson");
            JSONObject srcdimensionJsonObject = JSON.parseObject(srcdimensionjson);
            map.put(srcdimensionJsonObject.getString(dimension), log);
        }
        return map;
    }


    /**
     * Children are read from the member as it appears in the scheme's view for its dimension, so a
     * view that hides members changes the tree. A null member gives an empty list.
     */
    public List<Member> getChildrenByView(IModelCacheHelper modelCacheContext, Member member) {
        if (member == null) {
            return new ArrayList<>(10);
        }
        String dimNumber = member.getDimension().getNumber();
        Long viewId = this.getViewId(modelCacheContext, dimNumber);
        Member viewMember = modelCacheContext.getMember(dimNumber, viewId, member.getNumber());
        return viewMember.getChildren();
    }

    /**
     * Inserts one editable row per child member of the decomposition dimension, in sequence order.
     * Existing child logs supply the values; new rows get a fresh id and values from OLAP or the
     * apportion cache. Disabled members on adjust schemes and members with the SKIP operator are
     * left out. memberMap is changed in place for each child, and each row keeps a JSON copy of
     * it. The tree grows beyond TREE_MAX_LEVEL only when loadAll is true.
     */
    private void expendOneLevel(IDataModel dataModel, IModelCacheHelper modelCacheContext, Member member, Map<String, String> memberMap, int index, DynamicObject rowObj, DynamicObject rootObj, List<Integer> expandIds, boolean loadAll) {
        DecDimension decDimension = JSON.parseObject(getPageCache().get("thisDecDimensionCache"), DecDimension.class);
        List<Member> members = getChildrenByView(modelCacheContext, member);

        int level = rowObj.getInt("level");
        if (members.isEmpty()) {
            return;
        }
        if (loadAll || level < DecomposeConstant.TREE_MAX_LEVEL) {
            level++;
        } else {
            return;
        }

        String schemeType = this.getSchemeType();
        String decomposeAgent = (String) dataModel.getValue("decompose_agent");
        long rootId = rootObj.getLong("id");
        // The apportion values belong to the root, because every level is shared out of the root's
        // value.
        Map<String, String> memberValueMap = this.getApportionMapFromCache(String.valueOf(rootId), schemeType);
        Long pid = rowObj.getLong("id");
        DynamicObject[] childRows = decomposeTaskService.queryDecLogsByPid(pid);
        Map<String, DynamicObject> logMap = decLogArrayToMap(childRows, decDimension.getDimNumber());

        members = members.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for (Member childMember : members) {
            memberMap.put(decDimension.getDimNumber(), childMember.getNumber());
            if ((SchemeType.ADJUST.getValue().equals(schemeType) && childMember.isDisable()) || StringUtils.equals(childMember.getAggType(), AggOprtEnum.SKIP.getSign())) {
                continue;
            }
            int rowId = insertEntryRow(dataModel, index);
            DynamicObject row = dataModel.getEntryRowEntity("tree_entryentity", rowId);

            row.set("pid", pid);
            row.set("level", level);
            row.set("tab_dimensionjson", JSON.toJSONString(memberMap));
            row.set("tab_decdim1", childMember.getName());
            row.set("tab_aggoprt", childMember.getAggType());
            row.set("issueflag", "1");
            row.set("isgroupnode", false);
            row.set("disable", this.getDisableStr(childMember));
            BigDecimal pendingtrial = BigDecimal.ZERO;
            BigDecimal portion = BigDecimal.ZERO;
            if (memberValueMap.get(childMember.getNumber()) != null) {
                portion = new BigDecimal(memberValueMap.get(childMember.getNumber()));
            }

            // Ratios are measured against the root value in base units, which must be non-zero for
            // the divisions below.
            BigDecimal currentTotalAmount = getNewSaveAmount(rootObj.getBigDecimal("tab_value"));
            BigDecimal change = BigDecimal.ZERO;
            long id;
            if (logMap.containsKey(childMember.getNumber())) {
                DynamicObject logObj = logMap.get(childMember.getNumber());
                id = logObj.getLong("id");
                change = logObj.getBigDecimal("change");
                row.set("tab_change", getNewAmount(change));
                if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                    pendingtrial = logObj.getBigDecimal("pendingtrial");
                } else if (SchemeType.TARGET.getValue().equals(schemeType)) {
                    // Example: root 2000 and logged change 500 give a ratio of 25.000000.
                    row.set("tab_ratio", change.multiply(new BigDecimal(100)).divide(currentTotalAmount, 6, RoundingMode.HALF_UP));
                }
            } else {
                id = GlobalIdUtil.genGlobalLongId();
                if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                    BigDecimal totalValue = decomposeTaskService.getTotalValueFromOlap(modelCacheContext, JSON.toJSONString(memberMap));
                    // A new adjust row's pending value is its OLAP total minus its apportioned
                    // share. Lines below then set the result to pending plus change, which is zero
                    // here.
                    pendingtrial = totalValue.subtract(portion);
                    row.set("tab_result", this.getNewAmount(totalValue));
                    row.set("tab_pendingtrial", this.getNewAmount(pendingtrial));
                }
                if (SchemeType.TARGET.getValue().equals(schemeType)) {
                    row.set("tab_ratio", change.multiply(new BigDecimal(100)).divide(currentTotalAmount, 6, RoundingMode.HALF_UP));
                    if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
                        // The root's last-period amount is shown in the display unit, so it is
                        // converted back before dividing.
                        BigDecimal lastTotalAmount = getNewSaveAmount(rootObj.getBigDecimal("last_period"));
                        //分母为0时，公式校验除数为空
                        if (BigDecimal.ZERO.compareTo(lastTotalAmount) != 0) {
                            BigDecimal lastPeriodAmount = getLastPeriodAmount(JSON.toJSONString(memberMap), modelCacheContext);
                            BigDecimal currentPeriodAmount = currentTotalAmount.multiply(lastPeriodAmount).divide(lastTotalAmount, 6, RoundingMode.HALF_UP);
                            row.set("tab_change", this.getNewAmount(currentPeriodAmount));
                            row.set("last_period", this.getNewAmount(lastPeriodAmount));
                            BigDecimal divide = currentPeriodAmount.multiply(new BigDecimal(100)).divide(currentTotalAmount, 6, RoundingMode.HALF_UP);
                            row.set("tab_ratio", divide);
                        }
                    }
                }
            }
            row.set("id", id);
            if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                row.set("tab_pendingtrial", this.getNewAmount(pendingtrial));
                row.set("tab_result", this.getNewAmount(pendingtrial.add(change)));
            }

            if (!childMember.isLeaf() && level < DecomposeConstant.TREE_MAX_LEVEL) {
                if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                    List<Member> childrens = getChildrenByView(modelCacheContext, childMember);
                    for (Member children : childrens) {
                        if (!children.isDisable()) {
                            break;
                        }
                    }
                } else {
                    // Target rows that can still be expanded are marked as group nodes so the grid
                    // shows an expander.
                    row.set("isgroupnode", true);
                }
            }
            // Deeper levels are built at once only for a full load or when the new row already has
            // child logs.
            if (loadAll || decomposeTaskService.queryDecLogsByPid(id).length > 0) {
                if (!childMember.isLeaf() && level < DecomposeConstant.TREE_MAX_LEVEL) {
                    expandIds.add(rowId);
                }
                expendOneLevel(dataModel, modelCacheContext, childMember, memberMap, rowId, row, rootObj, expandIds, loadAll);
            }
        }
    }

    /**
     * Returns the localised disabled or enabled text shown in the row's disable column.
     */
    private String getDisableStr(Member member) {
        String disable;
        if (member.isDisable()) {
            disable = ResManager.loadKDString("禁用", "MemberListF7_7", "epm-eb-formplugin");
        } else {
            disable = ResManager.loadKDString("启用", "MemberListF7_8", "epm-eb-formplugin");
        }
        return disable;
    }

    /**
     * Keys the logs under one parent by their member of the given dimension. Two such logs with
     * the same member make Collectors.toMap throw IllegalStateException.
     */
    private Map<String, DynamicObject> getFromPid(DynamicObject[] dynamicObjects, Long pid, String dimNumber) {
        return Arrays.stream(dynamicObjects).filter(o -> pid.equals(o.getLong("pid")))
                .collect(Collectors.toMap(e -> {
                    String srcdimensionjson = e.getString("srcdimensionjson");
                    Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
                    return srcdimensionMap.get(dimNumber);
                }, e -> e));
    }

    /**
     * Builds read-only rows for a submitted dimension from the saved logs alone; members without a
     * log are skipped. Rows are appended and recursion goes depth-first, which keeps the pre-order
     * layout the index helpers need. Each log's value is shown as its change, with its ratio taken
     * against the root value.
     */
    private void expendOneLevel(IDataModel dataModel, IModelCacheHelper modelCacheContext, List<Integer> expandIds, DynamicObject[] dynamicObjects, Long pid, BigDecimal value, String dimNumber, Member member) {
        Map<String, DynamicObject> logMap = getFromPid(dynamicObjects, pid, dimNumber);
        List<Member> members = getChildrenByView(modelCacheContext, member);
        if (members.isEmpty()) {
            return;
        }
        for (Member childMember : members) {
            DynamicObject dynamicObject = logMap.get(childMember.getNumber());
            if (dynamicObject == null) {
                continue;
            }
            int rowId = dataModel.createNewEntryRow("tree_entryentity");
            DynamicObject row = dataModel.getEntryRowEntity("tree_entryentity", rowId);

            long id = dynamicObject.getLong("id");
            String srcdimensionjson = dynamicObject.getString("srcdimensionjson");
            Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
            row.set("id", id);
            row.set("pid", pid);
            row.set("tab_dimensionjson", srcdimensionjson);


            Member memberFromJson = decomposeTaskService.getMemberFromJson(modelCacheContext, srcdimensionMap, dimNumber);
            row.set("tab_decdim1", decomposeTaskService.getMemberName(memberFromJson));

            BigDecimal change = dynamicObject.getBigDecimal("value");
            BigDecimal pendingtrial = dynamicObject.getBigDecimal("pendingtrial");

            row.set("tab_change", getNewAmount(change));
            row.set("tab_ratio", change.multiply(new BigDecimal(100)).divide(value, 6, RoundingMode.HALF_UP));
            String schemeType = this.getSchemeType();
            if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                row.set("tab_pendingtrial", this.getNewAmount(pendingtrial));
                row.set("tab_result", this.getNewAmount(pendingtrial.add(change)));
            }
            this.getView().setEnable(false, rowId, "tab_change", "tab_result", "tab_ratio");
            expandIds.add(rowId);
            expendOneLevel(dataModel, modelCacheContext, expandIds, dynamicObjects, id, value, dimNumber, memberFromJson);
        }
    }

    /**
     * Returns the OLAP amount for the same member combination with the members swapped by
     * getLastMember.
     */
    private BigDecimal getLastPeriodAmount(String stringStringMap, IModelCacheHelper modelCacheContext) {
        Map<String, String> hashMap = decomposeTaskService.stringtoMap(stringStringMap);
        Map<String, String> lastMember = decomposeTaskService.getLastMember(hashMap);
        return decomposeTaskService.getValueFromOlap(lastMember, modelCacheContext);
    }

    /**
     * Converts a stored base-unit amount for display: unchanged for "0", divided by 10000 to 6
     * decimals for "4". For example, 25000 shows as 2.500000. Any other unit gives zero.
     */
    private BigDecimal getNewAmount(BigDecimal value) {
        String unit = this.getPageCache().get("unit");
        //元
        if (StringUtils.equals("0", unit)) {
            return value;
        }
        //万元
        if (StringUtils.equals("4", unit)) {
            return value.divide(new BigDecimal(10000), 6, RoundingMode.HALF_UP);
        }

        return BigDecimal.ZERO;
    }

    /**
     * Inverse of getNewAmount for storage: 2.5 shown in ten-thousands becomes 25000.0, and an
     * unknown unit gives zero.
     */
    private BigDecimal getNewSaveAmount(BigDecimal value) {
        String unit = this.getPageCache().get("unit");
        //元
        if (StringUtils.equals("0", unit)) {
            return value;
        }
        //万元
        if (StringUtils.equals("4", unit)) {
            return value.multiply(new BigDecimal(10000));
        }

        return BigDecimal.ZERO;
    }

    /**
     * Fills the columns of every dimension other than the tab's own with each row's member name,
     * numbered from tab_decdim2 in list order to match initTabDecDimen.
     */
    private void initTabRowDimen(IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions, String dimNumber) {
        IDataModel dataModel = getModel();
        int num = 1;
        for (DecDimension decDimension : decDimensions) {
            Long viewId = this.getViewId(modelCacheContext, decDimension.getDimNumber());
            if (!StringUtils.equals(decDimension.getDimNumber(), dimNumber)) {
                String decdimKey = "tab_decdim" + (num + 1);
                int rowCount = dataModel.getEntryRowCount("tree_entryentity");
                for (int rowId = 0; rowId < rowCount; rowId++) {
                    DynamicObject entryRowEntity = dataModel.getEntryRowEntity("tree_entryentity", rowId);
                    String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
                    JSONObject jsonObject = JSON.parseObject(srcdimensionjson);
                    String memberNumber = jsonObject.getString(decDimension.getDimNumber());
                    Member member = modelCacheContext.getMember(decDimension.getDimNumber(), viewId, memberNumber);
                    entryRowEntity.set(decdimKey, member.getName());
                }
                num++;
            }
        }
    }

    /** 根据分录标识签查询任务分解 */
    private void putTaskByEntryEntityKey(QFilter qFilter, String entryEntityKey) {
        // Loads tasks into either the task grid or the target grid. The prefix is "task" or
        // "target", taken from the grid key, and it builds every field name, such as taskid or
        // target_status. The task grid is sorted by status, then by newest change. Only tasks
        // whose metric passes metricIsCurrencyOrUnCurrencyAndHasAgg get a row. A scheme must be
        // selected, because its version and other header names are shown.
        EntryGrid entryGrid = (EntryGrid)this.getControl(entryEntityKey);
        String proTitle = entryEntityKey.replace("_entryentity","");
        setCustomDimColumnTitle(proTitle, entryGrid);
        String selectProperties = "id,status,srcdimensionjson,decdimensionjson,value,entity.name," +
                "modifier.id,scheme.type";
        DynamicObject[] tasks;
        if("task_entryentity".equals(entryEntityKey)){
            tasks = BusinessDataServiceHelper.load("eb_decompose_task",
                    selectProperties, qFilter.toArray(), "status,modifydate desc");
        }else {
            tasks =  BusinessDataServiceHelper.load("eb_decompose_task",
                    selectProperties, qFilter.toArray());
        }
        this.getModel().deleteEntryData(entryEntityKey); //清空本表体
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(getModelId());
        String unit = getPageCache().get("unit");
        // The unit defaults to yuan on the first load, so getNewAmount never sees an empty unit
        // here.
        if(unit == null) {
            unit = "0";
            getPageCache().put("unit", unit);
        }
        IDataModel dataModel = this.getModel();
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
        // The rows are built by the plugin, so the form is marked unchanged.
        this.getModel().setDataChanged(false);
        if("task_entryentity".equals(entryEntityKey)) {
            entryGrid.setPageIndex(1);
        }
        this.getView().updateView(entryEntityKey);
        clearSelection(entryEntityKey);
        // Clicking the first status cell runs cellClick and doCellClick, which build the tabs for
        // that task.
        if("target_entryentity".equals(entryEntityKey)) {
            entryGrid.clickCell("target_status", 0);
            entryGrid.selectRows(0); //默认选中第一条
            setEntryGridColor(entryEntityKey, "target_status");
        }else {
            setEntryGridColor(entryEntityKey, "task_status");
        }
    }

    /**
     * Colouring is done by the service from each row's value in the given status field.
     */
    private void setEntryGridColor(String entryGridKey, String fieldKey){
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryGridKey);
        EntryGrid entryGrid = this.getControl(entryGridKey);
        decomposeTaskService.setEntryGridColor(dynamicObjects, entryGrid, fieldKey);
    }

    /**
     * Only one grid may keep a selection, because cancel and refresh decide what to do from which
     * grid has selected rows.
     */
    private void clearSelection(String entryEntityKey) {//清空另一个列表的选中记录
        if("target_entryentity".equals(entryEntityKey)) {
            EntryGrid control = this.getControl("task_entryentity");
            control.clearEntryState();
        }else if("task_entryentity".equals(entryEntityKey)) {
            EntryGrid control = this.getControl("target_entryentity");
            control.clearEntryState();
        }
    }

    /**
     * Restores the user's last model and business model. It also fills the agent combo from
     * DecomposeAgentEnum in enum order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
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
        // The model id is cached so confirm_model_change can restore it when the user cancels a
        // later change.
        this.getPageCache().put("model", String.valueOf(this.getModelId()));
        //重置用户选择的业务模型
        setDefaultBusinessModel(bizModelId);
    }

    /**
     * Handles the business-model picker, the dimension order dialog and the import dialog.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("bizmodelclick".equals(actionId)) {
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
                if (returnData.size() > 0) {
                    Long bizModelId = (Long)returnData.get(0).getPrimaryKeyValue();
                    Long currentBizModelId = getBizModelId();
                    // Choosing the current business model again does nothing; a different one may
                    // first need an unsaved-change confirm.
                    if(!Objects.equals(bizModelId, currentBizModelId)){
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
                // The dialog returns ASCII commas, turned back into full-width ones so the text
                // matches the grid value.
                returnData = returnData.replace(",", "，");
                EntryGrid entryGrid = this.getView().getControl("target_entryentity");
                String dimensionIndex = getPageCache().get("dimensionIndex");
                int index = Integer.parseInt(dimensionIndex);
                String dimension = (String)entryGrid.getModel().getValue("target_decdimension", index);
                if(!StringUtils.equals(returnData, dimension)) {
                    getPageCache().put("newDimension", returnData);
                    getView().showConfirm(ResManager.loadKDString("重新设置分解维度顺序将会清空未保存的数据，请确定是否操作！",
                            "DecomposeTaskPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirm_select", this));
                }
            }
        }else if("close_import".equals(actionId)) {
            // After an import the current tab is reloaded, and dec_save is clicked in code so the
            // imported values are saved at once.
            if(evt.getReturnData() != null) {
               this.getView().showSuccessNotification(ResManager.loadKDString("引入成功!", "DecomposeTaskPlugin_49",
                       "epm-eb-formplugin", new Object[0]));
               Tab tab = this.getView().getControl("tabap");
               String currentTab = tab.getCurrentTab();
               initTabData(currentTab);
               Toolbar mbar = this.getView().getControl("toolbarap");
               mbar.itemClick("dec_save", null);
            }
        }
    }

    /**
     * Reorders the target task's dimension JSON to follow the dimension names now shown in the
     * row. Names map to their DecDimension, and names that do not resolve are dropped. The new
     * order is written to the grid and to the task record.
     */
    private void saveTargetDecDimension() {
        EntryGrid entryGrid = this.getView().getControl("target_entryentity");
        String dimensionIndex = getPageCache().get("dimensionIndex");
        int index = Integer.parseInt(dimensionIndex);
        String dimensionJson = (String)entryGrid.getModel().getValue("target_decdimensionjson", index);
        String dimensionStr = (String)entryGrid.getModel().getValue("target_decdimension", index);
        long targetId = (Long)entryGrid.getModel().getValue("targetid", index);
        List<DecDimension> decDimensions = JSONArray.parseArray(dimensionJson, DecDimension.class);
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
        String[] split = dimensionStr.split("，");
        List<DecDimension> list = new ArrayList<>(10);
        for (String s : split) {
            DecDimension decDimension = hashMap.get(s);
            if(decDimension != null) {
                list.add(decDimension);
            }
        }
        if(CollectionUtils.isNotEmpty(list)) {
            String newDimensionJson = JSONArray.toJSONString(list);
            entryGrid.getModel().setValue("target_decdimensionjson", newDimensionJson);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(targetId, "eb_decompose_task",
                    "decdimensionjson");
            dynamicObject.set("decdimensionjson", newDimensionJson);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    private void setDefaultBusinessModel(Long bizModelId) {
        // Without a given id, the business model of this model with the earliest create date is
        // used; with none, nothing changes.
        if (bizModelId == null || bizModelId == 0L) {
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            DynamicObjectCollection businessModelCollection = QueryServiceHelper.query("eb_businessmodel",
                    "id,name,number", qFilter.toArray(), "createdate");
            if (businessModelCollection == null || businessModelCollection.size() == 0) {
                return;
            }
            bizModelId = businessModelCollection.get(0).getLong("id");
        }
        businessModelChanged(bizModelId);
    }

    private void businessModelChanged(Long bizModelId) {
        // The choice is saved first, then the panel, field, cache and label are updated, and the
        // tree is rebuilt with a node click so the tasks reload.
        UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), bizModelId);
        this.showSchemeTask();
        this.getModel().setValue("bizmodel", bizModelId);
        setBizModelCache(bizModelId);
        updateBizModelLabels();
        getView().setVisible(false, "btn_done", "btn_cancel");
        buildLeftTreeData(getModelId(), bizModelId, true);
    }

    /**
     * Returns 0 when no business model is set, so filters using it match nothing.
     */
    protected Long getBizModelId() {
        Long bizModelId = 0L;
        DynamicObject bizmodel = (DynamicObject)this.getModel().getValue("bizmodel");
        if (bizmodel != null) {
            return (Long)bizmodel.getPkValue();
        }
        return bizModelId;
    }

    /**
     * Returns to the scheme panel and empties all four grids.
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

    /**
     * Shows the selected business model's name next to the switch.
     */
    private void updateBizModelLabels() {
        String modelname = ((DynamicObject)this.getModel().getValue("bizmodel")).getString("name");
        ((Label)this.getControl("bizmodellabel")).setText(modelname);
    }

    /**
     * Opens a single-select list of business models limited to the current model, reusing any
     * filters already on the bizmodel field.
     */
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
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        // The flag is set only when the list parameters already have a custom-parameter map.
        if (listShowParameter.getCustomParams() != null) {
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Throws when no model is selected; most loading paths call this first and stop there.
     */
    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("请先选择体系。", "ModifyNotePlugin_1",
                    "epm-eb-formplugin", new Object[0]));
        }
        return (Long)model.getPkValue();
    }

    /**
     * Tasks in the tree must belong to a running or finished scheme of this model and business
     * model, must not be CANCEL, and must have an entity the user may read.
     */
    private QFilter getLeftTreeQfilter(Long modelId, Long bizModelId) {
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
                // A condition that is always false, so a user without readable entities sees no
                // tasks.
                qFilter.and("1", "=", 2);
            }
        }
    }

    private void queryLeftTreeNodeChildren(TreeNodeEvent event) {
        String schemeId = (String) event.getNodeId();
        TreeView tv = (TreeView)event.getSource();
        queryLeftTreeNodeChildren(tv, schemeId, null);
    }

    /**
     * Adds the entity nodes of one scheme from its tasks, sorted by entity level so a parent is
     * placed before its children. That order lets getParentId find ancestors already in
     * treeNodeMap. The branch holding focusNodeId is opened, and the updated tree goes back into
     * "lefttreecache", which the search also uses.
     */
    private void queryLeftTreeNodeChildren(TreeView tv, String schemeId, String focusNodeId) {
        List<TreeNode> nodes = new LinkedList<>();
        TreeNode rootNode = SerializationUtils.fromJsonString(getPageCache().get("lefttreecache"),TreeNode.class);
        TreeNode schemeNode = rootNode.getTreeNode(schemeId, 1);
        QFilter qFilter = getLeftTreeQfilter(getModelId(), getBizModelId());
        qFilter.and("scheme", "=", Long.parseLong(schemeId));
        String oql = "select entity.id,entity.number,entity.name,entity.level from eb_decompose_task where " +
                qFilter + " group by entity.id,entity.number,entity.name,entity.level order by entity.level";
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), oql, new Object[0]);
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
        for (TreeNode node : nodes) {//展开焦点节点所在的分支
            if(StringUtils.equals(node.getId(), focusNodeId)) {
                node.setIsOpened(true);
                break;
            }
            if(node.getTreeNode(focusNodeId,100) != null) {
                node.setIsOpened(true);
            }
        }
        getPageCache().put("lefttreecache", SerializationUtils.toJsonString(rootNode));
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache"));
        tv.addNodes(nodes);
    }

    /**
     * Entity nodes get the id "schemeId!entityId". Each node hangs under the nearest ancestor
     * entity already placed, or under the scheme node. For example, if tasks exist for A and C and
     * C lies under B under A, C is placed directly under A.
     */
    private void addChild(List<TreeNode> nodes, TreeNode schemeNode, String schemeId, IModelCacheHelper modelCacheContext, Long entityId, Map<String, TreeNode> treeNodeMap) {
        Long viewId = getViewId(modelCacheContext, SysDimensionEnum.Entity.getNumber());
        Member member = modelCacheContext.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId);
        if (member != null) {
            String nodeId = schemeId + "!" + entityId;
            String memberName = member.getName();
            // 根实体节点或者子实体节点
            String parentId = getParentId(modelCacheContext, member, treeNodeMap, schemeId);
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
        // Climbs the entity tree until an ancestor's node id is found in treeNodeMap; returns null
        // when the climb passes the top without one.
        if (member == null) {
            return null;
        }
        String parentId = schemeId + "!" + member.getParentId();
        if (treeNodeMap.containsKey(parentId)) {
            return parentId;
        }
        String dimNumber = member.getDimension().getNumber();
        Long parentMemberId = member.getParentId();
        Member parentMember = modelCacheContext.getMember(dimNumber, parentMemberId);
        return getParentId(modelCacheContext, parentMember, treeNodeMap, schemeId);
    }

    /**
     * Rebuilds the left tree of schemes with tasks, keeping the scheme of the focused node
     * selected or falling back to the first. Only the selected scheme's entities are loaded now;
     * others load on expand. With no tasks at all every grid is cleared. When clickFlag is true
     * the focused node is clicked again, which reloads the task lists.
     */
    private void buildLeftTreeData(Long modelId, Long bizModelId, boolean clickFlag) {
        TreeView tv = (TreeView) this.getView().getControl("lefttree");
        tv.getTreeState().getSelectedNodeId();
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        String focusSchemeId = null;
        if (focusNodeId != null) {
            focusSchemeId = focusNodeId.split("!")[0];
        }

        tv.deleteAllNodes();
        //查询具有权限的实体集合
        QFilter qFilter = getLeftTreeQfilter(modelId, bizModelId);
        String oql = "select scheme.id,scheme.number,scheme.name from eb_decompose_task where " + qFilter + " group by scheme.id,scheme.number,scheme.name";
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), oql, new Object[0]);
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
            // The query groups by id, number and name, so the id set keeps one node per scheme.
            if (schemeIds.add(schemeId)) {
                TreeNode treeNode = new TreeNode("0", String.valueOf(schemeId), schemeName, true);
                rootNode.addChild(treeNode);
            }
        }
        ds.close();
        getPageCache().put("lefttreecache", SerializationUtils.toJsonString(rootNode));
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
        rootNode = SerializationUtils.fromJsonString(getPageCache().get("lefttreecache"), TreeNode.class);
        TreeNode focusNode = rootNode.getTreeNode(focusNodeId, 100);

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
        // With unsaved edits the click waits for confirm_tree_click, which runs treeClick for the
        // focused node.
        if (showChangeFlagConfirm("confirm_tree_click")) {
            return;
        }
        treeClick(nodeId);
    }

    /**
     * A scheme node shows all of the scheme's tasks, with the finish button only for target
     * schemes. An entity node shows that entity's tasks, with its id cached for later refreshes.
     * Cancel is offered only on target schemes.
     */
    private void treeClick(String nodeId) {
        deleteAll();
        String[] strings = nodeId.split("!");
        Long schemeId = getSchemeIdFromNodeId(nodeId);
        getModel().setValue("scheme", schemeId);
        if (strings.length > 1) {
            getPageCache().put("entityIdCache", strings[1]);
        }
        if (strings.length == 1) {
            showSchemeTask();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_decompose_scheme", "id,status,type");
            if (dynamicObject != null) {
                String type = dynamicObject.getString("type");
                showDecomposeComplete(SchemeType.TARGET.getValue().equals(type));
            }
            this.getTaskByScheme(schemeId);
        } else {
            showEntityTask();
            showDecomposeComplete(false);
            this.getTaskByEntity();
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("scheme");
        this.getView().setVisible((SchemeType.TARGET.getValue().equals(dynamicObject.getString("type"))), "btn_cancel");
    }

    private void showDecomposeComplete(boolean visible) {
        getView().setVisible(visible, "btn_done");
    }



    /**
     * The scheme panel and the two other panels below each store their name in "panel", which
     * btnRefresh reads, and each empties the grids the other panels own.
     */
    private void showSchemeTask() {
        this.getPageCache().put("panel", "scheme_taskpanel");
        this.getView().setVisible(true, "scheme_taskpanel", "btn_start");
        this.getView().setVisible(false, "entity_taskpanel", "decompose_targetpanel", "btn_issue", "decompose_result", "floatmenuap");
        IDataModel model = this.getModel();
        model.deleteEntryData("task_entryentity");
        model.deleteEntryData("target_entryentity");
        model.deleteEntryData("tree_entryentity");
    }

    /**
     * Start is hidden and issue shown, because this panel works on started tasks.
     */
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
            iFormView.setVisible(false, "task_customdim" + i);
        }
    }



    /**
     * Uses the entity id cached by treeClick; without it the task grid is left as it is. CANCEL
     * tasks and tasks of saved-only schemes are excluded.
     */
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
            qFilter1.and("scheme.status", "!=", EffStatus.SAVE.getNumber());
            qFilter1.and("entity.id", "=", Long.parseLong(entityId));
            qFilter1.and("status", "!=", TaskStatus.CANCEL.getValue());
            this.putTaskByEntryEntityKey(qFilter1, "task_entryentity");
        }
    }

    /**
     * Fills each custom dimension column from the row's members. The column keys come from the map
     * cached by setCustomDimColumnTitle, which must run first for the same prefix. Preset
     * dimensions and dimensions without a column are skipped.
     */
    private void setCustomDimColumn(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, DynamicObject entryRowEntity, String proTitle) {
        // 实体下自定义维度需要多个
        Map<String, String> customdimKeyMap = SerializationUtils.fromJsonString(this.getPageCache().get("customdimKeyMap"), Map.class);
        for (Map.Entry<String, String> entry : srcdimensionMap.entrySet()) {
            String dimensionNumber = entry.getKey();
            String memberNumber = entry.getValue();
            Dimension dimension = modelCacheContext.getDimension(dimensionNumber);
            if (!dimension.isPreset()) {
                String fieldKey = customdimKeyMap.get(proTitle + "_" + dimension.getNumber());
                if (fieldKey != null) {
                    getView().setVisible(true, fieldKey);
                    Member member = dimension.getMember(memberNumber);
                    entryRowEntity.set(fieldKey, decomposeTaskService.getMemberName(member));
                }
            }
        }
    }

    /**
     * Numbers the custom columns customdim1, customdim2 and so on in the business model's
     * dimension order, skipping preset dimensions. It sets their headers and caches the mapping
     * from dimension number to field key.
     */
    private void setCustomDimColumnTitle(String proTitle, EntryGrid entryGrid) {
        int customdimNum = 1;
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCacheContext.getDimensionListByBusModel(getBizModelId());
        Map<String, String> customdimKeyMap = new HashMap<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (dimension.isPreset()) {
                continue;
            }
            String fieldKey = proTitle + "_customdim" + customdimNum;
            customdimKeyMap.put(proTitle + "_" + dimension.getNumber(), fieldKey);
            entryGrid.setColumnProperty(fieldKey, "header", new LocaleString(dimension.getName()));
            customdimNum ++;
        }
        getPageCache().put("customdimKeyMap", SerializationUtils.toJsonString(customdimKeyMap));
    }

    /**
     * Lists all readable tasks of the scheme, newest first within each status. CANCEL tasks,
     * saved-only schemes and metrics the service rejects are left out.
     */
    private void getTaskByScheme(Long schemeId) {
        QFilter qFilter = new QFilter("scheme.id", "=", schemeId);
        qFilter.and("scheme.status", "!=", EffStatus.SAVE.getNumber());
        qFilter.and("status", "!=", TaskStatus.CANCEL.getValue());
        andHasPermEntityQfilter(qFilter, getModelId(), getBizModelId());
        String selectProperties ="status,srcdimensionjson,scheme.number,scheme.name,entity.id,entity.number,entity.name";
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray(), "status,modifydate desc");
        IDataModel model = getModel();
        model.deleteEntryData("scheme_task_entryentity");
        if (tasks.length < 1) {
            return;
        }

        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(getModelId());
        for (DynamicObject row : tasks) {
            Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(row.getString("srcdimensionjson"));
            Member metricMember = decomposeTaskService.getMemberFromJson(modelCacheContext, srcdimensionMap, SysDimensionEnum.Metric.getNumber());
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

        this.getModel().setDataChanged(false);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("scheme_task_entryentity");
        entryGrid.setPageIndex(1);
        this.getView().updateView("scheme_task_entryentity");
        setEntryGridColor("scheme_task_entryentity", "status");
    }

    /**
     * target_decdimension clicks belong to hyperLinkClick, and negative rows are header clicks.
     * Unsaved tree edits must be confirmed before another row is loaded.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        EntryGrid entryGrid = (EntryGrid) cellClickEvent.getSource();
        String fieldKey = cellClickEvent.getFieldKey();
        if ("target_decdimension".equals(fieldKey)) {
            return;
        }
        int row = cellClickEvent.getRow();

        if (row < 0) {
            return;
        }

        if (showChangeFlagConfirm("confirm_cell_click")) {
            return;
        }

        doCellClick(entryGrid.getKey(), row);
    }

    /**
     * Returns the scheme's business-model view for the dimension, or 0 when no scheme is selected.
     */
    private Long getViewId(IModelCacheHelper modelCacheContext, String dimNumber) {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        if (scheme == null) {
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

    /**
     * Returns null when no scheme is selected; callers compare with the constant first, so null
     * simply matches no type.
     */
    private String getSchemeType() {
        DynamicObject object = (DynamicObject) this.getModel().getValue("scheme");
        if (object == null) {
            return null;
        }
        return object.getString("type");
    }

    /**
     * Opens a target task. It caches the row and task id, shows the columns that fit the scheme
     * type, and builds the dimension tabs. initTabTitle then selects the first tab, which loads
     * its grid. Other grids are ignored.
     */
    private void doCellClick(String key, int index) {
        IFormView view = this.getView();
        if ("target_entryentity".equals(key)) {
            IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(getModelId());
            view.setVisible(true, "decompose_result");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(key, index);
            Long taskId = entryRowEntity.getLong("targetid");

            EntryGrid entryGrid = (EntryGrid) view.getControl("target_entryentity");
            int focusRow = entryGrid.getEntryState().getFocusRow();
            this.getPageCache().put("currentIndex",String.valueOf(focusRow));
            this.getPageCache().put("currentTaskId",String.valueOf(taskId));

            String decDimensionJson = entryRowEntity.getString("target_decdimensionjson");
            List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);

            String schemeType = this.getSchemeType();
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

    /**
     * Limits the model picker to the models ModelUtil allows for this view, in addition to the
     * field's own filters.
     */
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
            if (qFilterList == null){
                qFilterList = new ArrayList<QFilter>(10);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showP.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

}
