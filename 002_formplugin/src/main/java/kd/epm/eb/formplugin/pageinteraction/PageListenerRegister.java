/*
 * Records listener registrations as strings built by joining page, control key and event, and
 * reports whether a given triple was registered. It is Serializable so it can be kept in a page
 * cache.
 */
package kd.epm.eb.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageListenerRegister implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> listeners;

    public PageListenerRegister() {
        this.listeners = new ArrayList<>();
    }

    public void registerListener(String page, String controlKey, String event) {
        // Parts are joined without a separator, so triples with the same joined text, such as
        // ("ab","c","e") and ("a","bc","e"), match each other.
        this.listeners.add(page + controlKey + event);
    }

    public boolean check(String page, String controlKey, String event) {
        return this.listeners.contains(page + controlKey + event);
    }
}
