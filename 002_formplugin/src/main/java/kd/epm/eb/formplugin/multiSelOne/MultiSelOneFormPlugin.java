/*
 * Modal chooser form that shows up to ten clickable labels, one for each entry of a serialized
 * map, and returns the chosen entry's key to its opener. The static builder serializes the map
 * into the items parameter, sets the width and attaches a close callback. afterBindData
 * deserializes the map, writes each value into label1 through labelN and caches a label-to-key map
 * in the page cache. click reads that cache to find and return the key, then closes the view.
 */
package kd.epm.eb.formplugin.multiSelOne;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class MultiSelOneFormPlugin extends AbstractFormPlugin {
    /**
     * 关闭回调标识
     */
    public static final String CloseCallBack_Sign = "multiSelOne";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens on exactly ten labels, which matches the cap applied in afterBindData.
        this.addClickListeners("label1", "label2", "label3", "label4", "label5", "label6", "label7", "label8", "label9", "label10");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, String> items = getItems();
        // getItems is deserialized a second time here only to supply the size hint.
        Map<String, String> labelToItemMap = new HashMap<String, String>(getItems().size());
        List<String> visibleLabelKeys = new ArrayList<>(10);
        int i = 1;
        // Entries are taken in the map's iteration order, and the eleventh and later entries get
        // no label, so they cannot be chosen. For example, a three-entry map fills label1 to
        // label3 and maps each label key to its entry key.
        for (Map.Entry<String, String> entry : items.entrySet()) {
            if (i > 10) {
                break;
            }
            Label label = this.getControl("label" + i);
            label.setText(entry.getValue());
            labelToItemMap.put(label.getKey(), entry.getKey());
            visibleLabelKeys.add(label.getKey());
            i++;
        }
        // click reads the mapping back from the page cache, not from this method's local map, so
        // it must be cached here.
        this.getPageCache().put("labelToItemMap", SerializationUtils.serializeToBase64(labelToItemMap));
        this.getView().setVisible(Boolean.TRUE, visibleLabelKeys.toArray(new String[0]));
    }

    private String getLabelToItemMap(String labelKey) {
        String cache_labelToItemMap = this.getPageCache().get("labelToItemMap");
        if (cache_labelToItemMap != null) {
            // Returns null when nothing was cached or the label has no entry, and that null is
            // then returned to the parent as the result.
            Map<String, String> labelToItemMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(cache_labelToItemMap);
            return labelToItemMap.get(labelKey);
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String actionKey = ((Control) evt.getSource()).getKey();
        // Any control key starting with "label" counts as a choice, and the view closes right
        // after the mapped key is returned.
        if (actionKey.startsWith("label")) {
            this.getView().returnDataToParent(getLabelToItemMap(actionKey));
            this.getView().close();
        }
    }

    private Map<String, String> getItems() {
        return (Map<String, String>) SerializationUtils.deSerializeFromBase64((String) this.getFormCustomParam("items"));
    }

    /**
     * @param plugin   插件对象
     * @param items    key 值 ,value 文字
     * @param caption  标题
     * 界面宽度 = 数量 *200px
     * @return 界面显示参数
     */
    public static FormShowParameter getMultiSelOneFormShowPram(IFormPlugin plugin, Map<String, String> items, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_multiselectone");
        showParameter.setCustomParam("items", SerializationUtils.serializeToBase64(items));
        StyleCss css = new StyleCss();
        // Width grows by 200px for each item, even past the ten labels that can be shown; for
        // example, three items give 600px.
        css.setWidth(200 * items.size() + "px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // With a null plugin no close callback is registered.
        if (null != plugin) {
            showParameter.setCloseCallBack(new CloseCallBack(plugin, CloseCallBack_Sign));
        }
        showParameter.setCaption(caption);
        return showParameter;
    }
}
