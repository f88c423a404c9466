/*
 * Item service for business indicator components. Each BizModel holds a model, a dataset and a
 * list of BizValue configs, and each config names an indicator dimension member plus filter
 * dimensions and dimension views. It keeps no box data, so saving, reading box data, variable
 * handling and cover data do nothing. The other methods read the BizModel with
 * ModelHelper.getModel, change it, and write it back with ModelHelper.updateModel so the edits
 * stay on the item. buildItemQuote collects dataset, view and member references for the canvas,
 * and getDimInfo turns one config into a full dimension-to-member map.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 经营管理指标组件
 */
public class BizItemService extends AbstractItemService {

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // 没有数据！！！
    }

    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {
        // 没有数据可以处理！！！
    }

    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item -> {
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            // Only the computed values are cleared; the configs stay, and the model is written
            // back so the item keeps the change.
            bizModel.getBizConfig().forEach(config -> config.setValue(null));
            ModelHelper.updateModel(item, bizModel);
        });
    }

    /**
     * Per item this adds one dataset reference, then for each config its view references, one
     * reference per fixed filter dimension, and one for the indicator member. Example: a config
     * with two fixed dimensions adds the view quotes plus 2 + 1 member quotes.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
            Long modelId = IDUtils.toLong(bizModel.getModel());
            Long datasetId = IDUtils.toLong(bizModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            // 组件数据集引用
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, datasetId, MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            bizModel.getBizConfig().forEach(config -> {
                // 组件视图引用
                JSONObject dimensionViews = config.getDimensionViews();
                Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
                List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap, MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
                if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                    quotes.addAll(viewQuoteDao);
                }

                // 组件维度成员过滤引用
                config.getDims().forEach(dim -> {
                    // Only fixed dimensions are referenced, because dimensions left to filter
                    // selectors store no member; the first member is used.
                    if (dim.getS()) {
                        String dimNumber = dim.getDim();
                        String memNumber = dim.getMems().get(0).getNum();

                        // The member is looked up in the view configured for its dimension, so the
                        // quoted id matches that view.
                        long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                        Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                        Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);

                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
                    }
                });

                // 指标维度成员引用
                String dimNumber = config.getDim();
                // The indicator member is quoted for every config, even if the same dimension also
                // appears among the fixed filters.
                String memNumber = config.getNum();

                long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);

                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.AnalysisCanvas, canvasId));
            });
        });
    }

    /**
     * For items on the given dataset, each config gets a fixed dimension set to that dimension's
     * none member (scope ONLY) for every listed dimension it does not configure yet. Example:
     * dimNumbers [A, B] on a config that already has A adds only B with B's none member.
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        itemList.forEach(item -> {
            BizModel bizModel = ModelHelper.getModel(item, BizModel.class);

            // 数据集不对，停止
            if (datasetId != IDUtils.toLong(bizModel.getDataset())) {
                // Items on other datasets are skipped and not written back.
                return;
            }

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(bizModel.getModel()));
            bizModel.getBizConfig().forEach(config -> {

                Map<String, DimensionModel> modelDimMap = config.getDims()
                        .stream()
                        .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));

                dimNumbers.forEach(dimNumber -> {

                    // 优先使用自身配置
                    if (modelDimMap.containsKey(dimNumber)) {
                        return;
                    }

                    // 默认使用维度的不适用成员
                    DimensionModel dimensionModel = new DimensionModel();
                    dimensionModel.setDim(dimNumber);
                    dimensionModel.setS(Boolean.TRUE);
                    MemberModel memberModel = new MemberModel();
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    memberModel.setNum(dimension.getNoneNumber());
                    memberModel.setScope(RangeEnum.ONLY.getIndex());
                    // singletonList gives a fixed-size list, so this new dimension cannot get more
                    // members added later.
                    dimensionModel.setMems(Collections.singletonList(memberModel));

                    // The config's dims list must be modifiable for this add to work.
                    config.getDims().add(dimensionModel);
                });
            });

            // Written back once after all configs are updated.
            ModelHelper.updateModel(item, bizModel);
        });
    }

    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> calcChangeMembers, IFormView formView) {
    }

    @Override
    public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        // Business indicators build no cover data, and the result is null rather than an empty
        // map.
        return null;
    }

    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
        // modelId / datasetId
        BizModel bizModel = ModelHelper.getModel(item, BizModel.class);
        Long modelId = IDUtils.toLong(bizModel.getModel());
        Long datasetId = IDUtils.toLong(bizModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // Keeps the dataset's own dimension order, which fillMissMember receives below.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        // 当前配置
        BizValue config = bizModel.getBizConfig().get(reqParam.getIntValue("configIndex"));
        if (config == null) {
            return null;
        }

        // 过滤选择器场景：当前组件筛选维度
        JSONObject dimensionViews = config.getDimensionViews();
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
        // Filter selections that apply to this item's id, used for dimensions the config does not
        // fix.
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

        // 当前组件涉及的维度和成员
        Map<String, String> memberInfo = new HashMap<>(20);
        // The indicator member goes in first; setOtherDim replaces it if the config's dims repeat
        // the indicator dimension.
        memberInfo.put(config.getDim(), config.getNum());
        setOtherDim(config.getDims(), filterDim, memberInfo);

        // 补充未选择的维度成员
        ModelHelper.fillMissMember(memberInfo, sortedDimList, modelCache);

        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setMemberInfo(memberInfo);
        dto.setViewMap(viewMap);

        return dto;
    }
}
