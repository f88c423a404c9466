// Stand-in for the host platform: a search box: the text entered reaches its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private String searchKey;
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public Search() {
    }

    public Search(String key, IFormView view) {
        super(key, view);
    }

    public String getSearchKey() {
        return searchKey;
    }

    /** Sets the text shown in the box. */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void addEnterListener(SearchEnterListener listener) {
        if (!enterListeners.contains(listener)) {
            enterListeners.add(listener);
        }
    }

    /** The user enters a text: the box keeps it and the listeners hear it. */
    public void search(String text) {
        searchKey = text;
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(e);
        }
    }
}
