package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.DecDimensionUtil;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.business.decompose.entity.DecomposeConstant;
import kd.epm.eb.business.decompose.entity.SchemeType;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Form plugin that decomposes one task dimension by dimension. Each dimension gets its own tab,
 * "dimenpage1" to "dimenpageN", and its rows are built in the tree entry grid "tree_entryentity".
 */
public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener, TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {
    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
    private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();
    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    /**
     * Loads the tab named by tabKey into the grid. The page cache must already hold
     * "currentTaskId". It throws when the task has no dimensions to decompose.
     */
    private void initTabData(String tabKey) {
        Tab tab = (Tab) this.getView().getControl("tabap");
        String currentTab = (String) this.getPageCache().get("currentTab");
        long taskId = Long.parseLong((String) this.getPageCache().get("currentTaskId"));
        DynamicObject task = this.getTask(taskId);
        String decDimensionJson = task.getString("decdimensionjson");
        this.getPageCache().put("thisDecdimensionjsonCache", decDimensionJson);
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(this.getModelId());
        // The tab key's suffix is a 1-based position in the dimension list. For example,
        // "dimenpage3" selects decDimensions.get(2).
        int tabNum = Integer.parseInt(tabKey.replace("dimenpage", ""));
        List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
        if (decDimensions.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有待分解维度。", "DecomposeTaskPlugin_51", "epm-eb-formplugin", new Object[0]));
        } else {
            DecDimension thisDecDimension = (DecDimension)decDimensions.get(tabNum - 1);
            DecDimension previousDecDimen = DecDimensionUtil.getPreviousDecDimen(thisDecDimension, decDimensions);
            // A dimension can only be opened after the dimension before it is DONE. Otherwise the
            // previously shown tab is re-activated and nothing in the cache or grid changes.
            if (previousDecDimen != null && !DecomposeStatus.DONE.getValue().equals(previousDecDimen.getStatus())) {
                tab.activeTab(currentTab);
                this.getView().showTipNotification(ResManager.loadResFormat("%1维度未提交分解结果，请提交后再切换维度分解。", "DecomposeTaskPlugin_33", "epm-eb-formplugin", new Object[]{this.decomposeTaskService.getDimNameByDimNumber(modelCacheContext, previousDecDimen.getDimNumber())}));
            } else if (this.showChangeFlagConfirm("confirm_tab_select")) {
            } else {
                // These cache writes must come before initTabDecDimen, because it reads
                // "thisDecDimensionCache".
                this.getPageCache().put("currentTab", tabKey);
                this.getPageCache().put("change_flag_cache", "0");
                this.getPageCache().put("thisDecDimensionCache", JSON.toJSONString(thisDecDimension));
                this.initTabDecDimen(this.getView(), modelCacheContext, decDimensions);
                IDataModel dataModel = this.getModel();
                IFormView view = this.getView();
                TreeEntryGrid treeEntryGrid = (TreeEntryGrid) view.getControl("tree_entryentity");
                // Old rows are cleared first, so each tab switch rebuilds the grid from scratch.
                dataModel.deleteEntryData(treeEntryGrid.getKey());
                // Editing is locked when either the whole task or this dimension is DONE.
                if (TaskStatus.DONE.getValue() == task.getInt("status") || DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus())) {
                    this.getView().setEnable(false, new String[]{"decompose_agent", "dec_save", "dec_submit", "clear_value", "btn_import"});
                } else {
                    this.getView().setEnable(true, new String[]{"decompose_agent", "dec_save", "dec_submit", "clear_value", "btn_import"});
                }
                // When the task is DONE but this dimension is not, the grid is left empty after
                // the clear above.
                if (!DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus()) && TaskStatus.DONE.getValue().equals(task.getInt("status"))) {
                } else {
                    String dimNumber = thisDecDimension.getDimNumber();
                    String dimMember = thisDecDimension.getDimMember();
                    Long viewId = this.getViewId(modelCacheContext, dimNumber);
                    // Rows come from the logs of the previous dimension. When there are none, a
                    // single root log is created and saved, and it stands in as the only row.
                    DynamicObject[] decomposeRows = decomposeTaskService.queryDecLogsByTaskAndDim(taskId, previousDecDimen);
                    if (decomposeRows == null || decomposeRows.length == 0) {
                        decomposeRows = this.newDecomposeRows(previousDecDimen, task);
                    }
                    // "needConfirm" is present only while decompose_agent is set from code below,
                    // and it is removed right after. Keep the set and the remove around those
                    // setValue calls.
                    this.getPageCache().put("needConfirm", "false");
                    String schemeType = this.getSchemeType();
                    String agent = thisDecDimension.getAgent();
                    // An empty agent falls back to INPUT.
                    if (StringUtils.isEmpty(agent)) {
                        agent = DecomposeAgentEnum.INPUT.getValue();
                    }

                    // TARGET shows the agent and ADJUST clears it. Any other scheme type leaves
                    // the field as it was.
                    if (SchemeType.TARGET.getValue().equals(schemeType)) {
                        this.getModel().setValue("decompose_agent", agent);
                    } else if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                        this.getModel().setValue("decompose_agent", null);
                    }

                    this.getPageCache().remove("needConfirm");
                    // The agent is read back from the model, so for other scheme types it is
                    // whatever the field already held.
                    String decomposeAgent = (String)this.getModel().getValue("decompose_agent");
                    LinkedList<Integer> expandIds = new LinkedList();

                    for (DynamicObject row : decomposeRows) {
                        BigDecimal value = row.getBigDecimal("value");
                        BigDecimal change = row.getBigDecimal("change");
                        Long logId = row.getLong("id");
                        String srcdimensionjson = row.getString("srcdimensionjson");
                        Map<String, String> memberMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
                        Member thisMember = modelCacheContext.getMember(dimNumber, viewId, memberMap.get(dimNumber));
                        // A row whose member is not found in this view gets no grid row.
                        if (thisMember != null) {
                            int rowId = dataModel.createNewEntryRow(treeEntryGrid.getKey());
                            expandIds.add(rowId);
                            DynamicObject entryRowEntity = dataModel.getEntryRowEntity(treeEntryGrid.getKey(), rowId);
                            entryRowEntity.set("id", logId);
                            // Top-level rows use pid 0 and level 0. Their id is the log id, which
                            // child rows use as their pid.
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
                                // A zero last-period amount leaves "last_period" empty rather than
                                // showing 0.
                                if (BigDecimal.ZERO.compareTo(lastTotalAmount) != 0) {
                                    entryRowEntity.set("last_period", this.getNewAmount(lastTotalAmount));
                                }
                            }

                            Member entity = modelCacheContext.getMember(SysDimensionEnum.Entity.getNumber(), viewId, memberMap.get(SysDimensionEnum.Entity.getNumber()));
                            boolean expendAll = entity.isLeaf();
                            Member member = modelCacheContext.getMember(dimNumber, viewId, dimMember);
                            log.info("decompose thisDecDimension.getStatus()：" + thisDecDimension.getStatus());
                            if (DecomposeStatus.DONE.getValue().equals(thisDecDimension.getStatus())) {
                                log.info("decompose finish");
                                BigDecimal pendingtrial = row.getBigDecimal("pendingtrial");
                                entryRowEntity.set("tab_pendingtrial", this.getNewAmount(pendingtrial));
                                // For a finished dimension, the result is pendingtrial + change,
                                // for example 200 + 50 = 250, and the ratio is fixed at 100.
                                entryRowEntity.set("tab_result", this.getNewAmount(pendingtrial.add(change)));
                                entryRowEntity.set("tab_ratio", new BigDecimal(100));
                                DynamicObject[] dynamicObjects = this.decomposeTaskService.queryDecLogsByParent(logId);
                                // Finished rows stay read-only for change, result and ratio.
                                view.setEnable(false, rowId, new String[]{"tab_change", "tab_result", "tab_ratio"});
                                this.expendOneLevel(dataModel, modelCacheContext, expandIds, dynamicObjects, logId, value, dimNumber, member);
                            } else {
                                DynamicObject[] childRows = this.decomposeTaskService.queryDecLogsByPid(logId);
                                // A log without child logs shows a change of zero whatever was
                                // stored.
                                if (childRows.length == 0) {
                                    change = BigDecimal.ZERO;
                                    entryRowEntity.set("tab_change", change);
                                }
                                log.info("decompose not finish");
                                // The apportion map for this row is cached under its log id, so it
                                // can be looked up later.
                                this.setApportionMapIntoCache(modelCacheContext, memberMap, value, dimNumber, String.valueOf(logId));
                                if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                                    BigDecimal totalValue = this.decomposeTaskService.getTotalValueFromOlap(modelCacheContext, srcdimensionjson);
                                    // For ADJUST, pending = OLAP total − value. For example, 1000
                                    // − 400 = 600, and the result is then 600 + change.
                                    BigDecimal pendingtrial = this.getNewAmount(totalValue.subtract(value));
                                    entryRowEntity.set("tab_pendingtrial", pendingtrial);
                                    entryRowEntity.set("tab_result", this.getNewAmount(pendingtrial.add(change)));
                                } else if (SchemeType.TARGET.getValue().equals(schemeType)) {
                                    // Ratio = change × 100 / value at 6 decimals, HALF_UP. For
                                    // example, 25 × 100 / 80 = 31.250000. Value must be non-zero
                                    // here, because BigDecimal.divide throws on a zero divisor.
                                    BigDecimal divide = change.multiply(new BigDecimal(100)).divide(value, 6, RoundingMode.HALF_UP);
                                    entryRowEntity.set("tab_ratio", divide);
                                }

                                this.expendOneLevel(dataModel, modelCacheContext, member, memberMap, rowId, entryRowEntity, entryRowEntity, expandIds, expendAll);
                            }
                        }
                    }

                    // The grid is collapsed fully and then opened one level on the top rows only.
                    int[] expandIds1 = expandIds.stream().mapToInt(Integer::intValue).toArray();
                    treeEntryGrid.collapse(expandIds1);
                    treeEntryGrid.expandOne(expandIds1);
                    this.initTabRowDimen(modelCacheContext, decDimensions, dimNumber);
                    view.updateView(treeEntryGrid.getKey());
                    this.enableTreeEntryEntityCell(0, true);
                }
            }
        }
    }

    /**
     * toPlainString keeps amounts without an exponent in the cached JSON. For example, 1E+3 is
     * stored as "1000".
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
     * Picks the same cache key that setApportionMapIntoCache writes for the scheme type and agent.
     * It returns null when that cache is absent or has no entry for id.
     */
    private Map<String, String> getApportionMapFromCache(String id, String schemeType) {
        String str;
        if (SchemeType.ADJUST.getValue().equals(schemeType)) {
            str = (String)this.getPageCache().get("portionMap");
        } else {
            String decomposeAgent = (String)this.getModel().getValue("decompose_agent");
            if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
                str = (String)this.getPageCache().get("lastPeriodMap");
            } else {
                str = (String)this.getPageCache().get("avgMap");
            }
        }

        Map<String, Map<String, String>> apportionMap = new HashMap<>(16);
        if (str != null) {
            apportionMap = (Map)SerializationUtils.fromJsonString(str, HashMap.class);
        }

        return apportionMap.get(id);
    }

    /**
     * Read-modify-write of one cached JSON map. Entries for other ids are kept, and an existing
     * entry for the same id is replaced. Scheme types other than ADJUST and TARGET write nothing.
     */
    private void setApportionMapIntoCache(IModelCacheHelper modelCacheContext, Map<String, String> memberMap, BigDecimal value, String dimNumber, String id) {
        String schemeType = this.getSchemeType();
        Map<String, Map<String, String>> apportionMap = new HashMap(16);
        Long viewId = this.getViewId(modelCacheContext, dimNumber);
        if (SchemeType.ADJUST.getValue().equals(schemeType)) {
            String str = (String)this.getPageCache().get("portionMap");
            if (str != null) {
                apportionMap = (Map) SerializationUtils.fromJsonString(str, HashMap.class);
            }

            // A copy is made so that replacing the AuditTrail member does not change the caller's
            // memberMap.
            Map<String, String> hashMap = new HashMap(memberMap);
            String memberByUse = this.dataDecomposeService.getDirectMemberByUse(modelCacheContext, (String)memberMap.get(SysDimensionEnum.AuditTrail.getNumber()), "40");
            hashMap.put(SysDimensionEnum.AuditTrail.getNumber(), memberByUse);
            Map<String, BigDecimal> memberValueMap = this.decomposeTaskService.portionCells(modelCacheContext, value, hashMap, dimNumber, false, viewId);
            Map<String, String> valueMap = this.bigDecimalMapToStringMap(memberValueMap);
            apportionMap.put(id, valueMap);
            this.getPageCache().put("portionMap", SerializationUtils.toJsonString(apportionMap));
        } else if (SchemeType.TARGET.getValue().equals(schemeType)) {
            String decomposeAgent = (String)this.getModel().getValue("decompose_agent");
            if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
                String str = (String)this.getPageCache().get("lastPeriodMap");
                if (str != null) {
                    apportionMap = (Map)SerializationUtils.fromJsonString(str, HashMap.class);
                }

                // If the last-period member set yields no portions, the current member set is used
                // instead.
                Map<String, String> hashMap = this.decomposeTaskService.getLastMember(memberMap);
                Map<String, BigDecimal> memberValueMap = this.decomposeTaskService.portionCells(modelCacheContext, value, hashMap, dimNumber, true, viewId);
                if (memberValueMap.isEmpty()) {
                    hashMap = new HashMap(memberMap);
                    memberValueMap = this.decomposeTaskService.portionCells(modelCacheContext, value, hashMap, dimNumber, true, viewId);
                }

                Map<String, String> valueMap = this.bigDecimalMapToStringMap(memberValueMap);
                apportionMap.put(String.valueOf(id), valueMap);
                this.getPageCache().put("lastPeriodMap", SerializationUtils.toJsonString(apportionMap));
            } else {
                String str = (String)this.getPageCache().get("avgMap");
                if (str != null) {
                    apportionMap = (Map)SerializationUtils.fromJsonString(str, HashMap.class);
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
     * Builds and saves a single root log for the task, with parent 0 and both value and change set
     * to the task value. It is returned in the same shape as queried rows.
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
     * Hides all DEC_DIM_NUM tab pages, then shows one per dimension in list order and titles it
     * with the dimension name. The list must not be longer than DEC_DIM_NUM.
     */
    private void initTabTitle(IFormView view, IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions) {
        Tab tab = (Tab) this.getView().getControl("tabap");

        int i;
        for(i = 1; i <= DecomposeConstant.DEC_DIM_NUM; ++i) {
            view.setVisible(false, new String[]{"dimenpage" + i});
        }

        for(i = 0; i < decDimensions.size(); ++i) {
            String dimNumber = ((DecDimension)decDimensions.get(i)).getDimNumber();
            Dimension dimension = modelCacheContext.getDimension(dimNumber);
            String tabKey = "dimenpage" + (i + 1);
            view.setVisible(true, new String[]{tabKey});
            TabPage tabPage = (TabPage) view.getControl(tabKey);
            tabPage.setText(new LocaleString(dimension.getName()));
        }

        this.getSchemeType();
        String firstTab = "dimenpage1";

        // "currentTab" is cleared so that no earlier tab is recorded when "dimenpage1" is
        // selected.
        this.getPageCache().remove("currentTab");
        tab.selectTab(firstTab);
        tab.activeTab(firstTab);
    }

    /**
     * Column "tab_decdim1" always shows the current dimension. The other dimensions follow in list
     * order, skipping the current one. For example, with A, B, C and B current, the columns are B,
     * A, C. The caller must write "thisDecDimensionCache" before calling this.
     */
    private void initTabDecDimen(IFormView view, IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions) {
        for(int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; ++i) {
            view.setVisible(false, new String[]{"tab_decdim" + i});
        }

        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("tree_entryentity");
        DecDimension thisDecDimension = (DecDimension) JSON.parseObject(this.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
        Dimension dimension = modelCacheContext.getDimension(thisDecDimension.getDimNumber());
        String decdimNum = "tab_decdim1";
        view.setVisible(true, new String[]{decdimNum});
        treeEntryGrid.setColumnProperty(decdimNum, "header", new LocaleString(dimension.getName()));
        int num = 1;

        for (DecDimension decDimension : decDimensions) {
            if (!StringUtils.equals(decDimension.getDimNumber(), thisDecDimension.getDimNumber())) {
                Dimension dimension1 = modelCacheContext.getDimension(decDimension.getDimNumber());
                String decdimKey1 = "tab_decdim" + (num + 1);
                view.setVisible(true, new String[]{"tab_decdim" + (num + 1)});
                treeEntryGrid.setColumnProperty(decdimKey1, "header", new LocaleString(dimension1.getName()));
                ++num;
            }
        }

    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        Control control = (Control)evt.getSource();
        if (control.getKey().equals("lefttree")) {
            this.queryLeftTreeNodeChildren(evt);
        } else if (control.getKey().equals("tree_entryentity")) {
            Long modelId = this.getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            int rowKey = evt.getRowKey();
            // Negative row keys are ignored.
            if (rowKey < 0) {
                return;
            }

            IDataModel dataModel = this.getModel();
            int entryRowCount = this.getModel().getEntryRowCount("tree_entryentity");
            DynamicObject obj = this.getModel().getEntryRowEntity("tree_entryentity", rowKey);
            long pid = obj.getLong("id");
            // Children sit directly after their parent. If the next row already has this row's id
            // as its pid, the children are loaded and nothing is added. When rowKey + 2 > count,
            // the row is the last one; for example, with 5 rows and rowKey 4 there is no next row.
            DynamicObject next = rowKey + 2 > entryRowCount ? null : this.getModel().getEntryRowEntity("tree_entryentity", rowKey + 1);
            if (next != null && next.getLong("pid") == pid && StringUtils.isNotEmpty(next.getString("id"))) {
                return;
            }

            String srcdimensionjson = obj.getString("tab_dimensionjson");
            Map<String, String> memberMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
            obj.getBigDecimal("tab_change");
            DecDimension decDimension = (DecDimension)JSON.parseObject(this.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
            String thisDecDimen = decDimension.getDimNumber();
            Long viewId = this.getViewId(modelCache, thisDecDimen);
            Member member = modelCache.getMember(thisDecDimen, this.decomposeTaskService.getMemberIdFromJson(modelCache, memberMap, thisDecDimen, viewId));
            // The root row's index is used both as the sum target for expansion and to set which
            // cells are enabled.
            int rootIndex = this.getRootIndex(rowKey);
            DynamicObject rootObj = this.getModel().getEntryRowEntity("tree_entryentity", rootIndex);
            DynamicObject row = this.getModel().getEntryRowEntity("tree_entryentity", rowKey);
            // Only one level is added here. The expand ids collected by this call are not used.
            this.expendOneLevel(dataModel, modelCache, member, memberMap, rowKey, row, rootObj, new LinkedList(), false);
            this.enableTreeEntryEntityCell(rootIndex, false);
            List<DecDimension> decDimensions = JSONArray.parseArray(this.getPageCache().get("thisDecdimensionjsonCache"), DecDimension.class);
            this.initTabRowDimen(modelCache, decDimensions, thisDecDimen);
            this.getView().updateView("tree_entryentity");
        }
    }

}
