/*
 * Static helpers for analysis canvas components. Each CustomItem keeps its settings in its c
 * object under a per-class key, and getModel turns that JSON into a typed model. A caller reads a
 * model, changes it, then calls updateModel, because nothing reaches the item until the model is
 * written back. Other helpers look up dimension and member numbers in the model cache of a model
 * id to fill display names and build selector options. They also check that dimensions, members
 * and views still exist and throw AnalysisCanvasException when one is gone. transToMembersKey and
 * getMemberKeyStr encode a member combination in dataset dimension order, which
 * refreshChangeMembers uses to match calculated values to stored change members.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ModelHelper {

    /**
     * Page cache key read by buildOption; its value is a JSON object from item id to the selector
     * value last chosen on the page.
     */
    private static final String SELECT_CACHE_VALUES = "selectCacheValues";

    /**
     * 获取指定类型的items
     */
    public static List<CustomItem> getItems(String type, List<CustomItem> itemList) {
        // Matching is exact and case-sensitive; type itself must not be null because equals is
        // called on it.
        return itemList.stream().filter(item -> type.equals(item.getType())).collect(Collectors.toList());
    }

    /**
     * 重置items
     */
    public static void resetItems(List<CustomItem> itemList) {
        // A null or empty list is left alone; otherwise every item's reset runs in list order.
        if (CollectionUtils.isNotEmpty(itemList)) {
            itemList.forEach(CustomItem::reset);
        }
    }

    /**
     * Chooses the model class from the item type; any other type returns null, which
     * refreshChangeMembers uses to skip the item, while a null type throws from the string switch.
     */
    public static BaseModel getModel(CustomItem item) {
        String type = item.getType();
        switch (type) {
            case "chart":
                return getModel(item, ChartModel.class);
            case "bizindicator":
                return getModel(item, BizModel.class);
            case "table":
                return getModel(item, TabModel.class);
            case "select":
                return getModel(item, SelectModel.class);
            case "slider":
                return getModel(item, VarModel.class);
            case "report":
                return getModel(item, ReportModel.class);
            case "dupontnode":
                return getModel(item, DupontModel.class);
            default:
                return null;
        }
    }

    /**
     * Any class not listed falls back to the "varModel" key, so the keys here must stay in step
     * with updateModel for a round trip to read back what was written.
     */
    public static <T extends BaseModel> T getModel(CustomItem item, Class<T> clazz) {
        String type;
        if (clazz == ChartModel.class) {
            type = "chartModel";
        } else if (clazz == BizModel.class) {
            type = "bizModel";
        } else if (clazz == TabModel.class) {
            type = "tabModel";
        } else if (clazz == SelectModel.class) {
            type = "selectModel";
        } else if (clazz == ReportModel.class) {
            type = "reportModel";
        } else if (clazz == DupontModel.class) {
            type = "dupontModel";
        } else {
            type = "varModel";
        }
        // If the key is absent, getJSONObject gives null and the call throws; the result is a
        // newly built object, so editing it does not change the item until updateModel runs.
        return item.getC().getJSONObject(type).toJavaObject(clazz);
    }

    /**
     * Uses the same class-to-key table as getModel, checked with instanceof, and stores the model
     * object itself under that key, replacing the earlier JSON.
     */
    public static <T extends BaseModel> void updateModel(CustomItem item, T model) {
        String type;
        if (model instanceof ChartModel) {
            type = "chartModel";
        } else if (model instanceof BizModel) {
            type = "bizModel";
        } else if (model instanceof TabModel) {
            type = "tabModel";
        } else if (model instanceof SelectModel) {
            type = "selectModel";
        } else if (model instanceof ReportModel) {
            type = "reportModel";
        } else if (model instanceof DupontModel) {
            type = "dupontModel";
        } else {
            type = "varModel";
        }
        item.getC().put(type, model);
    }

    public static boolean isBaseBox(AnalysisCanvasBox canvasBox) {
        return AnalysisCanvasConstants.BoxType.BASE.getValue().equals(canvasBox.getType());
    }

    public static boolean isQueryBase(AnalysisCanvasConstants.CalcType calcType) {
        return AnalysisCanvasConstants.CalcType.BASE == calcType;
    }

    public static boolean isCalcQuery(AnalysisCanvasConstants.CalcType calcType) {
        return AnalysisCanvasConstants.CalcType.CALC == calcType;
    }

    public static boolean needSaveIntoBox(AnalysisCanvasConstants.OptType optType) {
        // 需要修改存储的情况 1.所有情况下 2.只要选择器有改动
        return AnalysisCanvasConstants.OptType.ALL == optType
                || AnalysisCanvasConstants.OptType.SELECTOR_CHANGE == optType;
    }

    /**
     * A null map or a dimension with no entry passes null to IDUtils.toLong; buildOption and
     * checkViewIdExisted treat a view id of 0 as "no view".
     */
    public static long getViewId(String dimNumber, JSONObject dimensionViews) {
        String viewId = null;
        if (dimensionViews != null) {
            viewId = dimensionViews.getString(dimNumber);
        }
        return IDUtils.toLong(viewId);
    }

    /**
     * 获取维度视图map
     * @param dimensionViews 视图信息
     * @return 视图Map
     */
    public static Map<String, Long> getViewMap(JSONObject dimensionViews) {
        if (dimensionViews == null) {
            return Collections.emptyMap();
        }
        Set<Map.Entry<String, Object>> entrySet = dimensionViews.entrySet();

        Map<String, Long> viewMap = new HashMap<>(entrySet.size());
        entrySet.forEach(entry -> {
            viewMap.put(entry.getKey(), IDUtils.toLong(entry.getValue()));
        });

        return viewMap;
    }

    /**
     * Fills the header with each tab dimension's name plus a "value" column, then turns raw rows
     * into named rows. For example, tabs [Entity, Account] and row ["E1", "A1", 100] give {Entity:
     * name of E1, Account: name of A1, value: 100}. The row layout must be member numbers in tab
     * order followed by the value.
     */
    public static void fillTableDatas(TabModel tabModel) {
        Long modelId = IDUtils.toLong(tabModel.getModel());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        JSONObject dimensionViews = tabModel.getDimensionViews();
        // 取选择的维度
        List<DimensionModel> tabs = tabModel.getTabs();
        // 表头
        JSONObject header = new JSONObject();
        tabs.forEach(dim -> {
            // The dimension is used without a null check, so every tab dimension must exist in the
            // model cache.
            Dimension dimension = modelCache.getDimension(dim.getDim());
            header.put(dim.getDim(), dimension.getName());
        });
        // 取值
        header.put("value", ResManager.loadResFormat("数据", "AnalysisService_4", "epm-eb-business"));
        tabModel.setHeader(header);

        // values 最后一个元素是取值
        List<List> dataList = tabModel.getRawDatas().toJavaList(List.class);
        JSONArray newDatas = new JSONArray(16);
        dataList.forEach(data -> {
            JSONObject json = new JSONObject();
            for (int i = 0; i < tabs.size(); i++) {
                String dimNumber = tabs.get(i).getDim();
                Long viewId = getViewId(dimNumber, dimensionViews);
                Member member = modelCache.getMember(dimNumber, viewId, String.valueOf(data.get(i)));
                if (member == null) {
                    // Returning from the lambda drops only this row, so a row with any unknown
                    // member is left out instead of being shown half-named.
                    return;
                }
                json.put(dimNumber, member.getName());
            }
            json.put("value", data.get(tabs.size()));
            newDatas.add(json);
        });
        tabModel.setDatas(newDatas);
    }

    /**
     * 设置成员显示名称
     */
    public static void setMemberName(long modelId, List<BizValue> bizValueList) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        bizValueList.forEach(config -> {
            JSONObject dimensionViews = config.getDimensionViews();
            String bizDim = config.getDim();
            String memNum = config.getNum();
            // dimensionViews is read without a null guard here, unlike getViewId, so every
            // BizValue must carry a views object.
            Long viewId = IDUtils.toLong(dimensionViews.getString(bizDim));
            Member member = modelCache.getMember(bizDim, viewId, memNum);
            if (member != null) {
                config.setName(member.getName());
            }
        });
    }

    /**
     * Returns a map from dimension number to selected member number, built from the selectors
     * whose relation ids contain itemId. Any related selector with a blank value stops the whole
     * call with an exception before the map is built.
     */
    public static Map<String, String> getFilterFromSelector(String itemId, List<CustomItem> selectItems) {
        List<SelectModel> selectModels = selectItems.stream()
                // 查出所有选择器
                .map(item -> ModelHelper.<SelectModel>getModel(item, SelectModel.class))
                // 过滤出与当前组件有关的选择器
                .filter(selectModel -> selectModel.getRelationId().contains(itemId))
                .collect(Collectors.toList());

        // 检验选择器的选择是否合法
        selectModels.forEach(selectModel -> {
            if (StringUtils.isBlank(selectModel.getValue())) {
                throw new AnalysisCanvasException(ResManager.loadResFormat("请选择过滤器组件的%1维度成员。", "AnalysisService_1", "epm-eb-business", selectModel.getName()));
            }
        });

        // 若同一组件，同一维度有两个选择器控制，则取后者
        return selectModels.stream().collect(Collectors.toMap(k -> k.getDim().getDim(), SelectModel::getValue,
                (v1, v2) -> v2));
    }

    /**
     * For each selector item, expands each configured member by its scope in the chosen view and
     * removes duplicates. It turns the numbers into named options and picks the value from, in
     * order, the page cache, the saved value, or the first option. The result is written back into
     * the item.
     */
    public static void buildOption(List<CustomItem> selectItems, IFormView formView) {
        selectItems.forEach(item -> {
            SelectModel selectModel = getModel(item, SelectModel.class);
            String dimNumber = selectModel.getDim().getDim();
            List<MemberModel> memberModels = selectModel.getDim().getMems();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(selectModel.getModel()));
            JSONObject dimensionViews = selectModel.getDimensionViews();
            long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
            // 校验视图是否存在
            if (viewId != 0L && !ModelHelper.viewExisted(viewId)) {
                // When the view was deleted, the item is skipped entirely, so it keeps its old
                // options and value.
                return;
            }

            Dimension dimension = modelCache.getDimension(dimNumber);

            // A LinkedHashSet keeps first-seen order while a member reached by several configured
            // entries appears only once.
            Set<String> memberNumbers = new LinkedHashSet<>(16);
            for (MemberModel memberModel : memberModels) {
                List<Member> members = modelCache.getMember(dimNumber, viewId,
                        memberModel.getNum(), memberModel.getScope());
                if (CollectionUtils.isNotEmpty(members)) {
                    memberNumbers.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toCollection(LinkedHashSet::new)));
                }
            }
            List<SelectOption> selectOptions = memberNumbers.stream().map(memberNumber -> {

                    SelectOption selectOption = new SelectOption();
                    // Each number is looked up again so the option carries the member's name;
                    // numbers that no longer resolve become null and are filtered out below.
                    Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
                    if (member == null) {
                        return null;
                    }
                    selectOption.setName(member.getName());
                    selectOption.setNumber(memberNumber);
                    return selectOption;
                })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            selectModel.setMembers(selectOptions);

            // 获取缓存
            String selectCacheValues = formView.getPageCache().get(SELECT_CACHE_VALUES);
            JSONObject cacheValues = StringUtils.isEmpty(selectCacheValues) ? new JSONObject() :
                    JSON.parseObject(selectCacheValues);
            String cacheValue = cacheValues.getString(item.getId());
            // A value cached on the page for this item id takes precedence over the value saved in
            // the model.
            String value = StringUtils.isNotEmpty(cacheValue)? cacheValue:selectModel.getValue();

            if (StringUtils.isEmpty(value)) {
                // With neither a cached nor a saved value, the first option becomes the default.
                selectModel.setValue(selectOptions.get(0).getNumber());
            } else {
                selectModel.setValue(value);
            }

            selectModel.setName(dimension.getName());
            ModelHelper.updateModel(item, selectModel);
        });
    }

    /**
     * For slider, report and dupontnode items, writes each calculated value into the matching
     * change member under "_v". A key in calcChangeMembers must be built the same way as here:
     * member numbers in dataset dimension order, with absent dimensions filled by the none number
     * and joined with '!'.
     */
    public static void refreshChangeMembers(List<CustomItem> customItemList, Map<String, Object> calcChangeMembers) {
        customItemList.forEach(item -> {
            // Other item types keep this empty list and return at the emptiness check, so they are
            // never rewritten.
            List<Map<String, Object>> changeMembers = Collections.emptyList();
            BaseModel baseModel = getModel(item);
            if (baseModel == null) {
                return;
            }
            switch (item.getType()) {
                case "slider":
                    changeMembers = ((VarModel) baseModel).getChangeMembers();
                    break;
                case "report":
                    changeMembers = ((ReportModel) baseModel).getChangeMembers();
                    break;
                case "dupontnode":
                    changeMembers = ((DupontModel) baseModel).getChangeMembers();
                    break;
                default:
                    break;
            }
            if (CollectionUtils.isEmpty(changeMembers) || MapUtils.isEmpty(calcChangeMembers)) {
                return;
            }

            Long modelId = IDUtils.toLong(baseModel.getModel());
            Long datasetId = IDUtils.toLong(baseModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // 自定义的维度顺序要求与数据集的保持一致
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            // 先按照list重排序
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

            for (Map.Entry<String, Object> entry : calcChangeMembers.entrySet()) {

                // The lookup map is rebuilt for every entry with the same content; when two change
                // members give the same key, the later one wins.
                Map<String, Map<String, Object>> changeMemberMap = changeMembers.stream()
                        .collect(Collectors.toMap(
                                m -> getMemberKeyStr(ModelHelper.transToMembersKey(m, sortedDimList, modelCache).getKeys()),
                                v -> v, (o1, o2) -> o2, LinkedHashMap::new));

                Map<String, Object> changeMember = changeMemberMap.get(entry.getKey());

                if (changeMember != null) {
                    // The map stored in changeMemberMap is the same object held by baseModel, so
                    // this put changes the model directly.
                    changeMember.put("_v", entry.getValue());
                }

            }

            // Every item that reached this point is written back, even when no key matched.
            ModelHelper.updateModel(item, baseModel);
        });
    }

    /**
     * Looks in the dataset's dimension map, not the whole model, so a dimension removed from the
     * dataset counts as missing; itemName only feeds the error text.
     */
    public static Dimension getDimension(String itemName, IModelCacheHelper modelCache, long datasetId, String dimNumber) {
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Dimension dimension = dimensionMap.get(dimNumber);
        if (dimension == null) {
            // 组件：%1，维度[%2]已不存在，请删除或重新配置组件。
            throw new AnalysisCanvasException(ResManager.loadResFormat("组件：%1，维度[%2]已不存在，请删除或重新配置组件。",
                    "AnalysisService_9", "epm-eb-business",
                    itemName, dimNumber));
        }
        return dimension;
    }

    /**
     * Unlike a plain cache lookup, a missing member throws with the component and dimension in the
     * message instead of returning null.
     */
    public static Member getMember(String itemName, IModelCacheHelper modelCache, String dimNumber, Long viewId, String memNumber) {
        Member member = modelCache.getMember(dimNumber, viewId, memNumber);
        if (member == null) {
            // 组件：%1，维度[%2]的成员[%3]已不存在，请重新配置组件。
            throw new AnalysisCanvasException(ResManager.loadResFormat("组件：%1，维度[%2]的成员[%3]已不存在，请重新配置组件。",
                    "AnalysisService_10", "epm-eb-business",
                    itemName, dimNumber, memNumber));
        }
        return member;
    }

    /**
     * Runs a database query against eb_dimensionview on every call; the callers here call it once
     * for each view entry.
     */
    public static boolean viewExisted(Long viewId) {
        return QueryServiceHelper.exists("eb_dimensionview",
                new QFilter[]{new QFilter("id", "=", viewId)});
    }

    /**
     * 校验视图是否存在
     *
     * @param itemName 组件
     * @param dimensionViews 视图
     */
    public static void checkViewIdExisted(String itemName, JSONObject dimensionViews) {
        if (dimensionViews == null) {
            return;
        }
        for(Map.Entry<String, Object> entry : dimensionViews.entrySet()) {
            Long viewIdLong = IDUtils.toLong(entry.getValue());
            if (viewIdLong != 0L && !ModelHelper.viewExisted(viewIdLong)) {
                // 组件：%1，维度[%2]的视图已不存在，视图id为【%3】，请删除或重新配置组件。
                throw new AnalysisCanvasException(ResManager.loadResFormat("组件：%1，维度[%2]的视图已不存在，视图id为【%3】，请删除或重新配置组件。",
                        "AnalysisService_14", "epm-eb-business",
                        itemName, entry.getKey(), viewIdLong));
            }
        }
    }

    /**
     * Same check as the overload above, with a message that names only the dimension.
     */
    public static void checkViewIdExisted(JSONObject dimensionViews) {
        if (dimensionViews == null) {
            return;
        }
        for(Map.Entry<String, Object> entry : dimensionViews.entrySet()) {
            Long viewIdLong = IDUtils.toLong(entry.getValue());
            if (viewIdLong != 0L && !ModelHelper.viewExisted(viewIdLong)) {
                // 维度[%1]的视图已不存在，视图id为【%2】，请重新选择该维度成员。
                throw new AnalysisCanvasException(ResManager.loadResFormat("维度[%1]的视图已不存在，视图id为【%2】，请重新选择该维度成员。",
                        "AnalysisService_20", "epm-eb-business",
                        entry.getKey(), viewIdLong));
            }
        }
    }

    /**
     * Builds an array one longer than the dimension list, fills slots 1..n in list order and
     * leaves slot 0 null. For example, [Entity, Account, Period] with {Entity: E1, Account: A1}
     * gives [null, E1, A1, Period's none number]. Passed to getMemberKeyStr, this becomes "E1!A1!"
     * followed by that none number.
     */
    public static MembersKey transToMembersKey(Map<String, ?> cellMemberMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        String[] keys = new String[sortedDimList.size() + 1];
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            Object memNumber = cellMemberMap.get(dimNumber);
            if (memNumber == null) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                // A dimension absent from the map, or mapped to null, takes its none member so
                // every key has the same length.
                memNumber = dimension.getNoneNumber();
            }
            keys[i + 1] = memNumber.toString();
        }
        return new MembersKey(keys);
    }

    /**
     * Reverses transToMembersKey: slot 0 is ignored and slot i+1 maps to dimension i. A length
     * other than the dimension count plus one returns null, and null elements in slots 1..n throw
     * on toString.
     */
    public static Map<String, String> transToMemberMap(Object[] membersKeys, List<String> sortedDimList) {
        if (membersKeys.length != sortedDimList.size() + 1) {
            return null;
        }
        Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            memberMap.put(dimNumber, membersKeys[i + 1].toString());
        }
        return memberMap;
    }

    /**
     * Nulls are dropped before joining, which removes the empty slot 0 of a MembersKey; for
     * example, [null, "E1", "A1"] becomes "E1!A1".
     */
    public static String getMemberKeyStr(Object[] keys) {
        List<String> memList = Arrays.stream(keys).filter(Objects::nonNull)
                .map(String::valueOf).collect(Collectors.toList());
        return StringUtils.join(memList, '!');
    }

    /**
     * Changes queryCellMap in place and only adds dimensions that are absent; a key already
     * present is kept even if its value is null.
     */
    public static void fillMissMember(Map<String, String> queryCellMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        sortedDimList.forEach(dimNumber -> {
            if(!queryCellMap.containsKey(dimNumber)) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                queryCellMap.put(dimNumber, dimension.getNoneNumber());
            }
        });
    }

}
