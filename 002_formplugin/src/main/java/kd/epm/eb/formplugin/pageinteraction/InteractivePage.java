/*
 * Sets the contract for pages that exchange CommandParam messages; dealMsg and sendMsg do nothing
 * by default. The listener helpers keep a PageListenerRegister serialized in a page cache under
 * InteractivePageConstant.LISTENERS. MainPage and SubPage supply working sendMsg behaviour.
 */
package kd.epm.eb.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;

public interface InteractivePage {
    default void dealMsg(CommandParam com) {}

    default void sendMsg(IFormView currView,CommandParam cmd){ }

    /**
     * Reads the stored register, or starts an empty one, adds the entry and writes the whole
     * register back, so registrations build up across calls.
     */
    default void addListener(IPageCache pageCache, String page, String controlKey, String event) {
        String cache = pageCache.get(InteractivePageConstant.LISTENERS);
        PageListenerRegister register = new PageListenerRegister();
        if (StringUtils.isNotEmpty(cache)) {
            register = (PageListenerRegister)ObjectSerialUtil.deSerializedBytes(cache);
        }
        register.registerListener(page, controlKey, event);
        pageCache.put(InteractivePageConstant.LISTENERS, ObjectSerialUtil.toByteSerialized(register));
    }

    /**
     * Returns an empty register, never null, when nothing is cached.
     */
    default PageListenerRegister getListener(IPageCache pageCache) {
        String cache = pageCache.get(InteractivePageConstant.LISTENERS);
        PageListenerRegister register = new PageListenerRegister();
        if (StringUtils.isNotEmpty(cache)) {
            register = (PageListenerRegister)ObjectSerialUtil.deSerializedBytes(cache);
        }
        return register;
    }
}
