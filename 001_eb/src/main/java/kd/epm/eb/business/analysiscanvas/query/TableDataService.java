/*
 * buildQueryDim makes one QueryDto per table; its cells are the cross product of the table
 * dimensions' members, completed with fixed or selector members. processQueryResult turns each
 * cell of that dto, in the same order, into a raw row. It hands the rows to
 * ModelHelper.fillTableDatas before writing the model back into the item.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 表格组件取数：表格维度成员的每个组合取一个单元格（其他维度取配置的固定成员或选择器过滤成员），
 * 结果按行写回表格（每行是各表格维度的成员编码，最后是取值），再由 ModelHelper.fillTableDatas 转成表头和显示行。
 */
public class TableDataService implements IDataService {

    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            // One dto per table, using the table-wide view map.
            QueryDto dto = new QueryDto(item.getId(), IDUtils.toLong(tabModel.getModel()), IDUtils.toLong(tabModel.getDataset()),
                    ModelHelper.getViewMap(tabModel.getDimensionViews()));
            for (Map<String, String> row : rows(tabModel.getTabs())) {
                // Adds fixed or selector members into the row map itself; a configured dimension
                // equal to a table dimension overwrites the table member.
                BizDataService.putDimMembers(row, tabModel.getDims(), filterDim);
                dto.addCell(row);
            }
            dtoList.add(dto);
        });
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                                   AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // Grouped by item id; items without dtos are skipped below and keep their old data.
        Map<String, List<QueryDto>> itemDtos = dtoList.stream().collect(Collectors.groupingBy(QueryDto::getItemId));
        itemList.forEach(item -> {
            List<QueryDto> dtos = itemDtos.get(item.getId());
            if (dtos == null) {
                return;
            }
            TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
            long modelId = IDUtils.toLong(tabModel.getModel());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<String> sortedDimList = modelCache.getDimensionList(IDUtils.toLong(tabModel.getDataset())).stream()
                    .map(BaseCache::getNumber).collect(Collectors.toList());
            // buildQueryDim 为每个表格生成一个 dto，每个单元格一行
            JSONArray rawDatas = new JSONArray(16);
            // Only the first dto is read, matching the single dto per table built above.
            for (Map<String, String> cell : dtos.get(0).getCells()) {
                JSONArray row = new JSONArray(16);
                // Columns follow the table dimension order, then the value, e.g. [E1, A2, 100].
                tabModel.getTabs().forEach(tab -> row.add(cell.get(tab.getDim())));
                // The key is built in dataset dimension order to match QueryService; a missing key
                // adds null.
                row.add(dtos.get(0).getResult().get(ModelHelper.getMemberKeyStr(ModelHelper.transToMembersKey(cell, sortedDimList, modelCache).getKeys())));
                rawDatas.add(row);
            }
            tabModel.setRawDatas(rawDatas);
            ModelHelper.fillTableDatas(tabModel);
            ModelHelper.updateModel(item, tabModel);
        });
    }

    /**
     * 表格维度成员的所有组合，按表格维度的顺序
     */
    private List<Map<String, String>> rows(List<DimensionModel> tabs) {
        // Starts from one empty row; with no table dimensions that empty row is the only cell.
        List<Map<String, String>> rows = Collections.singletonList(new HashMap<>(16));
        for (DimensionModel tab : tabs) {
            List<Map<String, String>> next = new ArrayList<>(16);
            for (Map<String, String> row : rows) {
                // Each table dimension multiplies the rows by its member count. 2 members and then
                // 3 give 6 rows: E1A1, E1A2, E1A3, E2A1 and so on. A dimension with no members
                // leaves no rows.
                for (MemberModel mem : tab.getMems()) {
                    // Each combination copies the previous row, so rows never share a map.
                    Map<String, String> cell = new HashMap<>(row);
                    cell.put(tab.getDim(), mem.getNum());
                    next.add(cell);
                }
            }
            rows = next;
        }
        return rows;
    }
}
