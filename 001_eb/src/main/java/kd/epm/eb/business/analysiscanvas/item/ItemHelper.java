/*
 * Routes canvas components to per-type ItemService implementations. Each dispatch groups the list
 * by component type, resolves a service for each type and hands it only that type's items,
 * skipping types with no service. checkItem validates model and dataset configuration before
 * anything else, and getDataFromBox restores select items ahead of the other types so they can act
 * as filters.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.OptType;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 按组件类型把画布组件分给各自的组件服务
 */
public class ItemHelper {

    /**
     * Eagerly created singleton; the class holds no state, so one shared instance serves every
     * caller.
     */
    private static final ItemHelper INSTANCE = new ItemHelper();

    private ItemHelper() {
    }

    public static ItemHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Drops items with a null type and keeps types in first-seen order; for [chart A, select B,
     * chart C] it yields chart -> [A, C] then select -> [B], so each service is called once.
     */
    private Map<String, List<CustomItem>> byType(List<CustomItem> itemList) {
        return itemList.stream().filter(i -> i.getType() != null)
                .collect(Collectors.groupingBy(CustomItem::getType, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * 有模型的组件必须配置了体系和数据集
     */
    public void checkItem(List<CustomItem> itemList) {
        // Only this method accepts a null list; the dispatch methods below stream over the list
        // directly and need it non-null.
        if (itemList == null) {
            return;
        }
        itemList.forEach(item -> {
            // Items of a type with no service, or with no c configuration, are not checked.
            if (ItemService.getInstance(item.getType()) == null || item.getC() == null) {
                return;
            }
            BaseModel model = ModelHelper.getModel(item);
            // A null model passes; only a model with a missing model id or dataset id raises the
            // exception, using the item's name in the message.
            if (model != null && (model.getModel() == null || model.getDataset() == null)) {
                throw new AnalysisCanvasException(ResManager.loadResFormat("组件：%1，未配置体系或数据集。",
                        "ItemHelper_0", "epm-eb-business", item.getName()));
            }
        });
    }

    public void clearItemValue(List<CustomItem> itemList) {
        // A new service instance is obtained per type on each call, as ItemService.getInstance
        // constructs one every time.
        byType(itemList).forEach((type, items) -> {
            ItemService service = ItemService.getInstance(type);
            if (service != null) {
                service.clearItemValue(items);
            }
        });
    }

    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        byType(itemList).forEach((type, items) -> {
            ItemService service = ItemService.getInstance(type);
            if (service != null) {
                service.buildItemQuote(canvasId, items, quotes);
            }
        });
    }

    public void addNoneMember(Long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        byType(itemList).forEach((type, items) -> {
            ItemService service = ItemService.getInstance(type);
            if (service != null) {
                service.addNoneMember(datasetId, items, dimNumbers);
            }
        });
    }

    public void buildQueryDim(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> selectItemList, List<QueryDto> queryList,
                              OptType optType, JSONObject calcParam, IFormView formView) {
        byType(itemList).forEach((type, items) -> {
            ItemService service = ItemService.getInstance(type);
            if (service != null) {
                service.buildQueryDim(canvasBox, type, items, selectItemList, queryList, optType, calcParam, formView);
            }
        });
    }

    public void processQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> selectItemList, List<QueryDto> queryList,
                                   OptType optType, JSONObject calcParam, IFormView formView) {
        byType(itemList).forEach((type, items) -> {
            ItemService service = ItemService.getInstance(type);
            if (service != null) {
                service.processQueryResult(canvasBox, type, items, selectItemList, queryList, optType, calcParam, formView);
            }
        });
    }

    /**
     * 选择器先取（其他组件按选择器过滤），再取其他组件
     */
    public void getDataFromBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, Map<String, String> boxData, IFormView formView) {
        // Select items are restored first through a dedicated SelectItemService with no filter
        // list; the same select item objects are then handed to the other services as their filter
        // list.
        List<CustomItem> selectItemList = ModelHelper.getItems("select", itemList);
        new SelectItemService().getDataFromBox(selectItemList, canvasBox, null, boxData, formView);
        byType(itemList).forEach((type, items) -> {
            ItemService service = ItemService.getInstance(type);
            // Select items were restored above, so their type is skipped here to avoid restoring
            // them twice.
            if (service != null && !"select".equals(type)) {
                service.getDataFromBox(items, canvasBox, selectItemList, boxData, formView);
            }
        });
    }
}
