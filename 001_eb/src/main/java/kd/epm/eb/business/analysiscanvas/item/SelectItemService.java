/*
 * Handles drop-down selector components, whose only stored state is the selected value string.
 * Saving writes that value into the sandbox as-is and restoring sets it back, after which the
 * option lists are rebuilt for all the selectors passed in. Selectors take no part in quotes,
 * change-member calculation, cover data or dimension info.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.olapdao.BGCell;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 下拉选择器组件：沙盘里存的是选中的成员编码
 */
public class SelectItemService extends AbstractItemService {

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // The selected value is stored as the raw string, with no JSON conversion as the
        // change-member service uses.
        itemList.forEach(item -> AnalysisCanvasBoxDataService.getInstance().save(canvasBox.getCanvasId(), canvasBox.getId(),
                item.getId(), ModelHelper.getModel(item, SelectModel.class).getValue()));
    }

    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {
        itemList.forEach(item -> {
            // Checks the key rather than the value, so a saved null still clears the selection,
            // while an item with no entry keeps its current value.
            if (boxData.containsKey(item.getId())) {
                SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);
                selectModel.setValue(boxData.get(item.getId()));
                ModelHelper.updateModel(item, selectModel);
            }
        });
        // Options are rebuilt for every selector in the list, including those with no saved entry.
        ModelHelper.buildOption(itemList, formView);
    }

    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item -> {
            SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);
            // A null value marks the selector as having nothing chosen; saving it afterwards
            // stores null.
            selectModel.setValue(null);
            ModelHelper.updateModel(item, selectModel);
        });
    }

    /**
     * Selectors add no member quotes.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
    }

    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
    }

    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> calcChangeMembers, IFormView formView) {
    }

    @Override
    public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        // Returns null rather than an empty map, so callers merging cover data must handle null.
        return null;
    }

    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
        // Selectors have no dimension info to offer; callers receive null.
        return null;
    }
}
