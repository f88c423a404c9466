/*
 * Handles components whose state is a list of change-member cells, each a map from dimension
 * number to member number plus an optional "_v" value. The list is read from and written to the
 * item's model through getChangeMembers and setChangeMembers, which switch on the concrete model
 * class. The list is saved into the sandbox as a JSON array and parsed back into the model on
 * restore. For calculation, every cell carrying "_v" becomes a key built from the dataset's
 * dimension order, feeding either the change-member map or the per-dataset cover cells. sortedDims
 * supplies that order to this class and to ReportItemService.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 带变更成员（轮转）的组件：切片器、杜邦节点、报表。变更成员是 维度编码 -> 成员编码 的单元格，
 * "_v" 存变更后的值；沙盘里存的是变更成员列表。
 */
public class ChangeMemberItemService extends AbstractItemService {

    /**
     * Returns null for any model that is not VarModel, ReportModel or DupontModel; every caller
     * here treats null as "nothing to do" for that item.
     */
    static List<Map<String, Object>> getChangeMembers(BaseModel model) {
        if (model instanceof VarModel) {
            return ((VarModel) model).getChangeMembers();
        } else if (model instanceof ReportModel) {
            return ((ReportModel) model).getChangeMembers();
        } else if (model instanceof DupontModel) {
            return ((DupontModel) model).getChangeMembers();
        }
        return null;
    }

    /**
     * A no-op for other model classes, so setting members on an unsupported model is silently
     * lost.
     */
    static void setChangeMembers(BaseModel model, List<Map<String, Object>> changeMembers) {
        if (model instanceof VarModel) {
            ((VarModel) model).setChangeMembers(changeMembers);
        } else if (model instanceof ReportModel) {
            ((ReportModel) model).setChangeMembers(changeMembers);
        } else if (model instanceof DupontModel) {
            ((DupontModel) model).setChangeMembers(changeMembers);
        }
    }

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // One save per item; an item whose model has no list stores null rather than an empty JSON
        // array.
        itemList.forEach(item -> {
            List<Map<String, Object>> changeMembers = getChangeMembers(ModelHelper.getModel(item));
            AnalysisCanvasBoxDataService.getInstance().save(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(),
                    changeMembers == null ? null : JSON.toJSONString(changeMembers));
        });
    }

    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {
        itemList.forEach(item -> {
            // Items with no saved entry keep whatever change members their model already had.
            String data = boxData.get(item.getId());
            if (data == null) {
                return;
            }
            BaseModel model = ModelHelper.getModel(item);
            // Each parsed element is copied into a LinkedHashMap so the dimension order of the
            // JSON is kept; an array element that is not a JSON object fails the cast.
            List<Map<String, Object>> changeMembers = new ArrayList<>(16);
            JSON.parseArray(data).forEach(o -> changeMembers.add(new LinkedHashMap<>((JSONObject) o)));
            setChangeMembers(model, changeMembers);
            ModelHelper.updateModel(item, model);
        });
    }

    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item -> {
            BaseModel model = ModelHelper.getModel(item);
            // Clears to null, not an empty list, so later save, processItemVar and buildCoverData
            // all skip the item.
            setChangeMembers(model, null);
            ModelHelper.updateModel(item, model);
        });
    }

    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
            BaseModel model = ModelHelper.getModel(item);
            // Adds one DATASET-type quote per item, carrying the item's model id and dataset id,
            // regardless of whether it has change members.
            quotes.add(new MemberQuoteDao(IDUtils.toLong(model.getModel()), 0L, 0L, IDUtils.toLong(model.getDataset()),
                    MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
        });
    }

    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
    }

    /**
     * 把各组件已改的变更成员（带 "_v"）按单元格键放进本次计算的变更集合
     */
    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> calcChangeMembers, IFormView formView) {
        // Collects only cells whose "_v" is set. The key is built from the cell's members in
        // dataset dimension order, so the same cell reached from two items maps to one key and the
        // later item in the list wins.
        itemList.forEach(item -> {
            BaseModel model = ModelHelper.getModel(item);
            List<Map<String, Object>> changeMembers = getChangeMembers(model);
            if (changeMembers == null) {
                return;
            }
            // Cache and dimension order are looked up per item, since items may use different
            // models and datasets.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(model.getModel()));
            List<String> sortedDimList = sortedDims(modelCache, IDUtils.toLong(model.getDataset()));
            changeMembers.stream().filter(m -> m.get("_v") != null).forEach(m -> calcChangeMembers.put(
                    ModelHelper.getMemberKeyStr(ModelHelper.transToMembersKey(m, sortedDimList, modelCache).getKeys()), m.get("_v")));
        });
    }

    /**
     * Groups cover cells by dataset id, with the model id as the left of each pair. For example,
     * two items on dataset 5 with models 1 and 2 produce one entry 5 -> (1, cells of both),
     * because computeIfAbsent keeps the first item's model id.
     */
    @Override
    public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        Map<Long, Pair<Long, List<BGCell>>> coverData = new HashMap<>(8);
        itemList.forEach(item -> {
            BaseModel model = ModelHelper.getModel(item);
            List<Map<String, Object>> changeMembers = getChangeMembers(model);
            if (changeMembers == null) {
                return;
            }
            long modelId = IDUtils.toLong(model.getModel());
            long datasetId = IDUtils.toLong(model.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<String> sortedDimList = sortedDims(modelCache, datasetId);
            List<BGCell> cells = coverData.computeIfAbsent(datasetId, k -> Pair.of(modelId, new ArrayList<>(16))).getRight();
            // Cells without "_v" are skipped; the rest become one BGCell each, with the members
            // keyed by dimension number and "_v" as the value.
            changeMembers.stream().filter(m -> m.get("_v") != null).forEach(m -> {
                Map<String, String> memberMap = ModelHelper.transToMemberMap(
                        ModelHelper.transToMembersKey(m, sortedDimList, modelCache).getKeys(), sortedDimList);
                cells.add(new BGCell(memberMap, m.get("_v")));
            });
        });
        return coverData;
    }

    /**
     * Starts from the selector filter members for this item, then overlays the change member
     * chosen by reqParam's configIndex, then passes the map to fillMissMember with the dataset's
     * dimension order. A missing configIndex reads as 0 via getIntValue; an index past the end of
     * the list throws.
     */
    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
        BaseModel model = ModelHelper.getModel(item);
        Long modelId = IDUtils.toLong(model.getModel());
        Long datasetId = IDUtils.toLong(model.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Copied into a new HashMap so the overlay below does not write into the map returned by
        // getFilterFromSelector.
        Map<String, String> memberInfo = new HashMap<>(ModelHelper.getFilterFromSelector(item.getId(), filterItemList));
        List<Map<String, Object>> changeMembers = getChangeMembers(model);
        if (changeMembers != null && !changeMembers.isEmpty()) {
            changeMembers.get(reqParam.getIntValue("configIndex")).forEach((k, v) -> {
                // "_v" and null members are skipped, so for a cell {Account=A01, _v=120} only
                // Account=A01 overrides the filter value.
                if (!"_v".equals(k) && v != null) {
                    memberInfo.put(k, v.toString());
                }
            });
        }
        ModelHelper.fillMissMember(memberInfo, sortedDims(modelCache, datasetId), modelCache);
        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setMemberInfo(memberInfo);
        dto.setViewMap(ModelHelper.getViewMap(model.getDimensionViews()));
        return dto;
    }

    /**
     * Dimension numbers in the order the model cache lists them for the dataset; every key built
     * in this class and in ReportItemService depends on this same order.
     */
    static List<String> sortedDims(IModelCacheHelper modelCache, long datasetId) {
        return modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }
}
