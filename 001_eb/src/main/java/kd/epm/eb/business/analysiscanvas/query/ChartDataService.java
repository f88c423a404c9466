/*
 * Turns chart components into query cells and the results into chart series. buildQueryDim makes
 * one QueryDto per series config, holding one cell per series member and horizontal-axis member,
 * with series in the outer loop and axis in the inner loop. processQueryResult walks the same two
 * loops in the same order, so a running index finds each cell. Each series member becomes a
 * ChartSerialModel whose axis entries carry the member name and the looked-up value.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.model.ChartAxisModel;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ChartSerialModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 图表组件取数：每个系列配置取 系列成员 × 横轴成员 个单元格（其他维度取配置的固定成员或选择器过滤成员），
 * 结果写回图表的系列值（每个系列成员一个系列，每个横轴成员一个取值）。
 */
public class ChartDataService implements IDataService {

    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            long modelId = IDUtils.toLong(chartModel.getModel());
            long datasetId = IDUtils.toLong(chartModel.getDataset());
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            for (ChartConfigModel config : chartModel.getChartConfig()) {
                // One dto per config, carrying that config's view map.
                QueryDto dto = new QueryDto(item.getId(), modelId, datasetId, ModelHelper.getViewMap(config.getDimensionViews()));
                for (MemberModel serMem : members(config.getSerDim(), config.getSerMems())) {
                    // Cross product: 2 series members and 3 axis members give a config 6 cells,
                    // ordered s1h1, s1h2, s1h3, s2h1 and so on.
                    for (MemberModel horMem : members(chartModel.getHorDim(), chartModel.getHorMems())) {
                        Map<String, String> cell = new HashMap<>(16);
                        // A null member comes from members() when no dimension is set; that
                        // dimension is then left out of the cell.
                        if (horMem != null) {
                            cell.put(chartModel.getHorDim(), horMem.getNum());
                        }
                        if (serMem != null) {
                            cell.put(config.getSerDim(), serMem.getNum());
                        }
                        // Fixed or selector members are added last, so a configured dimension
                        // equal to the series or axis dimension overwrites the member set above.
                        BizDataService.putDimMembers(cell, config.getDims(), filterDim);
                        dto.addCell(cell);
                    }
                }
                dtoList.add(dto);
            }
        });
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                                   AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // groupingBy keeps each item's dtos in dtoList order, which the index pairing with configs
        // depends on.
        Map<String, List<QueryDto>> itemDtos = dtoList.stream().collect(Collectors.groupingBy(QueryDto::getItemId));
        itemList.forEach(item -> {
            List<QueryDto> dtos = itemDtos.get(item.getId());
            if (dtos == null) {
                return;
            }
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            long modelId = IDUtils.toLong(chartModel.getModel());
            long datasetId = IDUtils.toLong(chartModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<String> sortedDimList = modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // The series of every config go into one flat list, in config order.
            List<ChartSerialModel> serVals = new ArrayList<>(16);
            List<ChartConfigModel> configs = chartModel.getChartConfig();
            // buildQueryDim 按配置顺序为每个配置生成一个 dto，单元格按 系列成员、横轴成员 的顺序
            for (int i = 0; i < configs.size() && i < dtos.size(); i++) {
                ChartConfigModel config = configs.get(i);
                JSONObject dimensionViews = config.getDimensionViews();
                // Reset per config and counting cells in build order, so cell = series position ×
                // axis count + axis position. With 3 axis members, the second series' third axis
                // member is cell 1×3+2 = 5. This needs the chart model unchanged since
                // buildQueryDim.
                int index = 0;
                for (MemberModel serMem : members(config.getSerDim(), config.getSerMems())) {
                    ChartSerialModel serial = new ChartSerialModel();
                    // A config's own type wins; a blank one falls back to the chart type.
                    serial.setType(StringUtils.isNotBlank(config.getType()) ? config.getType() : chartModel.getType());
                    serial.setSerial(serMem == null ? item.getName() : memberName(modelCache, config.getSerDim(), dimensionViews, serMem));
                    List<ChartAxisModel> axisList = new ArrayList<>(16);
                    for (MemberModel horMem : members(chartModel.getHorDim(), chartModel.getHorMems())) {
                        Map<String, String> cell = dtos.get(i).getCells().get(index++);
                        ChartAxisModel axis = new ChartAxisModel();
                        // Without an axis dimension the single axis entry is named after its
                        // series.
                        axis.setName(horMem == null ? serial.getSerial() : memberName(modelCache, chartModel.getHorDim(), dimensionViews, horMem));
                        // The key is rebuilt from the cell in dataset dimension order to match the
                        // key QueryService stored; a missing key gives null.
                        axis.setValue(dtos.get(i).getResult().get(ModelHelper.getMemberKeyStr(ModelHelper.transToMembersKey(cell, sortedDimList, modelCache).getKeys())));
                        axisList.add(axis);
                    }
                    serial.setAxisList(axisList);
                    serVals.add(serial);
                }
            }
            chartModel.setSerVals(serVals);
            ModelHelper.updateModel(item, chartModel);
        });
    }

    /**
     * 维度的成员；没有设置维度时只有一个空成员（整个系列或横轴只取一个值）
     */
    private List<MemberModel> members(String dimNumber, List<MemberModel> members) {
        // singletonList(null) gives one null member, so a series or axis without a dimension still
        // yields one cell. An empty member list yields none at all.
        return StringUtils.isBlank(dimNumber) || members == null ? Collections.singletonList(null) : members;
    }

    private String memberName(IModelCacheHelper modelCache, String dimNumber, JSONObject dimensionViews, MemberModel memberModel) {
        Member member = modelCache.getMember(dimNumber, ModelHelper.getViewId(dimNumber, dimensionViews), memberModel.getNum());
        // Falls back to the member number when the cache has no such member under that view.
        return member == null ? memberModel.getNum() : member.getName();
    }
}
