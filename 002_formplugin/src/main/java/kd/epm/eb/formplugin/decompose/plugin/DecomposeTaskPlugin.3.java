package kd.epm.eb.formplugin.decompose.plugin;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.DecDimensionUtil;
import kd.epm.eb.business.decompose.entity.BgNumberCell;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener, TreeNodeClickListener,
        RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {

    private DecomposeTaskService decomposeTaskService 		 = DecomposeTaskService.getInstance();
    private DataDecomposeService dataDecomposeService 		 = DataDecomposeService.getInstance();

    /**
     * Marks every task of the scheme as done and saves them in one batch. The grid is reloaded
     * afterwards so the new status shows.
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
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Tab keys are "dimenpage" plus a number, e.g. "dimenpage2" gives next = 3. A key not in
        // this form makes parseInt throw.
        int next = Integer.parseInt(currentTab.replace("dimenpage", "")) + 1;
        List<DecDimension> decDimensions = JSONArray.parseArray(this.getPageCache().get("thisDecdimensionjsonCache"), DecDimension.class);
        // Only moves on while a dimension page exists for that number. With 3 cached dimensions,
        // "dimenpage3" stays where it is.
        if(next <= decDimensions.size()) {
            String nextTab = "dimenpage" + (next);
            tab.activeTab(nextTab);
            tab.selectTab(nextTab);
        }
    }

    /**
     * What gets refreshed depends on the "panel" cached for the page. Any other value does
     * nothing.
     */
    private void btnRefresh() {
        String panel = getPageCache().get("panel");
        if("scheme_taskpanel".equals(panel) || "entity_taskpanel".equals(panel)){
            // The tree is rebuilt first, so the focused node read next is looked up against the
            // new data.
            buildLeftTreeData(getModelId(), getBizModelId(), false);
            TreeView tv = (TreeView) this.getView().getControl("lefttree");
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            if(StringUtils.isNotEmpty(focusNodeId)){
                treeClick(focusNodeId);
            }
        }else if("decompose_targetpanel".equals(panel)){
            // When showChangeFlagConfirm returns true the refresh stops here, and a confirm is
            // raised under the key "confirm_refresh".
            if(showChangeFlagConfirm("confirm_refresh")){
                return;
            }
            refreshTabData();
        }
    }

    /**
     * Switches amounts between 元 (unit "0") and 万元 (unit "4"). If no unit is cached yet, it counts
     * as "0".
     */
    private void setUnit(String key) {
        String unit = (String) this.getPageCache().get("unit");
        if(unit == null) {
            this.getPageCache().put("unit", "0");
            unit="0";
        }
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> hashMap = new HashMap<>(1);
        // Clicking the unit that is already active converts nothing. The cache must be written
        // before refreshAmount, because getRefreshAmount reads the target unit from it.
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
     * Converts to the unit now in the cache. Going to 元 multiplies by 10000, e.g. 1.5 becomes
     * 15000. Going to 万元 divides and keeps 6 decimals HALF_UP, e.g. 12345 becomes 1.234500. Any
     * other cached unit gives zero.
     */
    private Object getRefreshAmount(BigDecimal value) {
        String unit = (String) this.getPageCache().get("unit");
        if(StringUtils.equals("0", unit)) {
            return value.multiply(new BigDecimal(10000));
        } else if(StringUtils.equals("4", unit)) {
            return value.divide(new BigDecimal(10000), 6, RoundingMode.HALF_UP);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Adds the task ids of the selected task rows to the caller's list. Returns false after a tip
     * when nothing is selected. Throws if any selected row has no dimension to decompose, and ids
     * from earlier rows may already be in the list when that happens.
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
     * Collects only tasks in START status from whichever grid has rows selected. If both grids
     * have selections, neither branch runs, so the list stays empty and the "only in-progress
     * tasks" tip is shown.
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

                String status = (String) taskEntryGrid.getModel().getValue("target_status", targetSelect);
                if(TaskStatus.START.getText().equals(status)) {
                    Long taskId = (Long) targetEntryGrid.getModel().getValue("targetid", targetSelect);
                    idList.add(taskId);
                }
            }
        }
        // Also catches selections in which no row is in START status.
        if(CollectionUtils.isEmpty(idList)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅处理中的任务可以取消分解。", "DecomposeTaskPlugin_8", "epm-eb-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * Shows the target panel and clears its rows before loading, so earlier targets never mix with
     * the new selection.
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

    private void cancel() {
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        if(scheme == null) {
            throw new KDBizException(ResManager.loadKDString("分解方案不存在。", "DecomposeTaskPlugin_53", "epm-eb-formplugin", new Object[]{}));
        }
        // Cancelling is only allowed while the scheme is in START status.
        if (!EffStatus.START.getNumber().equals(scheme.getString("status"))) {
            this.getView().showTipNotification(ResManager.loadKDString("仅分解中的方案才能取消分解", "DecomposeTaskPlugin_34", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        List<Long>  taskIdList = new LinkedList<>();
        if(getCancelIdList(taskIdList)) {
            // Nothing is reverted yet. The work runs only after the user confirms the
            // "confirm_cancel_decompose" dialog.
            this.getView().showConfirm(ResManager.loadKDString("此操作会将待分解值重新平均分解至明细成员，请确认是否取消分解", "DecomposeTaskPlugin_35", "epm-eb-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                    "confirm_cancel_decompose", this));
        }
    }


    /**
     * Returns decomposed tasks to WAIT and spreads each task's value evenly back onto its detail
     * members.
     */
    private void doCancel(List<Long> taskIdList) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        DynamicObject[] tasks = decomposeTaskService.queryTaskByIds(taskIdList);

        // Status is rechecked on the tasks read from storage, since the grid may be stale. A
        // single task not in START aborts the whole batch.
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
                // Every dimension goes back to WAIT with the INPUT agent, so decomposition can
                // start over.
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
                // Decomposition logs of the task are deleted, so a later run starts without them.
                DeleteServiceHelper.delete("eb_decompose_log", qFilter.toArray());

                Long datasetId = DecDimensionUtil.getDatasetId(modelCacheHelper, memberMap);
                // The cell keeps the task's total value. avgToDetail spreads this value back out.
                BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, task.getBigDecimal("value"));
                numberCells.add(bgNumberCell);
            }
        }

        // The save context is set before the data write, so that write is recorded under the
        // AdjustDecompose audit event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AdjustDecompose));
        dataDecomposeService.avgToDetail(getModelId(), numberCells);

        // Tasks are saved only after the data spread. If avgToDetail throws, the tasks stay in
        // START.
        SaveServiceHelper.save(tasks);
        this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "DecomposeTaskPlugin_14", "epm-eb-formplugin", new Object[]{}));
        updateViewStatus();
    }

    private void updateViewStatus() {
        EntryGrid taskEntryGrid = (EntryGrid) this.getControl("task_entryentity");
        EntryGrid targetEntryGrid = (EntryGrid) this.getControl("target_entryentity");
        DynamicObject[] dataEntitys = targetEntryGrid.getEntryData().getDataEntitys();
        int[] taskSelectRows = taskEntryGrid.getSelectRows();
        int[] targetSelectRows = targetEntryGrid.getSelectRows();
        // With task rows selected, the task list is reloaded. Otherwise every target row, not just
        // the selected ones, is set to WAIT and reloaded.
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
            // The cached period and average maps are dropped and the change flag reset, so the
            // reload does not reuse values from before the cancel.
            getPageCache().remove("lastPeriodMap");
            getPageCache().remove("avgMap");
            getPageCache().put("change_flag_cache", "0");
            putTaskByEntryEntityKey(qFilter, "target_entryentity");
        }
        this.enableTreeEntryEntityCell(0, true);
    }



    /**
     * Reads the scheme again from storage (id, status, type only) instead of trusting the form
     * value. Throws unless it exists and is in START status.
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

}
