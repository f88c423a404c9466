/*
 * Runs a callback taken from a loading cache when the toolbar's click button is pressed, or closes
 * the page on exit. The callback receives this plugin instance.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;
import java.util.function.Consumer;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 空页面插件
 */
public class EmptyPagePlugin extends AbstractListPlugin {
    private final static Log log = LogFactory.getLog(EmptyPagePlugin.class);

    public final static String eb_empty_page = "eb_empty_page";
    public final static String toolbarap = "toolbarap";
    public final static String button_click = "button_click";
    public final static String button_exit = "button_exit";

    public final static String LOADING_CACHE_KEY = "LOADING_CACHE_KEY";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(toolbarap);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        switch (itemKeyString) {
            case button_click: {
                // 执行缓存中的回调，之后使该缓存失效
                Object object = CacheUtils.loadingCacheGet(LOADING_CACHE_KEY);
                if (object instanceof Consumer) {
                    ((Consumer) object).accept(this);
                }
                // The entry is invalidated whether or not the callback ran, so a second click does
                // nothing until the cache is filled again.
                CacheUtils.loadingCacheInvalidate(LOADING_CACHE_KEY);
                break;
            }
            case button_exit: {
                this.getView().close();
                break;
            }
        }
    }
}
