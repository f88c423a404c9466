/*
 * Stores a Page model, serialized under the key page, in the page cache of a form view and reads
 * it back. The cache is found through the view's plugin proxy, so getPage returns null and setPage
 * does nothing when no plugin of the view is an AbstractFormPlugin. Before saving, setPage checks
 * each element of each area against the view.
 */
package kd.epm.eb.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.page.model.Page;
import kd.epm.eb.common.utils.ObjectSerialUtil;

public interface DynamicPage {
    default Page getPage(IFormView curview) {
        if (this.getPageCache(curview) == null) {
            return null;
        }
        String cached = this.getPageCache(curview).get("page");
        if (cached != null) {
            return (Page)ObjectSerialUtil.deSerializedBytes(cached);
        }
        return null;
    }
    default void setPage(IFormView curview, Page page) {
        // The two-argument form saves without fetching the model's data entity first.
        this.setPage(curview, page, false);
    }
    default void setPage(IFormView curview, Page page, boolean isaddElement) {
        if (this.getPageCache(curview) == null) {
            return;
        }
        if (isaddElement) {
            curview.getModel().getDataEntity(true);
        }
        (page.getAreaList()).forEach(area -> (area.getElementListList()).forEach(element -> element.check(curview)));
        this.getPageCache(curview).put("page", ObjectSerialUtil.toByteSerialized(page));
    }
    default IPageCache getPageCache(IFormView curview) {
        FormViewPluginProxy curproxy = curview.getService(FormViewPluginProxy.class);
        IPageCache pageCache = null;
        // When several plugins are AbstractFormPlugin instances, the last one in proxy order
        // supplies the cache.
        for (IFormPlugin plugin : curproxy.getPlugIns()) {
            if (AbstractFormPlugin.class.isAssignableFrom(plugin.getClass()))
                pageCache = AbstractFormPlugin.class.cast(plugin).getPageCache();
        }
        if (pageCache == null)
            return null;
        return pageCache;
    }
}
