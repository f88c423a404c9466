/*
 * Builds PropsData messages and pushes them to the canvas custom control, which carries item
 * initialisation, updates and removals, page configuration and named events. Every public method
 * fills one PropsData with a PropsDataType value and a payload or event name, then hands it to
 * sendData. sendData writes it to the control found by CTRL_CUSTOM_AP on the given view. The class
 * keeps no per-view state, so one shared instance serves every view passed in.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.model.CompareModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;
import kd.epm.eb.formplugin.analysiscanvas.model.PropsData;

public class CustomItemEvent {
    private static final Log log = LogFactory.getLog(AnalysisCanvasDesignPlugin.class);

    /**
     * Holder idiom: the JVM initialises this nested class, and with it the single instance, on the
     * first getInstance call. Class-initialisation locking makes this thread-safe without
     * synchronized.
     */
    private static class InnerClass{
        private static final CustomItemEvent instance = new CustomItemEvent();
    }

    public static CustomItemEvent getInstance(){
        return CustomItemEvent.InnerClass.instance;
    }

    private CustomItemEvent() {
    }

    /**
     * 数据初始化事件
     */
    public void sendDataInitEvent(IFormView formView, List<CustomItem> itemList, PageConfig pageConfig, boolean designMode, String boxType) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.DATA_INIT);
        data.setData(itemList);

        data.setPageConfig(pageConfig);
        data.setDesignMode(designMode);
        data.setBoxType(boxType);
        // Initial rendering is the only message that carries the translated text map, sent
        // alongside the page config, design flag and box type.
        data.setI18n(AnalysisCanvasI18N.getInstance().getI18NData());
        sendData(formView, data);
    }

    /**
     * 数据删除事件
     */
    public void sendDataRemoveEvent(IFormView formView, List<CustomItem> itemList) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.DATA_REMOVE);
        data.setData(itemList);

        sendData(formView, data);
    }

    /**
     * 数据更新事件
     */
    public void sendDataUpdateEvent(IFormView formView, List<CustomItem> itemList) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.DATA_UPDATE);
        data.setData(itemList);

        sendData(formView, data);
    }

    /**
     * 框外事件
     */
    public void sendEvent(IFormView formView, AnalysisCanvasPluginConstants.Event event) {
        // This is a generic event, so only the event's name string travels, with no data payload.
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.EVENT);
        data.setEventName(event.getName());

        sendData(formView, data);
    }

    /**
     * 框外事件 - 盒子对比
     */
    public void sendBoxCompareEvent(IFormView formView, CompareModel compareModel) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.EVENT);
        data.setEventName(AnalysisCanvasPluginConstants.Event.EVENT_BOX_COMPARE.getName());
        data.setData(compareModel);

        sendData(formView, data);
    }

    /**
     * 框外事件 - 刷新项目
     */
    public void sendQingRefreshEvent(IFormView formView) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.EVENT);
        data.setEventName(AnalysisCanvasPluginConstants.Event.EVENT_QING_REFRESH.getName());

        sendData(formView, data);
    }

    /**
     * 框外事件 - 敬请期待
     */
    public void sendQingEvent(IFormView formView, Map<String, String> qingConfigMap) {
        // The page ID goes to getQingUrl, which ignores it and the map and always returns an empty
        // string, so the item's src entry becomes empty.
        String pageId = formView.getPageId();
        String qingUrl = getQingUrl(pageId, qingConfigMap);
        // The item definition arrives as a JSON string under CUSTOM_ITEM in the config map and is
        // parsed into a CustomItem. Its src entry is then overwritten with the URL.
        CustomItem customItem = JSON.parseObject(qingConfigMap.get(AnalysisCanvasPluginConstants.CUSTOM_ITEM), CustomItem.class);
        customItem.getC().put("src", qingUrl);
        PropsData data = new PropsData();
        // It is sent as a data update with a one-element list rather than as an event, so it
        // reaches the control in the same shape as sendDataUpdateEvent.
        data.setDataType(PropsDataType.DATA_UPDATE);
        data.setData(Collections.singletonList(customItem));
        sendData(formView, data);
    }

    /**
     * 发送框外ID
     */
    public void sendItemIdEvent(IFormView formView, JSONObject sendData) {
        PropsData data = new PropsData();
        data.setDataType(PropsDataType.EVENT);
        data.setEventName(AnalysisCanvasPluginConstants.Event.EVENT_GET_ITEM_ID.getName());
        data.setData(sendData);
        sendData(formView, data);
    }

    /**
     * 发送画布配置信息
     */
    public void sendPageConfigEvent(IFormView formView, PageConfig pageConfig) {
        PropsData data = new PropsData();
        // Unlike the init message, this one carries only the page configuration, with no item
        // list.
        data.setDataType(PropsDataType.DATA_PAGECONFIG);
        data.setPageConfig(pageConfig);
        sendData(formView, data);
    }


    /**
     * 敬请期待url，当前固定返回空串
     */
    private String getQingUrl(String pageId, Map<String, String> qingConfigMap) {
        return "";
    }

    /**
     * 发送数据
     */
    private void sendData(IFormView formView, PropsData data) {
        // Every public method ends here, so all messages target the one custom control keyed by
        // CTRL_CUSTOM_AP. The given view must contain that control.
        CustomControl customcontrol = formView.getControl(AnalysisCanvasPluginConstants.CTRL_CUSTOM_AP);
        customcontrol.setData(data);
    }
}
