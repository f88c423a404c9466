/*
 * Adds guide support to a form plugin. GuideData is kept as JSON in the page cache under
 * "guideData", updateGuide rebuilds the guide panel from it through GuidesBuilder, and clicks on
 * the numbered icons are turned into GuideItemClickEvent calls to onGuideItemClick. Implementers
 * supply getView and getGuidePanelKey. Click listeners are registered from the cached item list,
 * so updateGuide should cache the data before addGItemClickListener runs.
 */
package kd.epm.eb.formplugin.guides;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.epm.eb.common.guide.GuideData;
import kd.epm.eb.common.guide.GuideItem;
import kd.epm.eb.common.guide.GuideItemClickEvent;
import kd.epm.eb.common.utils.StringUtils;

public interface GuidesItemPluginHandler {
    default void addGItemClickListener(AbstractFormPlugin formPlugin) {
        GuideData guideData = getOrCacheGuideData(null);
        List<GuideItem> itemList = guideData.getItemList();
        if (itemList != null) {
            int count = itemList.size();
            // Sequences run from 1 to count to match the icon keys that GuidesBuilder creates.
            for (int i = 1; i <= count; i++) {
                String itemKey = new StringBuilder().append("g-item-up-num-").append(i).toString();
                formPlugin.addClickListeners(new String[] { itemKey });
            }
        }
    }

    default void dealGuideItemClick(EventObject evt) {
        String controlKey = ((Control)evt.getSource()).getKey();
        if (isGuideItem(controlKey)) {
            GuideData guideData = getOrCacheGuideData(null);
            // The key suffix is the 1-based sequence, so "g-item-up-num-2" gives 2; when the data
            // returns no item for it, no event is raised.
            int seq = Integer.parseInt(controlKey.replace("g-item-up-num-", ""));
            GuideItem item = guideData.getItemByIndex(seq);
            if (item != null) {
                GuideItemClickEvent clickEvent = new GuideItemClickEvent();
                clickEvent.setItemIndex(seq);
                clickEvent.setItemKey(item.getKey());
                clickEvent.setEditIndex(guideData.getEditIndex());
                onGuideItemClick(clickEvent);
            }
        }
    }

    /**
     * Empty by default; implementers override it to react to clicks.
     */
    default void onGuideItemClick(GuideItemClickEvent clickEvent) {
    }

    default boolean isGuideItem(String controlKey) {
        return controlKey == null ? false : controlKey.startsWith("g-item-up-num-");
    }

    /**
     * Builds a Label bound to the current view and model for a guide icon key, and returns null
     * for any other key.
     */
    default Control getItemControl(String itemKey) {
        if (itemKey != null && itemKey.startsWith("g-item-up-num-")) {
            Label label = new Label();
            IFormView view = getView();
            label.setKey(itemKey);
            label.setView(view);
            label.setModel(view.getModel());
            return label;
        }
        return null;
    }

    public abstract IFormView getView();

    public abstract String getGuidePanelKey();

    default void updateGuide(GuideData guideData) {
        GuidesBuilder instance = GuidesBuilder.getInstance();
        FlexPanelAp guideAp = instance.createGuide(guideData);
        guideAp.setKey(getGuidePanelKey());
        // Replaces the panel's metadata on the client and then caches the data, so later clicks
        // and edits read the state just shown.
        this.getView().updateControlMetadata(guideAp.getKey(), guideAp.createControl());
        getOrCacheGuideData(guideData);
    }

    default void setEditItem(String itemKey) {
        GuideData guideData = getOrCacheGuideData(null);
        guideData.setEditItem(itemKey);
        // Resetting the view index to 0 clears the viewed mark, since no sequence is 0.
        guideData.setViewIndex(0);
        updateGuide(guideData);
    }

    default void setViewItem(String itemKey) {
        GuideData guideData = getOrCacheGuideData(null);
        guideData.setViewItem(itemKey);
        updateGuide(guideData);
    }

    /**
     * Given null, it reads and returns a new, uncached GuideData when nothing is stored; given
     * data, it writes that data to the cache and returns it unchanged.
     */
    default GuideData getOrCacheGuideData(GuideData guideData) {
        IPageCache pageCache = getView().getPageCache();
        if (guideData == null) {
            String cacheStr = pageCache.get("guideData");
            if (StringUtils.isEmpty(cacheStr)) {
                guideData = new GuideData();
            }
            else {
                guideData = SerializationUtils.fromJsonString(cacheStr, GuideData.class);
            }
        }
        else {
            pageCache.put("guideData", SerializationUtils.toJsonString(guideData));
        }
        return guideData;
    }
}
