/*
 * Edits the tolerance settings of an examine rule: a tolerance value, its way, and a remark color
 * chosen in an embedded color picker. afterCreateNewData fills the fields from caller parameters
 * and renders the picker through invokeCustom, which sends generated HTML and the current color to
 * the custom control. Pressing OK asks the control to report its model back, and customEvent then
 * stores the color and returns all three values to the parent as a Base64-serialized map. Changing
 * the way clears the value and rebuilds its field with a new allowed range.
 */
package kd.epm.eb.formplugin.examine;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public class EbExamineParamSetting extends AbstractFormPlugin implements Serializable {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each parameter is applied only when present, so an absent one leaves the model's default
        // in place.
        BigDecimal failoverval =  (BigDecimal) this.getView().getFormShowParameter().getCustomParam("failoverval");
        if(failoverval != null)
            this.getModel().setValue("failoverval", failoverval);
        String failoverway =  (String) this.getView().getFormShowParameter().getCustomParam("failoverway");
        if(StringUtils.isNotEmpty(failoverway))
            this.getModel().setValue("failoverway", failoverway);
        String remarkcolor =  (String) this.getView().getFormShowParameter().getCustomParam("remarkcolor");
        if(StringUtils.isNotEmpty(remarkcolor))
            this.getModel().setValue("remarkcolor", remarkcolor);
        // The view flag goes both to the picker, which greys itself out, and to the content panel
        // below, which is disabled as a whole.
        Boolean isViewStatus = (Boolean) this.getView().getFormShowParameter().getCustomParam("isViewStatus");

        invokeCustom(remarkcolor, isViewStatus);
        if(isViewStatus){
            this.getView().setEnable(false, "contentpanel");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btnok":
                // The color lives in the browser control, so OK cannot read it from the model
                // directly; the control is told to run saveModelPojo and reply with event "btnok",
                // which customEvent finishes.
                RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("customcontrolap_color"),
                        "saveModelPojo", null, "btnok");
                break;
            default:
                break;
        }
    }

    public void invokeCustom(String color, Boolean isViewStatus) {

        //初始化颜色选择控件
        String htmlString1 = LambdaUtils.get(() -> {
            List<ElementPojo> elementPojoList = new ArrayList<>(16);
            // The root div carries class "block" and is added to the list first, before the picker
            // that names it as its parent.
            ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setClassStringList(Lists.newArrayList("block"));
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                // The v-model binding ties the picker to prefabricatedValueString of the model
                // sent below, so the color set there is preselected and the user's pick flows back
                // in the same property.
                ElementPojo elementPojo = ElementUtils.create("el-color-picker");

                Map<String, String> attributeMap = new LinkedHashMap<>();
                attributeMap.put("v-model", "commonComponentModelPojo.prefabricatedValueString");
                elementPojo.setAttributeMap(attributeMap);

                StylePojo stylePojo = new StylePojo();
                // In view mode the picker is faded to 0.6 opacity and ignores pointer events, so
                // it shows the color but cannot be changed.
                if(isViewStatus){
                    stylePojo.setOpacityString("0.6");
                    stylePojo.setPointerEventsString("none");
                }
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("20px");

                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(zeroElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            return ElementUtils.getString(elementPojoList, false);
        });

        // This model is pushed to the control with the updateModelPojo action, and the control
        // reports later picks back as saveModelPojo events handled in customEvent.
        CommonComponentModelPojo colorCommonComponentModelPojo = new CommonComponentModelPojo();
        colorCommonComponentModelPojo.setInsideHtmlString(htmlString1);
        colorCommonComponentModelPojo.setPrefabricatedValueString(color);
        StylePojo colorRootStylePojo = new StylePojo();
        colorCommonComponentModelPojo.setRootStylePojo(colorRootStylePojo);

        // 颜色选择器
        RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("customcontrolap_color"),
                "updateModelPojo", JsonUtils.getWithoutNullJsonString(colorCommonComponentModelPojo), "saveModelPojo");
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newVal = e.getChangeSet()[0].getNewValue();

        switch (propKey) {
            case "failoverway":
                // Clearing first keeps a value accepted under the old range from carrying over:
                // 5000 is valid for way "A" but exceeds the [0,1] range of any other way.
                this.getModel().setValue("failoverval", null);
                updateFailoverVal(newVal);
                break;
            default:
                break;
        }
    }
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        switch (actionName) {
            // 保存颜色选择结果
            case "saveModelPojo": {
                // The event args are JSON with the picker model under the key
                // commonComponentModelPojo.
                String eventArgsString = e.getEventArgs();
                JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
                CommonComponentModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("commonComponentModelPojo"),
                    CommonComponentModelPojo.class);
                this.getModel().setValue("remarkcolor",modelPojo.getPrefabricatedValueString());
                break;
            }
            // 点击确定按钮
            case "btnok": {
                String eventArgsString = e.getEventArgs();
                JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
                CommonComponentModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("commonComponentModelPojo"),
                    CommonComponentModelPojo.class);
                // The color is stored again here, so the returned map holds the pick as of the
                // moment OK was pressed even if no saveModelPojo event arrived before it.
                this.getModel().setValue("remarkcolor",modelPojo.getPrefabricatedValueString());

                Map<String, Object> backData = new HashMap<>(16);
                BigDecimal failoverval = (BigDecimal) this.getModel().getValue("failoverval");
                String failoverway = (String) this.getModel().getValue("failoverway");
                String remarkcolor = (String) this.getModel().getValue("remarkcolor");

                backData.put("failoverval",failoverval);
                backData.put("failoverway",failoverway);
                backData.put("remarkcolor",remarkcolor);

                // The parent receives a Base64 string, not the map, and must deserialize it with
                // the matching SerializationUtils call to read the keys failoverval, failoverway
                // and remarkcolor.
                this.getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
                this.getView().close();
                break;
            }
            default:
                break;
        }
    }

    private void updateFailoverVal(Object newVal){
        // Builds fresh field metadata instead of editing the existing control, then pushes it to
        // the view under the same key.
        FieldAp fieldAp = new FieldAp();

        // 创建字段
        fieldAp.setKey("failoverval");
        fieldAp.setName(new LocaleString(ResManager.loadKDString("容差值", "EbExamineEditPlugin_0", "epm-eb-formplugin")));

        // 创建字段属性
        DecimalField field = new DecimalField(); // 新创建字段
        field.setKey("failoverval"); // 对应实体界面的容差值字段
        fieldAp.setField(field);

        field.setMustInput(true); // 设置为必填
        // A scale of 10 allows ten decimal places, for example 0.0000000001.
        field.setScale(10); // 设置为小数精度
        field.setZeroShow(true); // 设置零值显示

        // Way "A" allows 0 to 9999999; any other value, null included, limits the tolerance to 0
        // to 1.
        if("A".equals(newVal)){
            field.setDataScope("[0,9999999]");
        }else{
            field.setDataScope("[0,1]");
        }
        // Replaces the control on the client, so the new range and the required flag take effect
        // at once.
        this.getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());

    }
}
