/*
 * calc groups the dtos by dataset in first-seen order and runs one query per dataset. query
 * completes every cell, asks the cube for the union of members per dimension, then copies only
 * each cell's own value into its dto's result map. The key is built in dataset dimension order.
 * For a sandbox calc query the analysis context is set around the cube call and cleared in a
 * finally block.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.CalcType;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.OptType;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCanvasDatasetService;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/**
 * 组件取数：按数据集把各组件要取的单元格合成一次多维查询，结果按单元格键写回 QueryDto。
 * 沙盘（非基准）的计算查询读沙盘自己的分析立方（通过 OlapContext 的分析上下文），否则读数据集本身。
 */
public class QueryService {

    /**
     * Single shared instance; it has no fields, so calls share no state through it.
     */
    private static final QueryService INSTANCE = new QueryService();

    private QueryService() {
    }

    public static QueryService getInstance() {
        return INSTANCE;
    }

    public void calc(AnalysisCanvasBox canvasBox, CalcType calcType, OptType optType, List<QueryDto> queryList, JSONObject calcParam) {
        // Null or empty input does nothing.
        if (queryList == null || queryList.isEmpty()) {
            return;
        }
        Map<Long, AnalysisCanvasDataset> boxDatasets = new HashMap<>(8);
        // Sandbox datasets are loaded only for a non-base box on a calc query; otherwise the map
        // stays empty and every dataset is read directly.
        if (!ModelHelper.isBaseBox(canvasBox) && ModelHelper.isCalcQuery(calcType)) {
            AnalysisCanvasDatasetService.getInstance().loadByBox(canvasBox.getId())
                    .forEach(ds -> boxDatasets.put(ds.getDataset(), ds));
        }
        // LinkedHashMap keeps datasets in the order they first appear, and they are queried one
        // after another.
        Map<Long, List<QueryDto>> byDataset = queryList.stream()
                .collect(Collectors.groupingBy(QueryDto::getDatasetId, LinkedHashMap::new, Collectors.toList()));
        byDataset.forEach((datasetId, dtoList) -> query(canvasBox, datasetId, dtoList, boxDatasets.get(datasetId)));
    }

    private void query(AnalysisCanvasBox canvasBox, long datasetId, List<QueryDto> dtoList, AnalysisCanvasDataset boxDataset) {
        // The model id comes from the first dto, so all dtos of one dataset are taken to share a
        // model.
        long modelId = dtoList.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<String> sortedDimList = modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toList());

        // 所有单元格补齐未指定的维度（不适用成员），并收集每个维度要取的成员
        Map<String, Set<String>> dimMembers = new LinkedHashMap<>(sortedDimList.size());
        sortedDimList.forEach(dim -> dimMembers.put(dim, new LinkedHashSet<>(8)));
        List<Map<String, String>> allCells = new ArrayList<>(16);
        dtoList.forEach(dto -> dto.getCells().forEach(cell -> {
            // Missing dimensions are filled into the cell map itself, so the processing services
            // later see the same completed cells and build matching keys.
            ModelHelper.fillMissMember(cell, sortedDimList, modelCache);
            sortedDimList.forEach(dim -> dimMembers.get(dim).add(cell.get(dim)));
            allCells.add(cell);
        }));
        // No cells means no query, and the result maps stay as they were.
        if (allCells.isEmpty()) {
            return;
        }

        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(sortedDimList);
        // Each dimension's filter is the union of the cells' members, in first-seen order.
        dimMembers.forEach((dim, mems) -> command.addFilter(dim, new ArrayList<>(mems)));

        Map<String, Object> values = new HashMap<>(allCells.size());
        try {
            // Only sandbox datasets switch the query to the sandbox analysis cube.
            if (boxDataset != null) {
                OlapContext.setAnalysisContext(new AnalysisContext(boxDataset.getAnalysisCubeId(), canvasBox.getCanvasId(), canvasBox.getId(), boxDataset.getSeq()));
            }
            List<IKDCell> cells = new OlapServiceCaller().query(KDOlapRequestUtils.of(modelId, datasetId, command, true));
            // A cell with no value object is stored as null.
            cells.forEach(c -> values.put(ModelHelper.getMemberKeyStr(c.getMeta().getNumber()),
                    c.getValue() == null ? null : c.getValue().getValue()));
        } finally {
            if (boxDataset != null) {
                // Cleared in finally, so a failed query does not leave the sandbox context for
                // later queries.
                OlapContext.clearAnalysisContext();
            }
        }

        // 交叉查询会多取，按各组件自己的单元格回填
        dtoList.forEach(dto -> dto.getCells().forEach(cell -> {
            // Example: cells {A:a1,B:b1} and {A:a2,B:b2} filter A to {a1,a2} and B to {b1,b2}, so
            // up to 4 combinations come back. Only the two asked-for keys are written, and a key
            // the cube did not return maps to null.
            String key = ModelHelper.getMemberKeyStr(ModelHelper.transToMembersKey(cell, sortedDimList, modelCache).getKeys());
            dto.getResult().put(key, values.get(key));
        }));
    }
}
