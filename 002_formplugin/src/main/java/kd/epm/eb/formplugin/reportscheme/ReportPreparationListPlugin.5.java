package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener,ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, EbMembPerm, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener, MainPage{

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);


    /**
     * Returns 0 unless the org tab is current and a node other than "0" is focused. For example, a
     * focused node "12#345" gives 345. A blank id, the "0" root, another tab, or an id without '#'
     * all give 0.
     */
    protected long getLeftCurrentEntityId(){

        String focusNodeId = getFocusNodeId();
        String currentTab = getCurrentTab();
        if (StringUtils.isBlank(focusNodeId) ||
                StringUtils.equals(focusNodeId, "0") ||
                !StringUtils.equals(currentTab, "orgtab")) {
            return 0L;
        }

        // Org node ids have the form keyid#id, so the entity id is the second part and any further
        // parts are ignored.
        String[] split = focusNodeId.split("#");

        if(split.length < 2){
            return 0;
        }

        return IDUtils.toLong(split[1]);
    }


    private void switchLeftSplitContainer(Boolean showLeftSplit) {

        SplitContainer splitcontainerap = this.getControl("splitcontainerap1");

        // hidePanel takes a "hide" flag, so the show flag is negated.
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);

    }

    /**
     * 是否显示本页面左侧树
     *
     * @param showLeftTree true:显示。false：不显示
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {

        // The tree panels and the multi-report panel are always shown opposite each other.
        setItemvisible(showLeftTree, "splitpanelap2", "lefttreepanel","flexpanelap");

        setItemvisible(!showLeftTree, "multrptpanel");
        switchLeftSplitContainer(showLeftTree);

        if (showLeftTree) {
            this.selectRow();

            ISpreadContainer spreadContainer = new SpreadContainer(this.getView(), "report");
            // The spread is rebuilt as an empty workbook with no sheets. Its cached manager is
            // dropped so it is built again on the next open.
            spreadContainer.rebuildSpread("{\"version\": \"14.2.3\",\"sheetCount\": 0,\"customList\": []}");
            getPageCache().remove("spread_mananger_cache_key");

            getView().setVisible(false,BgTaskConstant.getInstance().getF7Keys());

            refreshReportList();
        }

    }

    /**
     * Re-applies selections made on earlier pages. The grid index is absolute: pageIndex * pageRow
     * + j. For example, cached page "3", 20 rows per page and local row 4 give row 44. With no
     * cached page number, page 0 is assumed.
     */
    public void selectRow(){
        //第一次加载时，将分页前的累计选择结果设置选中
        String totalSelect = getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            processIds =  (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
        int pageRow = control.getPageRow();
        int pageIndex = 0;
        String currentPageIndex = this.getPageCache().get("currentPageIndex");
        if(StringUtils.isNotEmpty(currentPageIndex)){
            pageIndex = Integer.parseInt(currentPageIndex) - 1;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("billlist_entity");
        List<Integer> containIndex = new ArrayList<>(16);


        for (int j = 0; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);
            if(dynamicObject != null){
                long processId = dynamicObject.getLong("process.id");
                if(processIds.contains(processId)){
                    //如果历史分页已经累计选择
                    containIndex.add(pageIndex * pageRow + j);
                }
            }

        }

        if(containIndex.size() > 0){
            int[] rows = new int[containIndex.size()];

            for (int i = 0; i < containIndex.size(); i++){
                rows[i] = containIndex.get(i);
            }

            // The first selected row becomes the focus row. With nothing to select, the entry
            // state is cleared so stale selections from another page do not remain.
            control.selectRows(rows, rows[0]);
        }else {
            control.clearEntryState();
        }
    }

    private boolean reportPanelIsVisible() {
        return getView().getControl("multrptpanel") != null;
    }


    private void updateReportStatus(){

        String processid = getPageCache().get("current_report_id");
        String orgViewId = getPageCache().get("CURRENT_ORG_VIEW");
        // The status is updated only when both cache entries exist. Both must hold numeric text.
        if(!kd.bos.util.StringUtils.isEmpty(processid)&&!kd.bos.util.StringUtils.isEmpty(orgViewId)){
            ApproveBillUtil.updateReportStatus(this.getModelId(), Long.parseLong(processid),Long.parseLong(orgViewId));
        }



    }

    public void auditRefresh(boolean isAudit){
        // An audit with unsaved changes only shows a tip and does not refresh.
        if (isAudit && this.isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。",
                    "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[0]));
        } else {
            this.clickRefresh();
        }
    }

    protected boolean isModified() {
        try {
            return this.getReportProcessPlugin() != null && this.getReportProcessPlugin().isModified();
        } catch (KDBizException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    private Long getVirtualReportProcess() {
        Long reportProcessId = this.getCurrentReportProcessId();
        // A different process is resolved only when the current one fails its status check and the
        // spread already has dimension members. It is then found from the page entity member plus
        // template, period, version, data type and scheme org view. If none is found,
        // checkVimReportProcessStatus supplies it. The result can be 0.
        if (!ReportProcessUtil.checkReportProcessStatus(reportProcessId) && this.getReportProcessPlugin() != null && this.getReportProcessPlugin().getSpreadManager() != null && this.getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers() != null) {
            Map<String, PageViewDimMember> pageViewDims = this.getReportProcessPlugin().getSpreadManager().getPageViewDims();
            if (pageViewDims != null && pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null) {
                PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
                if (pageViewDimMember != null) {
                    reportProcessId = ReportProcessUtil.getReportProcessId(this.getModelId(), this.getTemplateId(), pageViewDimMember.getNumber(), this.getPeriodId(), this.getVersionId(), this.getDataTypeId(), this.getSchemeOrgViewId());
                    if (reportProcessId == 0L) {
                        reportProcessId = ReportProcessUtil.checkVimReportProcessStatus(this.getModelId(), this.getTemplateId(), pageViewDimMember.getNumber(), this.getPeriodId(), this.getVersionId(), this.getDataTypeId(), this.getSchemeOrgViewId());
                    }

                }
            }
        }

        return reportProcessId;
    }

    private Boolean checkReportProcessStatus() {
        Long reportProcessId = this.getVirtualReportProcess();
        // An id of 0 means there is no process, so the check passes.
        if (reportProcessId != 0L) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId);
            if (StringUtils.equals(approveBillStatus, "B") || StringUtils.equals(approveBillStatus, "E")) {
                return false;
            }
        }

        return true;
    }

    private Boolean checkReportProcessStatusAndApproveEdit() {
        Long reportProcess = this.getVirtualReportProcess();
        if (reportProcess != 0L) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess);
            // Status "E" always blocks. Status "B" blocks unless approveEdit allows it for this
            // model and the parent view's app.
            if (StringUtils.equals(approveBillStatus, "E")) {
                return false;
            }

            if (StringUtils.equals(approveBillStatus, "B") && !CommonUtils.approveEdit(this.getModelId(), this.getView().getParentView().getFormShowParameter().getAppId())) {
                return false;
            }
        }

        return true;
    }

    private boolean canSaveReport() {
        //报表选择加锁（互斥锁）时不能保存
        if("true".equals(getPageCache().get("lockedbymutex"))){
            return false;
        }

        // For approval bills, only an auditor may save.
        if (this.getRptPluginCommonLogic().isApproveBill()) {
            return this.currentUserIsAuditor();
        }

        return true;
    }

    private boolean currentUserIsAuditor() {
        return this.getRptPluginCommonLogic().currentUserIsAuditor();
    }


    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    private void clearFilterConditionValue() {

        initSearchValue();
    }


    /**
     * 搜索树
     */
    private void searchTree(String text, String treeName, Map<String, TreeNode> treeNodesMap) {
        TreeView treeView = (TreeView) this.getControl(treeName);
        String rootNodeCache = (String) this.getPageCache().get(treeName);
        Map<Long, Member> memberMap = buildOrgMemberMap();
        if (rootNodeCache != null) {
            TreeNode root = (TreeNode) SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            List<TreeNode> hitNode = new ArrayList<>(16);
            root.getTreeNodeListByText(hitNode, text, 999);
            SearchResult result = null;

            // 按名称未命中时按长编码搜索
            if (CollectionUtils.isEmpty(hitNode)) {
                searchTreeByNumber(root, hitNode, text);
            }

            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                TreeNode next = result.next(1);
                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    this.cacheTemplateEntityId(next.getId());
                }

                expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap, memberMap);
                treeView.focusNode(next);
                this.searchRenderReportList();

                // Export and batch import are enabled and shown only on the org tab.
                this.getView().setEnable(getCurrentTab().equals("orgtab"), new String[]{"btn_export_data", "btn_batch_import_data"});
                this.getView().setVisible(getCurrentTab().equals("orgtab"), new String[]{"btn_export_data", "btn_batch_import_data"});
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。",
                        "TemplateUserPermPlugin_5", "epm-eb-formplugin", new Object[0]));
            }

            // The entry is written even when nothing matched, so the previous search result for
            // this tree is replaced.
            this.getPageCache().put(treeName + "search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }


    private void searchTreeByNumber(TreeNode root, List<TreeNode> hitNode, String text) {
        if (StringUtils.isNotBlank(root.getLongNumber()) && root.getLongNumber().contains(text)) {
            hitNode.add(root);
        }

        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                searchTreeByNumber(child, hitNode, text);
            }
        }
    }


    /**
     * @param treeView
     * @param rootNode    如果位当前节点的parent ，则rootNode 为null
     * @param treeName
     * @param node
     * @param treeNodesMap
     */
    private void expandSearchTreeNode(TreeView treeView,  TreeNode rootNode, String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap, Map<Long, Member> memberMap) {

        // The recursion ends at a node without a parent id.
        if (node == null || treeView == null || StringUtils.isEmpty(node.getParentid()) || treeNodesMap == null) {
            return;
        }

    /**
     * 展开到第一层
     *
     */
        if(rootNode!=null){
            treeView.expand(rootNode.getId());
        }

        /**
         * keyid
         */
        Object data = node.getData();
        /**
         * 缓存parent
         */
        String cacheKey = node.getParentid();

        // On the org tree, parent entries are cached under keyid#parentid, matching the node id
        // form.
        if ("orgtree".equals(treeName)) {
            cacheKey = data.toString() + "#" + cacheKey;
        }

        /**
         * 优先展示node
         */

        treeView.expand(node.getId());

        TreeNode parentNode = treeNodesMap.get(cacheKey);

        // 如果从缓存中可以查到父节点，则直接展开父节点
        if (parentNode != null) {
            treeView.expand(parentNode.getId());
            this.expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap,  memberMap);
        } else {
            //如果从缓存中查不到父节点，则单独处理
            if (!"orgtree".equals(treeName)) {
                return;
            }

            /**
             * 注意：此处的数据：id为keyid#id ；parentid为id
             */
            String nodeId = node.getId();

            if (StringUtils.isBlank(nodeId)) {
                return;
            }

            String[] split = nodeId.split("#");

            if (split.length < 2) {
                return;
            }

            /**
             * 查找父组织
             */
            Member member = memberMap.get(IDUtils.toLong(split[1]));
            // When the parent is not in the map, only the org tree falls back to the member
            // hierarchy. The parent node is then looked up under the same key prefix plus the
            // parent org id.
            Member orgParentMember = this.getOrgParentMember(member, memberMap);

            /*如果父组织为空，退出*/
            if (orgParentMember != null) {

                parentNode = treeNodesMap.get(split[0] + "#" + orgParentMember.getId());

                /*如果父组织节点不为空，则展开*/
                if (parentNode != null) {
                    treeView.expand(parentNode.getId());

                    /*递归父组织*/
                    this.expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
                }
            }

        }

    }



    /**
     * 删除分录所有数据
     */
    private void deleteEntryData() {
        // 面板控件获取
        MyEntryGridControl entryGridControl = (MyEntryGridControl) getControl("billlist_entity");
        entryGridControl.deleteEntryData();
    }

    // 绘制列表数据
    private void renderList() {

        // 清空已有的数据
        this.deleteEntryData();

        // 面板控件获取
        MyEntryGridControl entryGridControl = (MyEntryGridControl) getControl("billlist_entity");

        // A fresh render always starts from page 1, so the first page of ids is loaded.
        entryGridControl.getEntryState().setCurrentPageIndex(1);
        int pageRow = entryGridControl.getPageRow();

        //加载第一页的记录
        List<Long> reportProcessIdList = this.initReportProcessList(1, pageRow);

        int rowCount = getReportPreparationListLocalSmall().getTotalRowCount();
        int pageSize = reportProcessIdList.size();

        // With no rows, the pager is reset to zero and the view refreshed. No row is selected and
        // no colours are applied.
        if(pageSize == 0){
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            this.getView().updateView("billlist_entity");
            return ;
        }
        Set<Long> ids = new HashSet<>(reportProcessIdList);
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(ids);

        // The page info is set inside beginInit/endInit so that resizing the entry does not fire
        // field change events.
        getModel().beginInit();
        entryGridControl.setEntryPageInfo(pageSize, 0, 0);
        getModel().endInit();

        // 初始化期间不触发字段联动事件
        getModel().beginInit();
        // 循环加载列表行数据
        Map<String, Set<Integer>> map = new HashMap<>(16);
        int i = 0;

        entryGridControl.renderEntryByPage(reportProcessDynamicList);

        for (DynamicObject processObj : reportProcessDynamicList) {
            String statusStr = processObj.getString("status");
            // getOrDefault hands back a fresh set that is not yet in the map. It is stored only
            // while still empty. A set already in the map always holds at least one index, so it
            // is never put again.
            Set<Integer> statusSet = map.getOrDefault(statusStr,new HashSet<>(16));
            if (statusSet.isEmpty()) {
                map.put(statusStr,statusSet);
            }

            // i is the row index within the current page. It matches the order in which
            // reportProcessDynamicList was rendered, which keeps the status colours on the right
            // rows.
            statusSet.add(i++);
        }
        // rowCount is the total across all pages and drives the pager. pageSize is only the number
        // of rows loaded for page 1.
        entryGridControl.setEntryPageInfo(pageSize, rowCount, 0);
        getModel().endInit();
        getModel().updateCache();
        setStateColor(map);
        getView().updateView("billlist_entity");

        entryGridControl.selectRow(0);
    }

    /**
     * 设置状态颜色
     * @param map {"0":[0,1,2,4,5],"1":[3]}
     */
    private void setStateColor(Map<String, Set<Integer>> map){

        if(map == null || map.isEmpty()){
            return;
        }
        Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
        List<CellStyle> styleList = new ArrayList<>(16);
        for(Map.Entry<String, Set<Integer>> set : entries){
            String key = set.getKey();
            // A one-element array lets the lambda read the colour chosen in the branches.
            // UNPREPARED maps to COLOR[0], COMPLETED to COLOR[1], and any other status to
            // COLOR[2].
            final String[] color = {""};
            if(BgTaskStateEnum.UNPREPARED.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[0];
            }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[1];
            }else {
                color[0] = BgConstant.COLOR[2];
            }

            set.getValue().forEach(it -> {
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(it);
                style.setForeColor(color[0]);

                styleList.add(style);
            });
        }

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billlist_entity");
        entryGrid.setCellStyle(styleList);
    }


    private void sortReportProcessesByTemplateNumber(List<ReportProcess> reportProcesses){
        Map<Long, Integer> orgSeqMap = getOrgSeqOfDeep();

        Set<Long> ids = reportProcesses.stream().map(ReportProcess::getId).collect(Collectors.toSet());
        Map<Long, String> templateIdNumberMap = buildTemplateIdNumberMap(ids);
        // Rows of the same entity are ordered by template number, ignoring case. Rows of different
        // entities are ordered by the entity's position in getOrgSeqOfDeep. If either lookup is
        // missing, -1 is returned.
        reportProcesses.sort(new Comparator<ReportProcess>() {
            @Override
            public int compare(ReportProcess o1, ReportProcess o2) {

                int seq = -1;

                Long orgEntity1 = o1.getEntityId();
                Long orgEntity2 = o2.getEntityId();

                if(orgEntity1.compareTo(orgEntity2) == 0){
                    //模板升序
                    String templateNumber1 = templateIdNumberMap.get(o1.getTemplateId());
                    String templateNumber2 = templateIdNumberMap.get(o2.getTemplateId());

                    if(templateNumber1 == null || templateNumber2 == null){
                        return seq;
                    }

                    seq = templateNumber1.compareToIgnoreCase(templateNumber2);
                }else {

                    //组织向下钻取序号升序
                    Integer orgSeq1 = orgSeqMap.get(orgEntity1);
                    Integer orgSeq2 = orgSeqMap.get(orgEntity2);

                    if(orgSeq1 == null || orgSeq2 == null){
                        return seq;
                    }
                    // Both values are list indexes, so the subtraction cannot overflow. For
                    // example, positions 3 and 7 give -4, and the first row sorts ahead.
                    seq = orgSeq1-orgSeq2;
                }
               return seq;
           }
        });
    }


    private Map<Long, Integer> orgSeqOfDeep = null;


    /**
     * The map is computed once per plugin instance and then reused. Each value is the member's
     * index in the full sorted entity list, so gaps remain where members are skipped. For example,
     * in [A,B,C] with only A and C in the entity set, the result is A:0 and C:2. When the cache
     * helper is null, the empty map is kept and never rebuilt.
     */
    public Map<Long, Integer> getOrgSeqOfDeep() {
        if (orgSeqOfDeep != null) {
            return orgSeqOfDeep;
        }

        orgSeqOfDeep = new HashMap<>(16);

        IModelCacheHelper iModelCacheHelper = this.getModelCacheHelper();

        if(iModelCacheHelper == null){
            return orgSeqOfDeep;
        }

        List<Member> memberSort = iModelCacheHelper.getMemberSort(
                SysDimensionEnum.Entity.getNumber(), (Long)this.getOrgViewId(),
                SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex()
        );

        if (CollectionUtils.isNotEmpty(memberSort)) {
            for (int i = 0; i < memberSort.size(); i++) {
                Member member = memberSort.get(i);
                Long memberId = member.getId();
                if (!getReportPreparationListLocal().getEntityIdSet().contains(memberId)) {
                    continue;
                }

                orgSeqOfDeep.put(memberId, i);
            }
        }

        return orgSeqOfDeep;
    }

    /**
     * An empty id set returns an empty map without querying. The map is keyed by template id, so
     * several processes sharing a template write the same entry.
     */
    private Map<Long,String> buildTemplateIdNumberMap(Set<Long> reportProcessIds){
        Map<Long, String> templateIdNumberMap = new HashMap<>(16);

        if(CollectionUtils.isEmpty(reportProcessIds)){
            return templateIdNumberMap;
        }

        MyEntryGridControl entryGridControl = (MyEntryGridControl) getControl("billlist_entity");
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(reportProcessIds);



        for(DynamicObject value : reportProcessDynamicList){
            templateIdNumberMap.put(value.getLong("template.id"),value.getString("template.number"));
        }
        return templateIdNumberMap;
    }


    private IFormView formView;
    private IDataModel dataModel;
    private IPageCache pageCache;


    protected ReportPreparationListLocal reportPreparationListLocal;

    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

}
