/*
 * Fills the relation-target picker for one canvas item and sends the choice back to the caller.
 * afterCreateNewData parses the "evtArgs" custom parameter into the current item and the full item
 * list, and initData loads the eligible items into the "targetitem" combo and preselects any
 * existing relations. The OK button returns the combo value to the parent and closes the form.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasRelateConfigPlugin extends AbstractBasePlugin implements ClickListener {
    /**
     * The combo field holds the candidate list and the initial value, and its value is returned
     * under "ids".
     */
    private static final String TARGET_ITEM = "targetitem";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // "evtArgs" must be a JSON string with an "item" object and an "items" array.
        JSONObject jsonObj = JSON.parseObject(params.get("evtArgs").toString());
        CustomItem currItem = jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);
        List<CustomItem> itemList = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
        initData(currItem, itemList);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    /**
     * An item is offered only if it is not the current item itself, is a chart, bizindicator,
     * table or dupontnode, both items resolve to a model, and both share the same model and the
     * same business model. For example, a chart whose dataset maps to a different business model
     * is left out.
     */
    private void initData(CustomItem currItem, List<CustomItem> itemList) {
        List<ComboItem> dataList = new ArrayList<>();
        itemList.forEach(item -> {
            if(item.getId().equals(currItem.getId())){
                return;
            }
            // 仅图表、指标、表格、杜邦节点可选，且须与当前项同一模型、同一业务模型
            if (!(item.getType().equals("chart")
                    || item.getType().equals("bizindicator")
                    || item.getType().equals("table")
                    || item.getType().equals("dupontnode"))
            ) {
                return;
            }
            BaseModel currModel = ModelHelper.getModel(currItem);
            BaseModel baseModel = ModelHelper.getModel(item);
            if(null == currModel || null == baseModel){
                return;
            }
            if(!currModel.getModel().equals(baseModel.getModel())){
                return;
            }

            // The business model is resolved from each item's dataset through the model cache of
            // the shared model.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(currModel.getModel()));
            Long currBusModel = modelCache.getBusModelByDataSet(IDUtils.toLong(currModel.getDataset()));
            Long baseBusModel = modelCache.getBusModelByDataSet(IDUtils.toLong(baseModel.getDataset()));
            if(!currBusModel.equals(baseBusModel)){
                return;
            }
            dataList.add(new ComboItem(new LocaleString(item.getName()), item.getId()));
        });
        ComboEdit comboEdit = this.getControl(TARGET_ITEM);
        comboEdit.setComboItems(dataList);

        BaseModel model = ModelHelper.getModel(currItem);
        if (model == null) {
            return;
        }
        if(CollectionUtils.isNotEmpty(model.getRelationId())) {
            // 设置初始值
            String selectedVal = String.join(",", model.getRelationId());
            this.getModel().setValue(TARGET_ITEM, selectedVal);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_ok".equals(key)) {
            returnData();
        }
    }

    private void returnData() {
        Map<String, Object> returnMap = new HashMap<>();
        // The combo's value is returned as is, and the form closes only after the data has been
        // handed to the parent.
        returnMap.put("ids", this.getModel().getValue(TARGET_ITEM));
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

}
