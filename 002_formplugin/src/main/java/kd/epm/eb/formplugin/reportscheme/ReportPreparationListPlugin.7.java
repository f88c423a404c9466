package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage {

    private AbstractReportPlugin abstractReportPlugin = null;
    private ReportPreparationListHelper reportPreparationListHelper = null;
    private Map<Long, Set<Long>> entityIdQuoteInTemplate;

    private IModelCacheHelper modelCacheHelper = null;
    private IFormView formView;
    private IDataModel dataModel;
    private IPageCache pageCache;

    @Override
    public Long getModelId() {
        String modelidStr = this.getPageCache().get("modelid");
        if(StringUtils.isNotEmpty(modelidStr)){
            Long modelId = IDUtils.toLong(modelidStr);
            // A cached model id that parses to empty opens the "select a model" tip and returns 0L
            // rather than null. Callers test the result with IDUtils.isEmptyLong.
            if(IDUtils.isEmptyLong(modelId)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
                ExecuteAnalyseUtil.getInstance().openTipPage(
                        ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin"), this.getView(),
                        closeCallBack);
                return 0L;
            }else {
                return modelId;
            }
        }else {
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
            if(IDUtils.isEmptyLong(modelId)){
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
                ExecuteAnalyseUtil.getInstance().openTipPage(
                        ResManager.loadKDString("请先选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin"), this.getView(),
                        closeCallBack);
                return 0L;
            }else {
                // Only a non-empty model id is cached, so an empty selection is retried on the
                // next call.
                this.getPageCache().put("modelid", modelId + "");
                return modelId;
            }
        }
    }

    /**
     * 刷新按钮事件
     */
    @Override
    public void clickRefresh() {
        this.workFlowStatusChanged();
    }

    @Override
    public void workFlowStatusChanged() {
        // The report list is refreshed first. The right-hand panel is then reloaded through a
        // synthetic "refresh" item click, but only while it is visible.
        this.refreshReportList();

        //判断右侧模板分录是否存在
        Boolean reportpanelexit = this.reportPanelIsVisible();
        if (reportpanelexit) {
            // 刷新右侧本分录
            this.itemClick(new ItemClickEvent(this, "refresh", ""));
        }

    }

    @Override
    public QFilter setEntityFilter() {
        Long current_org = IDUtils.toLong(this.getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(this.getPageCache().get("current_rpt"));
        Long schemeAssignId = IDUtils.toLong(this.getPageCache().get("current_processid"));
        QFilter qFilter = null;
        // The filter stays null unless both an org and a template are cached. When the template
        // has no org range, only the model condition applies.
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model", "=", this.getModelId());

            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(this.getModelId(), templateId, schemeAssignId, ProcessTypeEnum.REPORT);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                // The current org always passes the filter, even when its number is outside the
                // template's org range.
                QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // The plugin is rebuilt when the cached report type no longer fits the held instance, for
        // example after switching from a dynamic to a fixed template.
        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
            initReportPlugin(this.getPageCache().get("current_rpt_type"));
        }
        return abstractReportPlugin;
    }

    private boolean matchPluginType(final AbstractReportPlugin plugin) {
        String rpt_type = null;
        // A missing plugin or an uncached report type counts as a match. In that case the caller
        // decides on rebuilding from the null check alone.
        if (plugin == null || (rpt_type = this.getPageCache().get("current_rpt_type")) == null) {
            return true;
        }
        if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
            return plugin instanceof DynamicReportProcess;
        } else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
            return plugin instanceof FixReportProcess;
        } else {
            // Report types other than dynamic and fixed keep whatever plugin is already held.
            return true;
        }
    }

    private void cacheEnterPageFrom(EnterPageFromEnum enterPageFromEnum) {
        this.getPageCache().put("enterPageFrom", enterPageFromEnum.getCode());
    }

    public void initTreeData() {

        // Approval bills and entry from the relation graph take entity and template ids from the
        // approval's report processes instead of the scheme assignment.
        if (!isApproveBill() && !isFromRelationGraph()) {
            // 1 查询当前所有单位
            Boolean assigned = this.checkSchemeAssign();
            // Without a scheme assignment the cached entity and template sets are left untouched.
            if (!assigned) {
                return;
            }

            ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();
            Long modelId = this.getModelId();
            Long schemeId = this.getSchemeId();
            Long dataSetId = this.getSchemeBizRange();
            Long entityViewId = this.getSchemeOrgViewId();
            Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId, dataSetId, entityViewId);


            // 2 查询所有单位下的所有模板
            if (entityIdQuoteInTemplate == null) {
                // The map is created once and reused on later calls.
                entityIdQuoteInTemplate = new HashMap<>(16);

            }
            Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId, entityViewId, entityTreeIdSet, entityIdQuoteInTemplate);
            //缓存2集合

            this.getReportPreparationListLocal().setEntityIdSet(entityTreeIdSet);
            this.getReportPreparationListLocal().setTemplateIdSet(templateTreeIdSet);
        } else {
            List<ReportProcess> reportProcessFromApprove = getReportProcessFromApprove(null);
            Set<Long> entityIdFromApprove = new HashSet<>(16);
            Set<Long> templateIdFromApprove = new HashSet<>(16);
            for (ReportProcess reportProcess : reportProcessFromApprove) {
                entityIdFromApprove.add(reportProcess.getEntityId());
                templateIdFromApprove.add(reportProcess.getTemplateId());
            }
            this.getReportPreparationListLocal().setEntityIdSet(entityIdFromApprove);
            this.getReportPreparationListLocal().setTemplateIdSet(templateIdFromApprove);
        }
    }


    private Integer getCurrentEntityCount() {
        long leftCurrentEntityId = this.getLeftCurrentEntityId();
        Set<Long> currentEntityAllRange = this.getReportPreparationListHelper().parseEntityRangeIdSet(getModelCacheHelper(), getSchemeOrgViewId(), leftCurrentEntityId, RangeEnum.ALL.getIndex());
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        int count = 0;
        // Counts only the entities in the full range under the selected left node that are also in
        // the cached entity set.
        for (Long entityId : currentEntityAllRange) {
            if (entityIdSet.contains(entityId)) {
                count++;
            }
        }
        return count;
    }

    private void buildLeftTree() {
        if (StringUtils.equals("orgtab", this.getCurrentTab())) {
            buildOrgTree();
        } else {
            buildTemplateTree();
        }
    }


    /**
     * With this constructor the view, model and cache fields stay null, so the getters below fall
     * back to the framework's own instances.
     */
    public ReportPreparationListPlugin() {
    }

    /**
     * The supplied view, model and cache replace the framework ones in getView, getModel and
     * getPageCache. This lets the plugin run against a form it is not attached to.
     */
    public ReportPreparationListPlugin(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
        this.formView = formView;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    @Override
    public IPageCache getPageCache() {
        if (pageCache != null) {
            return pageCache;
        }
        return super.getPageCache();
    }

    @Override
    protected IDataModel getModel() {
        if (dataModel != null) {
            return dataModel;
        }
        return super.getModel();
    }

    @Override
    public IFormView getView() {
        if (formView != null) {
            return formView;
        }
        return super.getView();
    }

    public List<ReportProcess> getCurrentEntityAllReportProcessList() {
        Set<Long> templateIds = this.getReportPreparationListLocal().getTemplateIdSet();
        List<ReportProcess> currentEntityAllReportProcess = this.getReportPreparationListHelper().getCurrentEntityAllReportProcess(
                getModelId(), getPeriodId(), getDataTypeId(), getVersionId(),
                this.getModelCacheHelper(), getSchemeOrgViewId(),
                getSchemeId(), getLeftCurrentEntityId(), templateIds
        );
        return currentEntityAllReportProcess;
    }

    public List<Long> initReportProcessList(int startPage, int pageSize) {

        List<Long> reportProcessIdByPage = new ArrayList<Long>(16);

        QFilter qFilter = this.filterReportProcessListByFilter();
        Long modelId = getModelId();
        Long templateId;
        Set<Long> quoteTemplateIdSetInPageDim = this.getReportPreparationListHelper().getQuoteTemplateIdSetInPageDim(this.getModelCacheHelper(), modelId);

        Map<Long, Set<Object>> templateEntityRangeMap = this.getTemplateEntityPermHelper().getTemplateEntityRangeMap(getSchemeId());
        Long reportProcessId;
        // Each guard below returns the same empty list, so an unselected model, period, data type
        // or version shows an empty page rather than failing.
        if (templateEntityRangeMap == null) {
            return reportProcessIdByPage;
        }
        Long periodId = this.getPeriodId();
        Long dataTypeId = this.getDataTypeId();
        Long versionId = this.getVersionId();
        if (IDUtils.isEmptyLong(modelId)) {
            return reportProcessIdByPage;
        }
        if (IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) || IDUtils.isEmptyLong(versionId)) {
            return reportProcessIdByPage;
        }
        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        if (CollectionUtils.isEmpty(templateIdSet) || CollectionUtils.isEmpty(entityIdSet)) {
            return reportProcessIdByPage;
        }
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        if (modelCacheHelper == null) {
            return reportProcessIdByPage;
        }
        String currentTab = this.getCurrentTab();
        Set<Long> filterTemplateIds;
        Set<Long> filterEntityIds;

        Set<Long> currentLeftEntityIds = this.getReportPreparationListLocalSmall().getCurrentLeftEntityIds();
        if ("orgtab".equals(currentTab)) {
            // 按单位
            if (CollectionUtils.isEmpty(currentLeftEntityIds)) {
                Boolean isAllNode = this.getOrgAllChildChkValue();
                currentLeftEntityIds = new HashSet<Long>(getLeftTreeNodeIds(isAllNode));
                this.getReportPreparationListLocalSmall().setCurrentLeftEntityIds(currentLeftEntityIds);
            }
            if (CollectionUtils.isEmpty(currentLeftEntityIds)) {
                return reportProcessIdByPage;
            }
            filterEntityIds = currentLeftEntityIds;
            filterTemplateIds = new HashSet<Long>(16);
            filterTemplateIds.addAll(templateIdSet);

            TreeView orgTree = this.getControl("templatecatalogtree");
            Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
            // The template list depends on a focused node in the tree; with no focus the page is
            // empty.
            if (focusNode == null || focusNode.size() == 0) {
                return reportProcessIdByPage;
            }
            String id = String.valueOf(focusNode.get("id"));
            cacheTemplateEntityId(id);

            String templateEntityIdStr = this.getPageCache().get("templateEntityIds");

            // When entity-to-template ids are cached, only templates linked to the selected unit
            // remain.
            if(StringUtils.isNotEmpty(templateEntityIdStr)){
                // 根据当前左侧选中的单位找到关联的报表
                Set<Long> ids = SerializationUtils.deSerializeFromBase64(templateEntityIdStr);
                filterTemplateIds = filterTemplateIds.stream().filter(ids::contains).collect(Collectors.toSet());
            }
        } else {

            // 按模板
            filterEntityIds = currentLeftEntityIds;
            // On the template tab the entity filter is widened with every cached entity id, while
            // the templates come from the left tree selection only.
            filterTemplateIds = new HashSet<Long>(getLeftTreeNodeIds(false));
            if (CollectionUtils.isEmpty(filterTemplateIds)) {
                return reportProcessIdByPage;
            }

            if (CollectionUtils.isEmpty(filterEntityIds)) {
                filterEntityIds = new HashSet<Long>(16);
            }
            filterEntityIds.addAll(entityIdSet);
        }

        if (!isApproveBill() && !isFromRelationGraph()) {
            reportProcessIdByPage = getReportProcessIdListByPage(modelId, periodId, versionId, dataTypeId, startPage, pageSize, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap, quoteTemplateIdSetInPageDim);
        } else {
            int totalRowCount = 0;
            // Rows are grouped per entity. The LinkedHashMap keeps entities in the order the
            // approval returned them, and each row records its process id and template.
            Map<Long, List<Map<String, Long>>> entityRowMap = new LinkedHashMap<>(16);
            List<ReportProcess> reportProcessFromApprove = getReportProcessFromApprove(qFilter);
            for (ReportProcess rp : reportProcessFromApprove) {
                Long entityId = rp.getEntityId();
                templateId = rp.getTemplateId();
                reportProcessId = rp.getId();
                if (filterEntityIds.contains(rp.getEntityId()) && filterTemplateIds.contains(templateId)) {
                    List<Map<String, Long>> entityMapList = entityRowMap.computeIfAbsent(entityId, t -> new ArrayList<>(16));
                    Map<String, Long> stringLongMap = new LinkedHashMap<>(16);
                    stringLongMap.put("id", reportProcessId);
                    stringLongMap.put("template", templateId);
                    entityMapList.add(stringLongMap);
                    totalRowCount++;
                }
            }
            // The total counts only the rows that passed both the entity and the template filter,
            // before paging.
            this.getReportPreparationListLocalSmall().setTotalRowCount(totalRowCount);

            // The entity-to-template map is computed only when it is empty, so a value from an
            // earlier call is reused.
            if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
                entityIdQuoteInTemplate = this.getReportPreparationListHelper().entityIdQuoteInTemplate(filterTemplateIds, modelCacheHelper, getSchemeId(), getSchemeOrgViewId(), modelId);
            }

            reportProcessIdByPage = this.getOrgTabReportProcessIdListByPage(startPage, pageSize, filterEntityIds, entityRowMap, templateEntityRangeMap, quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate);

        }


        return reportProcessIdByPage;
    }

    private List<Long[]> queryReportProcessList(Long modelId, Long periodId, Long versionId, Long dataTypeId,
                                                Set<Long> filterTemplateIds, Set<Long> filterEntityIds, QFilter qFilter) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("version", "=", versionId);
        filter.and("datatype", "=", dataTypeId);
        if (CollectionUtils.isNotEmpty(filterTemplateIds)) {
            // A single id uses "=" instead of "in". An empty set adds no condition, so all values
            // of that field match.
            if (filterTemplateIds.size() == 1) {
                List<Long> temp = new ArrayList<>(filterTemplateIds);
                filter.and("template", "=", temp.get(0));
            } else {
                filter.and("template", "in", filterTemplateIds);
            }
        }
        if (CollectionUtils.isNotEmpty(filterEntityIds)) {
            if (filterEntityIds.size() == 1) {
                List<Long> temp = new ArrayList<>(filterEntityIds);
                filter.and("entity", "=", temp.get(0));
            } else {
                filter.and("entity", "in", filterEntityIds);
            }
        }
        if (qFilter != null) {
            filter.and(qFilter);
        }

        List<Long[]> ids = new LinkedList<>();

        // Each row becomes {id, entity, template}, ordered by template number.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryReportProcessList", "eb_reportprocess", "id, entity, template",
                filter.toArray(), "template.number asc")) {
            if (ds != null) {
                ds.forEach(row -> ids.add(new Long[]{row.getLong(0), row.getLong(1), row.getLong(2)}));
            }
        }

        return ids;
    }

    private List<List<Long>> divideCollectionToPart(List<Long> entitySortIds) {
        int countInPart = 0;
        List<List<Long>> partList = new ArrayList<>(16);
        List<Long> part = new ArrayList<>(16);
        partList.add(part);
        // Inputs under 2100 ids stay in one part; larger inputs are cut into parts of 2000. For
        // example, 2050 ids give one part of 2050, and 4500 ids give parts of 2000, 2000 and 500.
        // An empty input still returns one empty part, so callers always get at least one part.
        if (entitySortIds.size() < 2100) {
            part.addAll(entitySortIds);
        } else {
            // 每组最多2000个
            int partSize = 2000;
            for (Long filterEntityId : entitySortIds) {
                if (countInPart < partSize) {
                    part.add(filterEntityId);
                } else {
                    // The id that overflows a full part starts the next one. The counter becomes 1
                    // after the increment below, so each following part also holds 2000.
                    countInPart = 0;
                    part = new ArrayList<Long>(16);
                    part.add(filterEntityId);
                    partList.add(part);
                }
                countInPart++;
            }
        }
        return partList;
    }

}
