/*
 * Singleton service behind two analysis-canvas operations on a sandbox box: recalculating its
 * items (calc) and writing the box's data back as the baseline (coverData). calc groups items into
 * four kinds: select, slider, report and dupontnode. The three non-select kinds fill one shared
 * change-member map. Then two tasks run at the same time on AnalysisPools.ITEM_CALC_POOL, and the
 * caller waits for both. coverData has each item kind parse the saved box data and build cells per
 * dataset, merges them and saves them. It then runs the rule chain, deletes the box's sandbox
 * data, clears change members and finishes by calling calc with CalcType.BASE.
 */
package kd.epm.eb.business.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.CalcType;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.OptType;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.item.ItemHelper;
import kd.epm.eb.business.analysiscanvas.item.ItemService;
import kd.epm.eb.business.analysiscanvas.item.ReportItemService;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.query.AnalysisPools;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCanvasDatasetService;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps no per-call state, so one shared instance serves every request; only the static logger is
 * a field.
 */
public class AnalysisService {

    private final static Log log = LogFactory.getLog(AnalysisService.class);

    /**
     * Holder idiom: the JVM runs class initialization once, on the first getInstance call, so the
     * instance is created lazily and only once even under concurrent first calls.
     */
    private static class InnerClass {
        private final static AnalysisService instance = new AnalysisService();
    }

    public static AnalysisService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisService() {

    }

    /**
     * 主要计算入口
     *
     * @param boxId
     * @param itemList
     * @param reqCalcType
     * @param optType
     * @param formView
     */
    public void calc(long boxId, List<CustomItem> itemList, CalcType reqCalcType, OptType optType, IFormView formView) {
        // The trace id is read on the calling thread and baked into the log prefix and calcParam,
        // so log lines written from the pool threads still carry the request's trace id.
        final String traceId = RequestContext.get().getTraceId();
        final String logPrefix = "AnalysisCanvas calc traceId:" + traceId;
        // Returning here happens before getCalcParam runs, so a "calcParam" entry in the page
        // cache is left in place for a later call.
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        // An explicit calc type wins; a null one falls back to whatever CalcType.find gives for
        // the "calcType" page-cache entry.
        CalcType calcType = reqCalcType == null ? CalcType.find(formView.getPageCache().get("calcType")) : reqCalcType;
        // getCalcParam removes the cached entry, so each cached parameter set is used by exactly
        // one calc call.
        JSONObject calcParam = getCalcParam(formView);
        calcParam.put("traceId", traceId);

        // The box is loaded once and the same object is passed to every step and to both pool
        // tasks.
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(boxId);
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("{} boxId:{} canvasId:{} boxName:{} calcType:{} optType:{} itemSize:{}", logPrefix, boxId, canvasBox.getCanvasId(), canvasBox.getName(), calcType.name(), optType.name(), itemList.size());

        ModelHelper.resetItems(itemList);

        ItemService selectItemService = ItemService.getInstance("select");
        ItemService sliderItemService = ItemService.getInstance("slider");
        ItemService reportItemService = ItemService.getInstance("report");
        ItemService dupontItemService = ItemService.getInstance("dupontnode");

        Stopwatch resetStopWatch = Stopwatch.createStarted();
        List<CustomItem> selectItemList = ModelHelper.getItems("select", itemList);
        // Select items are written into the box only when needSaveIntoBox accepts the operation
        // type, but selectItemList is still passed to every later step either way.
        if (ModelHelper.needSaveIntoBox(optType)) {
            selectItemService.saveDataIntoBox(canvasBox, selectItemList, formView);
        }
        log.info("{} filterItemList.saveDataIntoBox size:{} cost:{}ms", logPrefix, selectItemList.size(), resetStopWatch.elapsed(TimeUnit.MILLISECONDS));
        // One stopwatch is reset and restarted after each step, so each logged cost covers only
        // the step just before it.
        resetStopWatch.reset().start();

        // Shared accumulator: each processItemVar call below may add to it, and
        // refreshChangeMembers reads it afterwards; 20 is only an initial capacity.
        Map<String, Object> calcChangeMembers = new HashMap<>(20);
        List<CustomItem> sliderItemList = ModelHelper.getItems("slider", itemList);
        // Slider rotation runs only when all four hold: the list is not empty, the box is not a
        // base box, the calc type counts as a calc query and the operation is OptType.ALL; report
        // and dupont items use the same guard.
        if (CollectionUtils.isNotEmpty(sliderItemList) && !ModelHelper.isBaseBox(canvasBox)
                && ModelHelper.isCalcQuery(calcType) && OptType.ALL == optType) {
            sliderItemService.processItemVar(canvasBox, sliderItemList, selectItemList, calcChangeMembers, formView);
        }
        log.info("{} sliderItemList.processItemVar size:{} cost:{}ms",
                logPrefix, sliderItemList.size(), resetStopWatch.elapsed(TimeUnit.MILLISECONDS));
        resetStopWatch.reset().start();

        List<CustomItem> reportItemList = ModelHelper.getItems("report", itemList);
        if (CollectionUtils.isNotEmpty(reportItemList) && !ModelHelper.isBaseBox(canvasBox)
                && ModelHelper.isCalcQuery(calcType) && OptType.ALL == optType) {
            // 轮转逻辑
            reportItemService.processItemVar(canvasBox, reportItemList, selectItemList, calcChangeMembers, formView);
        }
        log.info("{} reportItemList.processItemVar size:{} cost:{}ms", logPrefix, reportItemList.size(), resetStopWatch.elapsed(TimeUnit.MILLISECONDS));
        resetStopWatch.reset().start();

        List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", itemList);
        if (CollectionUtils.isNotEmpty(dupontItemList) && !ModelHelper.isBaseBox(canvasBox)
                && ModelHelper.isCalcQuery(calcType) && OptType.ALL == optType) {
            // 轮转逻辑
            dupontItemService.processItemVar(canvasBox, dupontItemList, selectItemList, calcChangeMembers, formView);
        }
        log.info("{} dupontItemList.processItemVar size:{} cost:{}ms", logPrefix, dupontItemList.size(), resetStopWatch.elapsed(TimeUnit.MILLISECONDS));
        resetStopWatch.reset().start();

        // These run only after all three processItemVar calls have filled calcChangeMembers, so
        // each item kind sees members added by any kind; moving them earlier would leave some
        // items out of date.
        ModelHelper.refreshChangeMembers(sliderItemList, calcChangeMembers);
        ModelHelper.refreshChangeMembers(reportItemList, calcChangeMembers);
        ModelHelper.refreshChangeMembers(dupontItemList, calcChangeMembers);

        // The two tasks are submitted to the same pool and may run at the same time, sharing
        // canvasBox, itemList, selectItemList and calcParam. Passing RequestContext.getOrCreate()
        // gives each pool thread the caller's request context.
        Future<Void> itemFuture = AnalysisPools.ITEM_CALC_POOL.submit(() -> {
            Stopwatch itemStopWatch = Stopwatch.createStarted();

            List<QueryDto> queryList = new ArrayList<>(16);
            // The order inside this task matters: buildQueryDim fills the empty queryList,
            // QueryService.calc runs those queries, and processQueryResult reads them back into
            // the items.
            ItemHelper.getInstance().buildQueryDim(canvasBox, itemList, selectItemList, queryList, optType, calcParam, formView);
            log.info("{} buildQueryDim cost:{}ms", logPrefix, itemStopWatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopWatch.reset().start();

            QueryService.getInstance().calc(canvasBox, calcType, optType, queryList, calcParam);
            log.info("{} querySize:{} cost:{}ms", logPrefix, queryList.size(), itemStopWatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopWatch.reset().start();

            ItemHelper.getInstance().processQueryResult(canvasBox, itemList, selectItemList, queryList, optType, calcParam, formView);
            log.info("{} processQueryResult cost:{}ms", logPrefix, itemStopWatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopWatch.reset().start();

            return null;
        }, RequestContext.getOrCreate());

        // This task is submitted even when reportItemList is empty. It casts the "report" service
        // to ReportItemService; if that cast fails, the exception reaches the caller through the
        // future.
        Future<Void> reportItemFuture = AnalysisPools.ITEM_CALC_POOL.submit(() -> {
            Stopwatch itemStopWatch = Stopwatch.createStarted();
            ((ReportItemService) reportItemService).calc(reportItemList, canvasBox, selectItemList, calcType, optType, calcParam, formView);
            log.info("{} reportItemList.calc size:{} cost:{}ms", logPrefix, reportItemList.size(), itemStopWatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopWatch.reset().start();
            return null;
        }, RequestContext.getOrCreate());

        try {
            // Each get waits up to five minutes on its own, so the caller can wait about ten
            // minutes in all. No cancel is issued on timeout, so the tasks keep running.
            itemFuture.get(5, TimeUnit.MINUTES);
            reportItemFuture.get(5, TimeUnit.MINUTES);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error(e.getMessage(), e);
            // For an ExecutionException the cause is the task's own exception. An
            // AnalysisCanvasException keeps its type; everything else, including timeouts and
            // interrupts, becomes a KDBizException. Both carry the outer exception's message.
            if (e.getCause() instanceof AnalysisCanvasException) {
                throw new AnalysisCanvasException(e, new ErrorCode("AnalysisService", e.getMessage()), e.getMessage());
            }
            throw new KDBizException(e, new ErrorCode("AnalysisService", e.getMessage()), e.getMessage());
        }
        log.info("{} complete cost:{}ms", logPrefix, stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Reads a JSON string from the page cache and removes it when it is not blank. A missing or
     * blank entry gives a new empty JSONObject, so callers can always put into the result.
     */
    private JSONObject getCalcParam(IFormView formView) {
        String paramStr = formView.getPageCache().get("calcParam");
        if (StringUtils.isNotBlank(paramStr)) {
            formView.getPageCache().remove("calcParam");
            return JSON.parseObject(paramStr);
        }
        return new JSONObject();
    }

    /**
     * 组件初始展示从沙盘获取数据
     *
     * @param itemList
     * @param canvasBox
     * @param formView
     */
    public void getItemDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, IFormView formView) {
        // A null or empty list returns before the box data is loaded.
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        // An empty map means nothing has been saved into the box yet. In that case only the select
        // items get options built from the form; otherwise every item is restored from the saved
        // data.
        Map<String, String> boxData = AnalysisCanvasBoxDataService.getInstance().load(canvasBox.getId());
        if (boxData.isEmpty()) {
            List<CustomItem> filterItems = ModelHelper.getItems("select", itemList);
            ModelHelper.buildOption(filterItems, formView);
        } else {
            ItemHelper.getInstance().getDataFromBox(canvasBox, itemList, boxData, formView);
        }
    }

    /**
     * 替换基准
     */
    public void coverData(long canvasId, long boxId, IFormView formView) {
        final String traceId = RequestContext.get().getTraceId();
        final String logPrefix = "AnalysisCanvas coverData traceId:" + traceId;
        // 1. 获取画布
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
        // The item list is parsed fresh from the canvas JSON, so the changes below touch these
        // copies and not any list the form holds.
        List<CustomItem> itemList = JSON.parseArray(canvas.getItem(), CustomItem.class);
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        ModelHelper.resetItems(itemList);

        // 2. 获取沙盘
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(boxId);
        Map<String, String> boxData = AnalysisCanvasBoxDataService.getInstance().load(boxId);
        // With no saved box data, the method returns before anything is saved, deleted or
        // recalculated.
        if (boxData.isEmpty()) {
            return;
        }
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("{} start canvas:{}[{}] box:{}[{}]", logPrefix, canvas.getName(), canvas.getId(), canvasBox.getName(), boxId);

        // 3. 所有组件解析沙盘
        ItemService selectItemService = ItemService.getInstance("select");
        List<CustomItem> selectItemList = ModelHelper.getItems("select", itemList);
        // Select items are parsed first, and with a null select list; the other three kinds
        // receive selectItemList, so this step must stay first.
        selectItemService.getDataFromBox(selectItemList, canvasBox, null, boxData, formView);

        ItemService sliderItemService = ItemService.getInstance("slider");
        List<CustomItem> sliderItemList = ModelHelper.getItems("slider", itemList);
        sliderItemService.getDataFromBox(sliderItemList, canvasBox, selectItemList, boxData, formView);

        ItemService reportItemService = ItemService.getInstance("report");
        List<CustomItem> reportItemList = ModelHelper.getItems("report", itemList);
        reportItemService.getDataFromBox(reportItemList, canvasBox, selectItemList, boxData, formView);

        ItemService dupontItemService = ItemService.getInstance("dupontnode");
        List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", itemList);
        dupontItemService.getDataFromBox(dupontItemList, canvasBox, selectItemList, boxData, formView);

        // 4. 生成数据
        Map<Long, Pair<Long, List<BGCell>>> sliderCoverDataMap = sliderItemService.buildCoverData(canvasBox, sliderItemList, selectItemList, formView);
        Map<Long, Pair<Long, List<BGCell>>> reportCoverDataMap = reportItemService.buildCoverData(canvasBox, reportItemList, selectItemList, formView);
        Map<Long, Pair<Long, List<BGCell>>> dupontCoverDataMap = dupontItemService.buildCoverData(canvasBox, dupontItemList, selectItemList, formView);

        // An AtomicInteger is used because the forEach lambda cannot reassign a local. It totals
        // the cells sent to save across all datasets, for the operation log.
        AtomicInteger coverDataCount = new AtomicInteger(0);
        // 5. 替换基准
        Map<Long, Pair<Long, List<BGCell>>> coverDataMap = mergeCoverData(sliderCoverDataMap, reportCoverDataMap, dupontCoverDataMap);
        log.info("{} buildCoverData cost:{}ms", logPrefix, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // For each dataset, the cells are saved through SaveBizTemplate first. The cells that save
        // reports as changed are then fed to the ANALYSIS-type rule chain, so rules run only on
        // what actually changed.
        coverDataMap.forEach((datasetId, pair) -> {
            Long modelId = pair.getLeft();
            List<BGCell> datas = pair.getRight();
            Stopwatch stopwatch2 = Stopwatch.createStarted();
            log.info("{} doCover datas:{}", logPrefix, datas);
            // Datasets with no cells are skipped and add nothing to coverDataCount.
            if (CollectionUtils.isEmpty(datas)) {
                return;
            }
            coverDataCount.addAndGet(datas.size());
            SaveRequest request = new SaveRequest(modelId, datasetId, datas);
            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
            List<BGCell> changedCells = saveBizTemplate.doService(request);
            log.info("{} doCoverSave modelId:{} datasetId:{} dataSize:{} cost:{}ms", logPrefix, modelId, datasetId, datas.size(), stopwatch2.elapsed(TimeUnit.MILLISECONDS));
            stopwatch2.reset().start();
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, changedCells, RuleExecuteTypeEnum.ANALYSIS.getType());
            log.info("{} executeRuleChain modelId:{} datasetId:{} cost:{}ms", logPrefix, modelId, datasetId, stopwatch2.elapsed(TimeUnit.MILLISECONDS));
            stopwatch2.reset().start();
        });

        List<AnalysisCanvasDataset> canvasDatasetList = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId);
        // Runs after every dataset has been saved: the sandbox data for each dataset bound to this
        // box is deleted. Datasets whose eb_dataset record cannot be loaded are skipped.
        canvasDatasetList.forEach(ds -> {
            try {
                long datasetId = ds.getDataset();
                Long modelId = getModelIdByDataset(datasetId);
                if (modelId == null) {
                    return;
                }
                Stopwatch stopwatch2 = Stopwatch.createStarted();
                // The analysis context is set per dataset just before the delete. The finally
                // clears it even on the early return or an exception, so no stale context stays on
                // the thread for the next dataset.
                OlapContext.setAnalysisContext(new AnalysisContext(ds.getAnalysisCubeId(), canvasId, boxId, ds.getSeq()));
                // The sandbox member passed is the Sandbox short number joined with the dataset's
                // seq, so each dataset's own sandbox slice is targeted.
                ShrekOlapServiceHelper.deleteData(modelId, datasetId, null, SysDimensionEnum.Sandbox.getNumber(), SysDimensionEnum.Sandbox.getShortNumber() + ds.getSeq());
                log.info("{} reset analysisCube:{} cost:{}ms", logPrefix, ds.getAnalysisCubeNum(), stopwatch2.elapsed(TimeUnit.MILLISECONDS));
                stopwatch2.reset().start();
            } finally {
                OlapContext.clearAnalysisContext();
            }
        });

        // 6. 清空轮转
        sliderItemList.forEach(i -> {
            VarModel varModel = ModelHelper.getModel(i, VarModel.class);
            varModel.setChangeMembers(null);
            ModelHelper.updateModel(i, varModel);
        });
        reportItemList.forEach(i -> {
            ReportModel reportModel = ModelHelper.getModel(i, ReportModel.class);
            reportModel.setChangeMembers(null);
            ModelHelper.updateModel(i, reportModel);
        });
        dupontItemList.forEach(i -> {
            DupontModel dupontModel = ModelHelper.getModel(i, DupontModel.class);
            dupontModel.setChangeMembers(null);
            ModelHelper.updateModel(i, dupontModel);
        });

        // 7. 刷新沙盘数据
        Stopwatch stopwatch2 = Stopwatch.createStarted();
        // A full recalculation with CalcType.BASE and OptType.ALL on the same item list refreshes
        // the box after the baseline has changed. It also uses up any "calcParam" left in the page
        // cache.
        calc(boxId, itemList, CalcType.BASE, OptType.ALL, formView);
        log.info("{} refresh analysisBox cost:{}ms", logPrefix, stopwatch2.elapsed(TimeUnit.MILLISECONDS));
        stopwatch2.reset().start();

        // 8. 记录日志
        String opName = ResManager.loadResFormat("覆盖基准数据", "AnalysisService_5", "epm-eb-business");
        // The data count in the log is the total from coverDataCount, so it counts only datasets
        // that had cells.
        String opDesc = ResManager.loadResFormat("覆盖使用的数据：%1[%2]，沙盘：%3，数据量：%4", "AnalysisService_6", "epm-eb-business",
                canvas.getName(), canvas.getNumber(), canvasBox.getName(), coverDataCount.get());
        AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, formView);
        log.info("{} complete canvas:{}[{}] box:{}[{}] cost:{}ms", logPrefix, canvas.getName(), canvas.getId(), canvasBox.getName(), boxId, stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Loads the dataset record from cache and returns its model id, read through the "model.id"
     * reference path, or null when the record is missing.
     */
    private Long getModelIdByDataset(long datasetId) {
        DynamicObject dyObject = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
        if (dyObject == null) {
            return null;
        }
        return dyObject.getLong("model.id");
    }

    /**
     * Merges the three per-dataset maps into one. The slider map is copied, and for each slider
     * key the matching report, then dupont, cells are appended to the slider's own list and
     * removed from their maps. Leftover report entries are added, then leftover dupont entries are
     * merged. Example: slider {1:[a]}, report {1:[b],2:[c]}, dupont {2:[d]} gives 1:[a,b] and
     * 2:[c,d]. The report and dupont argument maps, and the slider lists, are changed in place.
     */
    private Map<Long, Pair<Long, List<BGCell>>> mergeCoverData(@NotNull Map<Long, Pair<Long, List<BGCell>>> sliderCoverDataMap,
                                                               @NotNull Map<Long, Pair<Long, List<BGCell>>> reportCoverDataMap,
                                                               @NotNull Map<Long, Pair<Long, List<BGCell>>> dupontCoverDataMap) {
        // The copy is shallow, so the pairs and cell lists still belong to the slider map and are
        // changed by addAll below.
        Map<Long, Pair<Long, List<BGCell>>> coverDataMap = new HashMap<>(sliderCoverDataMap);
        coverDataMap.forEach((k, v) -> {
            Pair<Long, List<BGCell>> dataPair = reportCoverDataMap.remove(k);
            if (dataPair != null) {
                v.getRight().addAll(dataPair.getRight());
            }
        });
        coverDataMap.forEach((k, v) -> {
            Pair<Long, List<BGCell>> dataPair = dupontCoverDataMap.remove(k);
            if (dataPair != null) {
                v.getRight().addAll(dataPair.getRight());
            }
        });
        // A key present in both the report and dupont leftovers keeps the report pair, with the
        // dupont cells appended to it.
        if (MapUtils.isNotEmpty(reportCoverDataMap)) {
            coverDataMap.putAll(reportCoverDataMap);
        }
        if (MapUtils.isNotEmpty(dupontCoverDataMap)) {
            // On a key clash the pair already in the map is kept, with its model id, and the
            // dupont cells are appended to it.
            dupontCoverDataMap.forEach((k, v) -> coverDataMap.merge(k, v, (o, n) -> {
                o.getRight().addAll(n.getRight());
                return o;
            }));
        }
        return coverDataMap;
    }

    /**
     * Despite its name, returns the AnalysisCanvasDataset for this box's canvas, the box and the
     * dataset, by delegating to AnalysisCubeService.
     */
    private AnalysisCanvasDataset getAnalysisCubeId(AnalysisCanvasBox canvasBox, long datasetId) {
        return AnalysisCubeService.getInstance().getAnalysisDataset(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
    }

}
