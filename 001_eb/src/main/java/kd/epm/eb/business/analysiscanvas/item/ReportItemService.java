/*
 * Refreshes report components by reading the current value of each change-member cell from the
 * cube. A first pass turns every item's change members into one QueryDto per item, one cell per
 * member with "_v" left out, and QueryService.calc runs them all together. A second pass matches
 * each dto back to its item by id and writes the result for the i-th cell into the i-th member's
 * "_v". The refreshed lists are then saved into the sandbox when the operation type requires it.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.CalcType;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.OptType;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 灵活查询多维报表组件：变更成员的当前值从立方（沙盘）取回
 */
public class ReportItemService extends ChangeMemberItemService {

    /**
     * 取报表组件各变更成员单元格的当前值，写回 "_v"
     */
    public void calc(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, CalcType calcType,
                     OptType optType, JSONObject calcParam, IFormView formView) {
        // A null or empty list ends the call before QueryService is touched or anything is saved.
        if (itemList == null || itemList.isEmpty()) {
            return;
        }
        List<QueryDto> queryList = new ArrayList<>(itemList.size());
        // Records only the items that produced a query, so the second pass can skip the rest.
        Map<String, List<Map<String, Object>>> itemChangeMembers = new HashMap<>(itemList.size());
        itemList.forEach(item -> {
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            List<Map<String, Object>> changeMembers = reportModel.getChangeMembers();
            if (changeMembers == null || changeMembers.isEmpty()) {
                return;
            }
            QueryDto dto = new QueryDto(item.getId(), IDUtils.toLong(reportModel.getModel()), IDUtils.toLong(reportModel.getDataset()),
                    ModelHelper.getViewMap(reportModel.getDimensionViews()));
            // Cells are added in the same order as the change members; the second pass relies on
            // index i of the cells matching index i of the members.
            changeMembers.forEach(m -> {
                Map<String, String> cell = new HashMap<>(16);
                m.forEach((k, v) -> {
                    if (!"_v".equals(k) && v != null) {
                        cell.put(k, v.toString());
                    }
                });
                dto.addCell(cell);
            });
            queryList.add(dto);
            itemChangeMembers.put(item.getId(), changeMembers);
        });
        // All report items are calculated in one call, after which each dto's getResult is read by
        // key.
        QueryService.getInstance().calc(canvasBox, calcType, optType, queryList, calcParam);

        itemList.forEach(item -> {
            List<Map<String, Object>> changeMembers = itemChangeMembers.get(item.getId());
            if (changeMembers == null) {
                return;
            }
            // The model is read from the item again and its own member list is updated, then
            // written back with updateModel.
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(reportModel.getModel()));
            List<String> sortedDimList = sortedDims(modelCache, IDUtils.toLong(reportModel.getDataset()));
            QueryDto dto = queryList.stream().filter(d -> item.getId().equals(d.getItemId())).findFirst().orElse(null);
            List<Map<String, Object>> model = reportModel.getChangeMembers();
            // For members [{Account=A01}, {Account=A02}] the loop builds keys for cells 0 and 1 in
            // dataset dimension order and stores each looked-up result into "_v"; a key absent
            // from the result sets "_v" to null.
            for (int i = 0; dto != null && i < model.size(); i++) {
                String key = ModelHelper.getMemberKeyStr(ModelHelper.transToMembersKey(dto.getCells().get(i), sortedDimList, modelCache).getKeys());
                model.get(i).put("_v", dto.getResult().get(key));
            }
            ModelHelper.updateModel(item, reportModel);
        });
        // Saving is done after the model updates, so the sandbox receives the refreshed "_v"
        // values.
        if (ModelHelper.needSaveIntoBox(optType)) {
            saveDataIntoBox(canvasBox, itemList, formView);
        }
    }
}
