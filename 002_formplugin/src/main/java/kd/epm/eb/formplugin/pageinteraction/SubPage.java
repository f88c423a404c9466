/*
 * Sends a sub page's messages up to its parent view, where each MainPage plugin dispatches them to
 * the pages in its pool. It then sends the parent view's form actions through the current view.
 */
package kd.epm.eb.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;

public interface SubPage extends InteractivePage {

    default void sendMsg(IFormView currView, CommandParam cmd) {
        IFormView parentView = currView.getParentView();
        FormViewPluginProxy proxy = parentView.getService(FormViewPluginProxy.class);
        proxy.getPlugIns().forEach(plugin -> {
            if (MainPage.class.isAssignableFrom(plugin.getClass())) {
                ((MainPage) plugin).dispatchMsg(parentView, cmd);
            }
        });
        currView.sendFormAction(parentView);
    }
}
