// Stand-in for the host platform: a tab control: its pages, the page shown, and its select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public Tab() {
    }

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    /** The key of the page shown (the first page the code activated, until another is). */
    public String getCurrentTab() {
        return currentTab;
    }

    /** Shows the page; when it is another page than the one shown, the select listeners hear it (the client reports the switch). */
    public void activeTab(String tabKey) {
        if (tabKey != null && !tabKey.equals(currentTab)) {
            tabSelected(tabKey);
        }
        currentTab = tabKey;
    }

    /** Selects the page: as a user's select, the select listeners hear it, also when it is the page shown. */
    public void selectTab(String tabKey) {
        tabSelected(tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    /** The user selects a page: it is shown and the select listeners hear it. */
    public void tabSelected(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }
}
