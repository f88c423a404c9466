/*
 * Turns each business indicator component into queries and writes the values back. buildQueryDim
 * creates one QueryDto per BizValue config, each holding a single cell made of the indicator
 * member plus its dimension members. processQueryResult pairs configs and dtos by position,
 * rebuilds each cell's key in the dataset's dimension order and stores the value on the config. It
 * then fills member names and writes the model back into the item. putDimMembers is shared with
 * the chart and table services.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 业务指标组件取数：每个指标配置取一个单元格（指标成员 + 配置维度 + 选择器过滤维度）。
 */
public class BizDataService implements IDataService {

    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            long modelId = IDUtils.toLong(bizModel.getModel());
            long datasetId = IDUtils.toLong(bizModel.getDataset());
            // Selector filters are gathered once per item and shared by all of its configs.
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            for (BizValue config : bizModel.getBizConfig()) {
                // Each dto carries the view map of its own config, so two configs of one item may
                // query under different views.
                QueryDto dto = new QueryDto(item.getId(), modelId, datasetId, ModelHelper.getViewMap(config.getDimensionViews()));
                dto.addCell(cellOf(config, filterDim));
                dtoList.add(dto);
            }
        });
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                                   AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // groupingBy keeps each item's dtos in dtoList order, which the index pairing with configs
        // below relies on.
        Map<String, List<QueryDto>> itemDtos = dtoList.stream().collect(Collectors.groupingBy(QueryDto::getItemId));
        itemList.forEach(item -> {
            List<QueryDto> dtos = itemDtos.get(item.getId());
            // Items without dtos are skipped and keep their previous values.
            if (dtos == null) {
                return;
            }
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            long modelId = IDUtils.toLong(bizModel.getModel());
            long datasetId = IDUtils.toLong(bizModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Dimension numbers in the dataset's order, so the key built below matches the key
            // QueryService stored.
            List<String> sortedDimList = modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
            List<BizValue> configs = bizModel.getBizConfig();
            // buildQueryDim 按配置顺序为每个配置生成一个 dto
            for (int i = 0; i < configs.size() && i < dtos.size(); i++) {
                QueryDto dto = dtos.get(i);
                Map<String, String> cell = dto.getCells().get(0);
                // QueryService fills missing dimensions into these same cell maps, so the rebuilt
                // key covers every dimension.
                String key = ModelHelper.getMemberKeyStr(ModelHelper.transToMembersKey(cell, sortedDimList, modelCache).getKeys());
                // A key absent from the result sets the value to null.
                configs.get(i).setValue(dto.getResult().get(key));
            }
            ModelHelper.setMemberName(modelId, configs);
            // Writes the filled model back into the item's config, which is what the item carries
            // afterwards.
            ModelHelper.updateModel(item, bizModel);
        });
    }

    private Map<String, String> cellOf(BizValue config, Map<String, String> filterDim) {
        Map<String, String> cell = new HashMap<>(16);
        // The indicator's own dimension goes in first; putDimMembers overwrites it if a configured
        // dimension has the same number.
        cell.put(config.getDim(), config.getNum());
        putDimMembers(cell, config.getDims(), filterDim);
        return cell;
    }

    /** Each dimension's member of the cell: its fixed member when set so, else the selector's. */
    static void putDimMembers(Map<String, String> cell, List<DimensionModel> dims, Map<String, String> filterDim) {
        if (dims != null) {
            dims.forEach(dimModel -> {
                // With s true the first fixed member is taken; otherwise the selector's member for
                // that dimension is taken, and filterDim must then be non-null. Example: dims
                // Entity (s true, E1) and Year (s false) with filterDim {Year: FY1} give the cell
                // {Entity: E1, Year: FY1}. A dimension no selector sets is skipped and later
                // filled by QueryService.
                String memNumber = Boolean.TRUE.equals(dimModel.getS()) ? dimModel.getMems().get(0).getNum() : filterDim.get(dimModel.getDim());
                if (memNumber != null) {
                    cell.put(dimModel.getDim(), memNumber);
                }
            });
        }
    }
}
