package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener,
        MainPage {
    private Map<Long, Set<Long>> entityIdQuoteInTemplate;

    private IModelCacheHelper modelCacheHelper = null;

    private Map<Long, Integer> orgSeqOfDeep = null;
    protected ReportPreparationListLocal reportPreparationListLocal;
    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    private List<Long> queryReportProcessByThreadPool(int startPage, int pageSize, Long modelId, Long periodId,
            Long versionId, Long dataTypeId, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter,
            Map<Long, Set<Object>> templateEntityRangeMap, Set<Long> quoteTemplateIdSetInPageDim, boolean isEntityTab) {
        List<Long> reportProcessIdByPage = new ArrayList<>(16);
        // Once filled, the field is reused by later calls on this instance whatever
        // filterTemplateIds is passed. The page cache entry is keyed by the set's hashCode, so
        // equal template sets share one computed map across requests.
        if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
            String entityIdQuoteInTemplateStr = getPageCache().get("filterTemplateIds" + filterTemplateIds.hashCode());
            if (StringUtils.isNotEmpty(entityIdQuoteInTemplateStr)) {
                entityIdQuoteInTemplate = (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(entityIdQuoteInTemplateStr);
            } else {
                entityIdQuoteInTemplate = getReportPreparationListHelper().entityIdQuoteInTemplate(filterTemplateIds, modelCacheHelper,
                        getSchemeId(), getSchemeOrgViewId(), modelId);
                getPageCache().put("filterTemplateIds" + filterTemplateIds.hashCode(), SerializationUtils.serializeToBase64(entityIdQuoteInTemplate));
            }
        }
        // 分成若干组，避免一次性查询太多数据
        List<List<Long>> partList;
        if (isEntityTab) {
            Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
            // Entities are ordered by their getOrgSeqOfDeep sequence. Step 2.2 walks each chunk in
            // this order, so rows on the page follow it.
            List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
                int seq = -1;
                Integer orgSeq1 = orgSeqOfDeep.get(o1);
                Integer orgSeq2 = orgSeqOfDeep.get(o2);
                if (orgSeq1 != null && orgSeq2 != null) {
                    seq = orgSeq1 - orgSeq2;
                }
                return seq;
            }).collect(Collectors.toList());
            partList = divideCollectionToPart(entitySortIds);
        } else {
            partList = divideCollectionToPart(new ArrayList<>(filterEntityIds));
        }

        Map<String, Boolean> canAddReportProcessMap = null;
        String canAddReportProcessMapStr = getPageCache().get("canAddReportProcessMap");
        if (StringUtils.isNotEmpty(canAddReportProcessMapStr)) {
            canAddReportProcessMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(canAddReportProcessMapStr, Map.class);
        } else {
            canAddReportProcessMap = new HashMap<>(16);
        }
        int canAddReportProcessMapSize = canAddReportProcessMap.size();

        int rowIndex = 0;
        // Rows are counted across the whole filtered result, so with startPage 3 and pageSize 20
        // the rows before index 40 are skipped and the page takes rows from index 40 on.
        int startRowIndex = (startPage - 1) * pageSize;// 起始查询的行
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);// 主体成员范围缓存
        for (List<Long> longs : partList) {
            // Stop fetching further chunks as soon as the page is full.
            if (reportProcessIdByPage.size() == pageSize) {
                break;
            }
            Set<Long> entityIds = new HashSet<>(longs);
            // 1.查询所有%s_reportprocess
            List<Long[]> dynamicObjects = queryReportProcessList(modelId, periodId, versionId, dataTypeId, filterTemplateIds, entityIds, qFilter);
            rowIndex += dynamicObjects.size();
            // A chunk that ends before startRowIndex is skipped whole, with its raw query row
            // count added and no permission checks run. For example, with startRowIndex 40, a
            // 30-row chunk leaves rowIndex at 30 and is skipped. A following 25-row chunk reaches
            // 55, so rowIndex goes back to 30 and that chunk is walked row by row.
            if (rowIndex >= startRowIndex) {
                rowIndex -= dynamicObjects.size();
            } else {// 如果startRowIndex本轮不够则提前下一轮
                continue;
            }
            // 2.如果是主体视角，需要 deal orgtemp 数据;--- 不管是主体视角 还是模板视角
            if (isEntityTab) {
                // 2.1.根据缓存的主体顺序，这里按照主体 组装成list，方便后面分页获取
                Map<Long, List<Map<String, Long>>> entityListMap = new HashMap<>(16);
                // Each row is id, entity, template. Rows are grouped by entity, keeping the query
                // order within each entity.
                for (Long[] ids : dynamicObjects) {// id,entity,template
                    long id = ids[0];
                    long entity = ids[1];
                    long template = ids[2];
                    List<Map<String, Long>> maps = entityListMap.computeIfAbsent(entity, t -> new ArrayList<>(16));
                    Map<String, Long> map = new HashMap<>(16);
                    map.put("id", id);
                    map.put("template", template);
                    maps.add(map);
                }
                // 2.2. 分页
                // 获取主体的顺序
                for (Long entityId : longs) {
                    if (reportProcessIdByPage.size() == pageSize) {
                        break;
                    }
                    List<Map<String, Long>> maps = entityListMap.get(entityId);
                    if (CollectionUtils.isEmpty(maps)) {
                        continue;
                    }
                    for (Map<String, Long> map : maps) {
                        if (reportProcessIdByPage.size() == pageSize) {
                            break;
                        }
                        long id = map.get("id");
                        long template = map.get("template");
                        // Results are memoised per "template_entity" key in the page-cached map,
                        // so each pair is checked at most once across page requests.
                        Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(template + "_" + entityId, f -> getReportPreparationListHelper().canAddReportProcess(
                                templateEntityRangeMap, template,
                                entityId, quoteTemplateIdSetInPageDim,
                                entityIdQuoteInTemplate,
                                getModelCacheHelper(),
                                getSchemeOrgViewId(),
                                entityRangeCache));
                        // Every row advances rowIndex exactly once. A row is collected only when
                        // it passes canAddReportProcess and its index has reached startRowIndex.
                        if (canAddReportProcess) {
                            if (rowIndex < startRowIndex) {
                                rowIndex++;
                                continue;
                            }
                            reportProcessIdByPage.add(id);
                        }
                        rowIndex++;
                    }
                }
            } else {
                for (Long[] ids : dynamicObjects) {
                    if (reportProcessIdByPage.size() == pageSize) {
                        break;
                    }
                    long id = ids[0];
                    long entity = ids[1];
                    long template = ids[2];
                    Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(template + "_" + entity, f -> getReportPreparationListHelper().canAddReportProcess(
                            templateEntityRangeMap, template, entity,
                            quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate,
                            getModelCacheHelper(),
                            getSchemeOrgViewId(),
                            entityRangeCache));
                    if (canAddReportProcess) {
                        if (rowIndex < startRowIndex) {
                            rowIndex++;
                            continue;
                        }
                        reportProcessIdByPage.add(id);
                    }
                    rowIndex++;
                }
            }
            // Yields between chunks. An interrupt is swallowed here, which clears the thread's
            // interrupt status, and the loop goes on.
            try {
                Thread.sleep(0);
            } catch (InterruptedException ignored) {
            }
        }
        // The map is written back to the page cache only when new pairs were checked in this call,
        // which saves a serialisation on repeat requests.
        if (canAddReportProcessMapSize != canAddReportProcessMap.size()) {
            getPageCache().put("canAddReportProcessMap", SerializationUtils.toJsonString(canAddReportProcessMap));
        }
        // This is entity count times template count, for example 5 entities by 4 templates gives
        // 20. It is not the number of rows that passed the filters.
        int totalRow = filterEntityIds.size() * filterTemplateIds.size();
        // 设置总数
        getReportPreparationListLocalSmall().setTotalRowCount(totalRow);
        return reportProcessIdByPage;
    }


    private List<Long> getReportProcessIdListByPage(Long modelId, Long periodId, Long versionId, Long dataTypeId, int startPage, int pageSize, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter, Map<Long, Set<Object>> templateEntityRangeMap, Set<Long> quoteTemplateIdSetInPageDim) {
        // The "orgtab" tab is the entity view; any other tab lists rows in query order.
        if ("orgtab".equals(getCurrentTab())) {// 视角为主体
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId, dataTypeId, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap, quoteTemplateIdSetInPageDim, true);
        } else {
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId, dataTypeId, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap, quoteTemplateIdSetInPageDim, false);
        }
    }


    /**
     * 主体视角：分页获取
     *
     * @param startPage                   起始分页
     * @param pageSize                    每页行数
     * @param filterEntityIds             过滤后的主体
     * @param entityRowMap                Map<主体,List<Map<"id"/"template", 值>>>
     * @param templateEntityRangeMap      模板的主体范围
     * @param quoteTemplateIdSetInPageDim 页面维引用的模板
     * @param entityIdQuoteInTemplate     模板引用的主体
     * @return 当前页的报表流程ID
     */
    private List<Long> getOrgTabReportProcessIdListByPage(int startPage, int pageSize, Set<Long> filterEntityIds, Map<Long, List<Map<String, Long>>> entityRowMap, Map<Long, Set<Object>> templateEntityRangeMap, Set<Long> quoteTemplateIdSetInPageDim, Map<Long, Set<Long>> entityIdQuoteInTemplate) {
        List<Long> reportProcessIdByPage = new ArrayList<>(16);
        // This starts at -1 and is pre-incremented per row, so the first row gets index 0. For
        // example, with startRowIndex 20, an entity with 20 rows brings it to 19 and is skipped.
        // The next entity's first row then gets index 20 and is the first one checked.
        int rowIndex = -1;
        int startRowIndex = (startPage - 1) * pageSize;// 起始查询的行
        Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
        // 遍历主体
        List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
            int seq = -1;
            Integer orgSeq1 = orgSeqOfDeep.get(o1);
            Integer orgSeq2 = orgSeqOfDeep.get(o2);
            if (orgSeq1 != null && orgSeq2 != null) {
                seq = orgSeq1 - orgSeq2;
            }
            return seq;
        }).collect(Collectors.toList());
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);// 主体成员范围缓存
        for (Long entityId : entitySortIds) {
            List<Map<String, Long>> maps = entityRowMap.get(entityId);
            if (CollectionUtils.isEmpty(maps)) {
                continue;
            }
            if (reportProcessIdByPage.size() == pageSize) {
                break;
            }
            rowIndex += maps.size();
            if (rowIndex >= startRowIndex) {
                rowIndex -= maps.size();
            } else {// 如果startRowIndex本轮不够则提前下一轮
                continue;
            }
            for (Map<String, Long> map : maps) {
                Long fid = map.get("id");
                Long templateId = map.get("template");
                // Rows count toward the offset before the permission check, so rows that fail the
                // check still use up a place here.
                if (++rowIndex < startRowIndex) {
                    continue;
                }
                if (reportProcessIdByPage.size() == pageSize) {
                    break;
                }
                boolean canAddReportProcess = getReportPreparationListHelper().canAddReportProcess(
                        templateEntityRangeMap,
                        templateId,
                        entityId,
                        quoteTemplateIdSetInPageDim,
                        entityIdQuoteInTemplate,
                        getModelCacheHelper(),
                        getSchemeOrgViewId(),
                        entityRangeCache);
                if (canAddReportProcess) {
                    reportProcessIdByPage.add(fid);
                }
            }
        }
        entityRangeCache = null;
        return reportProcessIdByPage;
    }


    /**
     * Loaded lazily from the page cache's JSON big object on first use. A missing or blank entry
     * gives a new empty instance, never null.
     */
    public ReportPreparationListLocalSmall getReportPreparationListLocalSmall() {
        if (reportPreparationListLocalSmall == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocalSmall");
            if (StringUtils.isNotBlank(reportPreparation)) {
                reportPreparationListLocalSmall = (ReportPreparationListLocalSmall) SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocalSmall.class);
            } else {
                reportPreparationListLocalSmall = new ReportPreparationListLocalSmall();
            }
        }
        return reportPreparationListLocalSmall;
    }

    /**
     * Passing null removes the cached entry. Otherwise the current state is written as JSON, so a
     * later request sees it only after this call.
     */
    public void setReportPreparationListLocalSmall(
            ReportPreparationListLocalSmall reportPreparationListLocalSmall) {
        this.reportPreparationListLocalSmall = reportPreparationListLocalSmall;
        if (reportPreparationListLocalSmall == null) {
            getPageCache().removeBigObject("reportPreparationListLocalSmall");
        } else {
            getPageCache().putBigObject("reportPreparationListLocalSmall",
                    SerializationUtils.toJsonString(reportPreparationListLocalSmall));
        }
    }

    /**
     * Same lazy load as the small local: page cache JSON first, otherwise a new empty instance.
     */
    public ReportPreparationListLocal getReportPreparationListLocal() {
        if (reportPreparationListLocal == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocal");
            if (StringUtils.isNotBlank(reportPreparation)) {
                reportPreparationListLocal = (ReportPreparationListLocal) SerializationUtils
                        .fromJsonString(reportPreparation, ReportPreparationListLocal.class);
            } else {
                reportPreparationListLocal = new ReportPreparationListLocal();
            }
        }
        return reportPreparationListLocal;
    }

    /**
     * Null clears the page cache entry; any other value is persisted as JSON.
     */
    public void setReportPreparationListLocal(
            ReportPreparationListLocal reportPreparationListLocal) {
        this.reportPreparationListLocal = reportPreparationListLocal;
        if (reportPreparationListLocal == null) {
            getPageCache().removeBigObject("reportPreparationListLocal");
        } else {
            getPageCache().putBigObject("reportPreparationListLocal",
                    SerializationUtils.toJsonString(reportPreparationListLocal));
        }
    }

    /**
     * Both locals are cleared before rebuilding, so trees and lists start from empty state. They
     * are written back at the end so changes made while rendering survive to the next request.
     */
    private void initPageData(boolean reBuildTree, boolean reRebuildCatalogTree) {
        // 初始化操作
        clearPageCache();
        setReportPreparationListLocal(null);
        setReportPreparationListLocalSmall(null);

        initTreeData();

        if (reBuildTree) {
            buildLeftTree();
        }
        // The template catalog tree is rebuilt only on the entity tab, and only when asked.
        if (StringUtils.equals("orgtab", getCurrentTab()) && reRebuildCatalogTree) {
            cacheTemplateCataLog();
            buildTemplateCatalogTree();
        }
        if (isShowExamineReportList()) {
            // 展示审阅列表面板
            showExamineReportListPanel(true);
            // 查询审阅列表数据
            treeNodeForExamineReport();
        } else {
            // 所有的报告数据
            renderRightList();
        }

        // 更新本地缓存
        ReportPreparationListLocal reportPreparationListLocal = getReportPreparationListLocal();
        setReportPreparationListLocal(reportPreparationListLocal);
        ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
        setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
    }

    /**
     * Dropping "allCatalog" forces buildTemplateCataNodes to query the catalog again.
     */
    private void clearPageCache() {
        getPageCache().remove("hasBuildTemplateTree");
        getPageCache().remove("allCatalog");
    }

    private void buildTemplateCatalogTree() {
        TreeView treeView = this.getControl("templatecatalogtree");
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatecatalogtree");
        // 构建树
        TreeNode node = buildTemplateCataNodes();
        // The control, its node cache and the page-cached JSON copy are all replaced together, so
        // they hold the same tree.
        treeView.updateNode(node);
        treeView.addNode(node);
        treeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(node, treeNodesCache);
        this.setTemplateCataLogTreeNodeCacheMap(treeNodesCache);
        getPageCache().put("templatecatalogtree", SerializationUtils.toJsonString(node));
        treeView.focusNode(node);
    }

    /**
     * 根据缓存的模板分类及其所有上级分类构建模板分类树
     *
     * @return 模板分类树根节点
     */
    private TreeNode buildTemplateCataNodes() {
        TreeView treeview = this.getControl("templatecatalogtree");
        TreeNode catalogRootNode = new TreeNode();
        catalogRootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));
        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return catalogRootNode;
        }
        IPageCache pageCache = getPageCache();
        // Holds the Base64-serialised set of catalog ids used by the templates. It is filled on
        // demand if missing.
        String templatecatalogStr = pageCache.get("templatecatalog");
        if (StringUtils.isEmpty(templatecatalogStr)) {
            cacheTemplateCataLog();
            templatecatalogStr = pageCache.get("templatecatalog");
        }
        if (StringUtils.isEmpty(templatecatalogStr)) {
            return catalogRootNode;
        }
        // 查询所有分类缓存
        String allCatalog = pageCache.get("allCatalog");
        if (StringUtils.isEmpty(allCatalog)) {
            allCatalog = cacheAllTemplateCatalog();
        }
        if (StringUtils.isEmpty(allCatalog)) {
            return catalogRootNode;
        }
        Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templatecatalogStr);
        Map<Long, Map<String, Object>> allCatalogMap = (Map<Long, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(allCatalog);
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        Set<Long> hasBuild = new HashSet<>(16);
        // The model's catalog numbered "root" is added first; the other catalogs and their
        // ancestors follow.
        QFilter numberFilter = new QFilter("number", "=", "root");
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        DynamicObject root = BusinessDataServiceHelper.loadSingleFromCache("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level", new QFilter[]{numberFilter, modelFilter});
        dynamicObjects.add(root);
        for (Long id : ids) {
            findAllNeedBuildCatalog(id, allCatalogMap, hasBuild, dynamicObjects);
        }
        // 排序：层级排，再同级排序（目录排序号）
        List<DynamicObject> dynamicObjectList = new ArrayList<>(dynamicObjects);
        // Ordered by level, then by catalog sequence within one level.
        dynamicObjectList.sort((o1, o2) -> {
            int level = o1.getInt("level") - o2.getInt("level");
            if (level == 0) {
                return o1.getInt("sequence") - o2.getInt("sequence");
            }
            return level;
        });
        TemplateCataLogTree childTree = TemplateCataLogTreeBuilder.getCommomTree(dynamicObjectList);
        if (childTree != null) {
            TreeModel treeModel = new TreeModel((ITreeNode) childTree);
            return treeModel.buildEntryTree(treeview);
        }
        return catalogRootNode;
    }

    /**
     * 收集分类及其上级分类，已经构建的节点除外
     */
    private void findAllNeedBuildCatalog(Long id, Map<Long, Map<String, Object>> allCatalogMap, Set<Long> hasBuild, List<DynamicObject> dynamicObjects) {

        Map<String, Object> map = allCatalogMap.get(id);
        if (map != null && hasBuild.add(id)) {
            DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_templatecatalog"));
            dynamicObject.set("id", map.get("id"));
            dynamicObject.set("name", map.get("name"));
            dynamicObject.set("number", map.get("number"));
            Object parent = map.get("parent");
            dynamicObject.set("parent", parent);
            dynamicObject.set("sequence", map.get("sequence"));
            dynamicObject.set("longnumber", map.get("longnumber"));
            dynamicObject.set("level", map.get("level"));
            dynamicObjects.add(dynamicObject);
            if (!hasBuild.contains(IDUtils.toLong(parent))) {
                // 构建父级
                findAllNeedBuildCatalog(IDUtils.toLong(parent), allCatalogMap, hasBuild, dynamicObjects);
            }
        }
    }

    /**
     * Caches every catalog of the current model as an id-to-field map, Base64-serialised under
     * "allCatalog". It returns the same string so the caller need not read it back.
     */
    private String cacheAllTemplateCatalog() {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level", new QFilter("model", "=", getModelId()).toArray());
        Map<Long, Map<String, Object>> allCatalogList = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            Map<String, Object> map = new HashMap<>(7);
            map.put("id", dynamicObject.get("id"));
            map.put("name", dynamicObject.get("name"));
            String number = dynamicObject.getString("number");
            map.put("number", number);
            map.put("parent", dynamicObject.get("parent"));
            map.put("sequence", dynamicObject.get("sequence"));
            map.put("longnumber", dynamicObject.get("longnumber"));
            map.put("level", dynamicObject.get("level"));
            allCatalogList.put(dynamicObject.getLong("id"), map);
        }
        String allCatalog = SerializationUtils.serializeToBase64(allCatalogList);
        getPageCache().put("allCatalog", allCatalog);
        return allCatalog;
    }

    /**
     * Puts the current model into the form's "model" field, then refreshes the labels and hides
     * the examine button for that model.
     */
    private void initModel() {
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", this.getModelId(), "id,number,name");
        // 设置模型
        getModel().getDataEntity().set("model", modelObj);
        updateModelLables();
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), this.getModelId());
    }

}
