/*
 * Lets a main page relay CommandParam messages to the pages it has opened. Opened pages are
 * recorded in a JSON map from page id to form id, kept in the page cache under pagePool by
 * getPageIdAndCache or cachePageId. dispatchMsg walks that map and skips the sender's form, and
 * also any other form when a receiver is named. It hands the message to each InteractivePage
 * plugin of the target view, through dealMsg or by reflection, then sends that view's form
 * actions. SubPage routes its messages here through its parent view.
 */
package kd.epm.eb.formplugin.pageinteraction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.template.model.ISupportPageCacheProxy;

public interface MainPage extends InteractivePage {
    public static final Log logger = LogFactory.getLog(MainPage.class);
    default void dispatchMsg(IFormView currView,CommandParam cmd) {
        FormViewPluginProxy currProxy = currView.getService(FormViewPluginProxy.class);
        IPageCache pageCache=null;
        //获取缓存
        for(IFormPlugin plugin:currProxy.getPlugIns()) {
            if (AbstractFormPlugin.class.isAssignableFrom(plugin.getClass())) {
               pageCache = ((AbstractFormPlugin)plugin).getPageCache();
            }
        }
        // Without an AbstractFormPlugin on the current view there is no pool to read, so nothing
        // is sent.
        if(pageCache==null) {
            return;
        }
        Map<String,String> map = getPagePool(pageCache);
        // Adding the current page to this in-memory copy lets it receive the message too, for
        // example one sent up by a sub page.
        map.put(currView.getPageId(), currView.getFormShowParameter().getFormId());
        // 只发送给指定的页面
        for (Map.Entry<String,String> entry: map.entrySet()) {
            //不发送自己
            if (entry.getValue().equals(cmd.getSender())) {
                // Matching is by form id, so every pooled page of the sender's form is skipped,
                // not only the sending page.
                continue;
            }
            //指定了接收
            if (StringUtils.isNotEmpty(cmd.getReceiver())){
                // A null or empty receiver sends the message to every pooled form except the
                // sender's; otherwise only entries whose form id equals the receiver pass.
                if (!cmd.getReceiver().equals(entry.getValue())) {
                    continue;
                }
            }
            String pageId = entry.getKey();
            IFormView pageView = currView.getView(pageId);
            // Page ids whose view can no longer be found are skipped.
            if (pageView == null)
                continue;
            FormViewPluginProxy proxy = pageView.getService(FormViewPluginProxy.class);
            PageListenerRegister register = getListener(pageCache);
            proxy.getPlugIns().forEach(plugin -> {
                // 如果正确实现了主界面的插件,将进行信息分发
                if (InteractivePage.class.isAssignableFrom(plugin.getClass())) {
                    if (cmd.isModule()) {
                        // In module mode the message is delivered only when a listener was
                        // registered for page param 0, control param 1 and the operation as event.
                        // For example, page "p", control "c" and operation "onClick" need the
                        // entry "pconClick".
                        if (register.check(cmd.getParam().get(0).toString(), cmd.getParam().get(1).toString(), cmd.getOperation())) {
                            try {
                                // getDeclaredMethod finds only methods declared on the plugin's
                                // own class with these exact parameter types. An inherited method,
                                // or one taking a supertype, raises NoSuchMethodException; this is
                                // logged and delivery to that plugin is skipped.
                                Method method = plugin.getClass().getDeclaredMethod(cmd.getOperation(), new Class[] { cmd.getParam().get(2).getClass() });
                                method.invoke(plugin, new Object[] { cmd.getParam().get(2) });
                            } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException ee) {
                                logger.error(ee.getMessage(), ee);
                            }
                        }
                    } else if (cmd.isReFlect()) {
                        try {
                            // Parameter types come from each argument's runtime class, so
                            // arguments ("a", 3) look for a method taking (String, Integer); every
                            // argument must be non-null because getClass is called on each.
                            Class[] classes = new Class[cmd.getParam().size()];
                            for (int i = 0; i < cmd.getParam().size(); i++)
                                classes[i] = cmd.getParam().get(i).getClass();
                            Method method = plugin.getClass().getDeclaredMethod(cmd.getOperation(), classes);
                            method.invoke(plugin, cmd.getParam().toArray());
                        } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException ee) {
                            logger.error(ee.getMessage(), ee);
                        }
                    } else {
                        ((InteractivePage)plugin).dealMsg(cmd);
                    }
                }
                if (ISupportPageCacheProxy.class.isAssignableFrom(plugin.getClass())) {
                    // Plugins that implement ISupportPageCacheProxy get destory called after
                    // handling; return ends only this lambda call, not the loop.
                    plugin.destory();
                    return;
                }
            });

            // Passes the target view to sendFormAction after its plugins have run, so the actions
            // they produced go out with the current request.
            currView.sendFormAction(pageView);
        }
    }

    default void sendMsg(IFormView currView, CommandParam cmd) {
        dispatchMsg(currView, cmd);
    }

    /**
     * Reads the pool, adds pageId mapped to formId and writes the whole map back as JSON; reusing
     * a page id replaces its form id.
     */
    default void cachePageId(IPageCache pageCache,String formId,String pageId){
        String cache =pageCache.get("pagePool");
        Map<String,String> map = new HashMap<String,String>();
        if(cache!=null){
            map=SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId, formId);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
    }


    /**
     * A new page id for a form this page opens, registered in the page pool under the form id so
     * that later messages reach the opened page.
     */
    default String getPageIdAndCache(IPageCache pageCache, String formId) {
        // For example, form id "eb_x" gives "eb_x_" followed by 32 hex digits, since the UUID's
        // dashes are removed.
        String pageId = formId + "_" + java.util.UUID.randomUUID().toString().replace("-", "");
        cachePageId(pageCache, formId, pageId);
        return pageId;
    }

    /**
     * Returns an empty map when no pool is cached; the map is a fresh deserialized copy, so
     * changes are not stored unless written back, as cachePageId does.
     */
    default Map<String,String> getPagePool(IPageCache pageCache){
        String cache =pageCache.get("pagePool");
        Map<String,String> map = new HashMap<String,String>();
        if(cache!=null){
            map=SerializationUtils.fromJsonString(cache, Map.class);
        }
        return map;
    }
}
