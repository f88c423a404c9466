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

/**
 * 数据分解
 */
public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener,
        ItemClickListener, TreeNodeClickListener, RowClickEventListener, TabSelectListener
        , CellClickListener  , BeforeF7SelectListener {

    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
    private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();

    private static final Log log  = LogFactory.getLog(DataDecomposeService.class);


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
        tab.addTabSelectListener(this);
        tab.addClickListener(this);
    }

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

        DynamicObject dynamicObject = decomposeTaskService.queryTaskById((Long)entryGrid.getModel().getValue("targetid", rowIndex));
        int status = dynamicObject.getInt("status");
        // The status check runs before the column check, so clicking any hyperlink column on a
        // task that is not waiting shows this tip.
        if (TaskStatus.WAIT.getValue() != status) {
            this.getView().showTipNotification(ResManager.loadKDString("只有待处理的数据才能切换分解维度顺序。", "DecomposeTaskPlugin_16", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if ("target_decdimension".equals(column)) {
            // The row is kept in the page cache because the modal form reports back through the
            // dimension_order close callback, not to this method.
            this.getPageCache().put("dimensionIndex", String.valueOf(rowIndex));
            this.showDimensionOrderForm(dimension, dimensionJson);
        }
    }

    private void showDimensionOrderForm(String dimension, String decDimensions) {
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("bgm_decompose_dim_order");
        Map<String, Object> params = new HashMap<>(16);
        // Full-width commas become ASCII commas, so the dialog receives the dimension list with a
        // single kind of separator.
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
        // Search text is lowercased and trimmed before matching tree members.
        search.addEnterListener(event -> TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(),
                getPageCache(), new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache")));

        setEntryGridColor("scheme_task_entryentity", "status");
        setEntryGridColor("task_entryentity", "task_status");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView formView = this.getView();
        // Custom dimension columns 1 through CUSTOM_DIM_NUM inclusive are hidden on both the task
        // and the target grids.
        for(int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++){
            formView.setVisible(false, "task_customdim"  + i, "target_customdim" + i);
        }
        formView.setVisible(false, "btn_start","btn_issue", "last_period");

        this.showSchemeTask();
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first changed row is used; with an empty change set, row 0 is assumed.
        int rowIndex = 0;
        if (changeSet.length > 0) {
            rowIndex = changeSet[0].getRowIndex();
        }
        String needChange = this.getPageCache().get("needChange");

        switch (name) {
            case "model":
                DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                // When needChange is set, this one model change is skipped and the marker is
                // removed.
                if (StringUtils.isEmpty(needChange)) {
                    // If showChangeFlagConfirm returns true, processing stops here, and neither
                    // modelChanged nor saving the selected model runs.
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
                // Records in change_flag_cache that an entry value was edited.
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

    private void resultChange(int rowIndex) {
        DynamicObject taskRow = getModel().getEntryRowEntity("tree_entryentity", rowIndex);
        BigDecimal tabPendingtrial = taskRow.getBigDecimal("tab_pendingtrial");
        BigDecimal tabResult = taskRow.getBigDecimal("tab_result");
        // Any non-zero value sets issueflag; a zero leaves an earlier flag as it was.
        if(BigDecimal.ZERO.compareTo(tabResult) != 0){
            taskRow.set("issueflag", "1");
        }
        // Derives the change from the edited result: a result of 120 with a pending trial of 100
        // gives a change of 20. This runs before the root check, so it also applies to row 0.
        this.setDataNoProperChange("tab_change", tabResult.subtract(tabPendingtrial), rowIndex);
        int rootIndex = this.getRootIndex(rowIndex);
        if(rootIndex == -1){
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
        sumDecomposeValue(entryEntity, rowIndex);

        Object pid = taskRow.get("pid");
        // Only an edit in a child row disables the cells under its root; editing the root row
        // itself leaves them enabled.
        if (!Objects.equals(pid, 0L)) {
            this.enableTreeEntryEntityCell(rootIndex, false);
        }

    }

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
        // Same rule as for results; for a child row the changes are first derived from the ratios.
        if (!Objects.equals(pid, 0L)) {
            calcAmount(DecomposeAgentEnum.RATIO.getValue(), rootIndex);
            this.enableTreeEntryEntityCell(rootIndex, false);
        }
    }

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
            // In an adjust scheme the result follows the change: a pending trial of 100 plus a
            // change of 20 gives 120.
            this.setDataNoProperChange("tab_result",tabPendingtrial.add(tabChange), rowIndex);
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
        sumDecomposeValue(entryEntity, rowIndex);

        Object pid = taskRow.get("pid");
        String decomposeAgent = (String) this.getModel().getValue("decompose_agent");

        // An adjust scheme passes this check whatever the agent, but calcAmount derives ratios
        // only for target schemes, so in that case only the cells are disabled.
        boolean decomposeValid = DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent) || SchemeType.ADJUST.getValue().equals(schemeType)
                               || DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent) || DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent);
        if (!Objects.equals(pid, 0L) && decomposeValid) {
            this.calcAmount(DecomposeAgentEnum.INPUT.getValue(), rootIndex);
            this.enableTreeEntryEntityCell(rootIndex, false);
        }
    }

    private void calcAmount(String type, int rootIndex) {
        String schemeType = this.getSchemeType();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
        DynamicObject root = (DynamicObject) entryEntity.get(rootIndex);
        BigDecimal tabValue = root.getBigDecimal("tab_value");

        List<Integer> childrenIndexList = this.getAllChildrenIndex(entryEntity, root.getLong("id"), rootIndex);
        // Amounts are derived only for target schemes with at least one descendant. Adjust schemes
        // leave ratio and change untouched here.
        boolean needCalc = SchemeType.TARGET.getValue().equals(schemeType) &&
                !CollectionUtils.isEmpty(childrenIndexList);

        if (needCalc) {
            if (DecomposeAgentEnum.INPUT.getValue().equals(type)) {
                // Covers every row from the root to the last descendant, root included. Ratio is
                // the change as a percentage of the root's tab_value, to six decimals, HALF_UP: a
                // change of 25 against a value of 200 gives 12.500000. The root's tab_value must
                // be non-zero, or divide throws ArithmeticException.
                for(int i = rootIndex; i <= childrenIndexList.get(childrenIndexList.size() - 1); i++){
                    DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                    BigDecimal tabChange = dynamicObject.getBigDecimal("tab_change");
                    BigDecimal divide = tabChange.multiply(new BigDecimal(100)).divide(tabValue, 6, RoundingMode.HALF_UP);
                    this.setDataNoProperChange("tab_ratio", divide, i);

                }
            } else if (DecomposeAgentEnum.RATIO.getValue().equals(type)) {
                // Inverse of the input case: change is tab_value times ratio over 100, so a value
                // of 200 and a ratio of 12.5 give 25.000000.
                for(int i = rootIndex; i <= childrenIndexList.get(childrenIndexList.size() - 1); i++){
                    DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                    BigDecimal tabRatio = dynamicObject.getBigDecimal("tab_ratio");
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
        // Rebuilds the direct parent of the row from all of that parent's direct children, then
        // recurses with the parent's index, so every ancestor up to the root is rebuilt. Recursion
        // ends when getParentIndex returns -1. Children are folded from zero using each child's
        // own tab_aggoprt.
        IDataModel dataModel = getModel();
        int parentIndex = this.getParentIndex(index);
        if(parentIndex == -1){
            return;
        }

        String decomposeAgent = (String) dataModel.getValue("decompose_agent");
        String schemeType = this.getSchemeType();
        DynamicObject parentRow = (DynamicObject) entryEntity.get(parentIndex);
        Long pkValue = (Long) parentRow.getPkValue();
        List<Integer> childrenIndex = this.getChildrenIndex(dataModel.getEntryEntity("tree_entryentity"), pkValue, parentIndex);

        boolean validAgent = DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent) || DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)
                             || DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent);
        if (SchemeType.TARGET.getValue().equals(schemeType) &&
            validAgent) {
            BigDecimal newData = BigDecimal.ZERO;
            for (Integer integer : childrenIndex) {
                DynamicObject rowEntity = (DynamicObject) entryEntity.get(integer);
                BigDecimal tabChange = rowEntity.getBigDecimal("tab_change");

                String tabAggoprt = rowEntity.getString("tab_aggoprt");
                // 根据运算符汇总数据
                newData = decomposeTaskService.getNewAmountByAggoprt(tabAggoprt, newData, tabChange);
            }
            this.setDataNoProperChange("tab_change", newData, parentIndex);

        } else if (SchemeType.TARGET.getValue().equals(schemeType) &&
                   DecomposeAgentEnum.RATIO.getValue().equals(decomposeAgent)) {
            BigDecimal newData = BigDecimal.ZERO;
            for (Integer integer : childrenIndex) {
                DynamicObject rowEntity = (DynamicObject) entryEntity.get(integer);
                BigDecimal tabRatio = rowEntity.getBigDecimal("tab_ratio");
                String tabAggoprt = rowEntity.getString("tab_aggoprt");
                // 根据运算符汇总数据
                newData = decomposeTaskService.getNewAmountByAggoprt(tabAggoprt, newData, tabRatio);
            }
            this.setDataNoProperChange("tab_ratio", newData, parentIndex);
        } else if (SchemeType.TARGET.getValue().equals(schemeType) &&
                   !validAgent(decomposeAgent)) {
            // For a target scheme whose agent is not a known DecomposeAgentEnum value, this
            // returns before the recursive call, so no ancestor above is updated.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分解动因再进行操作", "DecomposeTaskPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (SchemeType.ADJUST.getValue().equals(schemeType)) {
            // In an adjust scheme the agent is ignored, and the parent's tab_result becomes the
            // folded change plus its own tab_pendingtrial. For example, children folding to 3 with
            // a pending trial of 100 give 103.
            BigDecimal newData = BigDecimal.ZERO;
            for (Integer integer : childrenIndex) {
                DynamicObject rowEntity = (DynamicObject) entryEntity.get(integer);
                BigDecimal tabChange = rowEntity.getBigDecimal("tab_change");
                String tabAggoprt = rowEntity.getString("tab_aggoprt");
                // 根据运算符汇总数据
                newData = decomposeTaskService.getNewAmountByAggoprt(tabAggoprt, newData, tabChange);
            }
            this.setDataNoProperChange("tab_change", newData, parentIndex);
            this.setDataNoProperChange("tab_result", newData.add(parentRow.getBigDecimal("tab_pendingtrial")),
                    parentIndex);
        }

        // Reached for every scheme type, including ones no branch above handles, so the walk still
        // climbs to the root.
        this.sumDecomposeValue(entryEntity, parentIndex);
    }

    /**
     * 不触发影响其他数据改变的值
     */
    private void setDataNoProperChange(String key, Object newData, int rowIndex){
        // Writes happen between beginInit and endInit so they raise no propertyChanged. Otherwise
        // setting tab_change or tab_ratio here would re-enter inputChange or ratioChange and start
        // another recalculation. Because the model stays silent, updateView must push the value to
        // the client afterwards. A rowIndex of -1 targets a header field instead of an entry row.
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
        // Rows must be in tree order, with children after their parent. Only rows whose pid equals
        // pkValue are collected, and deeper descendants are skipped. The scan stops at the next
        // row with pid 0, which is the next root.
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
        // Collects every descendant, not just direct children: each matched row's id joins pidList
        // so that its own children match later. This works only when a descendant appears after
        // its ancestor. The scan stops at the next root row (pid 0).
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
        // Row 0 never has a parent. The parent is searched only above the row, so it must come
        // before its children. Returns -1 when no earlier row has this row's pid as its key.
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
        // Follows parent links upward to the top-level row (pid 0). Row 0 always yields -1, even
        // though it is a root, so the change handlers skip tree recalculation for edits in the
        // first row.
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



    private void decomposeAgentChanged() {
        String value = (String) this.getModel().getValue("decompose_agent");
        if (validAgent(value)) {
            String needConfirm = this.getPageCache().get("needConfirm");
            // Switching to last period or average asks for confirmation first unless needConfirm
            // is set. In that case the method returns before the agent is stored in the page cache
            // and before setLastPeriodVisible runs.
            if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(value) || DecomposeAgentEnum.AVG.getValue().equals(value)) {
                if (StringUtils.isEmpty(needConfirm)) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("继续操作将会清除未保存的数据，请确定是否操作！",
                                    "DecomposeTaskPlugin_32", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirm_agent_change", this));
                    return;
                }
            } else {
                // Any other valid agent enables the cells again, starting from row 0.
                this.enableTreeEntryEntityCell(0, true);
            }
            this.getPageCache().put("decompose_agent", value);
        } else if(StringUtils.isEmpty(value) && SchemeType.TARGET.getValue().equals(this.getSchemeType())){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分解动因再进行操作", "DecomposeTaskPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
        setLastPeriodVisible();
    }

}
